package com.altatix.findbugs.check

/**
 * One thing a test has to exist for.
 */
data class Check(
  val id: String = "",
  /** The behavior it protects. */
  val change: String = "",
  val level: CheckLevel = CheckLevel.UNIT,
  /** Why the change demands that test. */
  val why: String = "",
  /** The test that will cover it, once one exists. */
  val test: String? = null,
)
