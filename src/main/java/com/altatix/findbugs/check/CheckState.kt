package com.altatix.findbugs.check

/**
 * Where a check stands, as the hunt read it.
 */
enum class CheckState {

  /** Asked for and never run. */
  PLANNED,

  /** Its last run passed. */
  WORKS,

  /** Its last run failed, and no earlier run of its test passed. */
  BROKEN,

  /** Its last run failed, but an earlier run of its test passed. */
  FLAKY,

  /** Its last run was blocked. */
  BLOCKED,

  /** Its latest entry is a skip. */
  SKIPPED,
}
