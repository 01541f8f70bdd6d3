package com.altatix.findbugs.check

import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.run.CheckStatus

/**
 * How [Check]s weigh against the hunt log.
 */
object CheckVerdict {

  /**
   * Where a check stands, by the newest hunt entry that names it.
   *
   * A check is matched by its id: a run that lists it, or a skip that carries it. A failed check is
   * FLAKY when an earlier run of the same test passed, and BROKEN otherwise.
   */
  fun of(check: Check, entries: List<HuntEntry>): CheckState {
    // A run matches when the id is among its lines(); a skip matches only by exact id.
    fun HuntEntry.matches(): Boolean =
      (this is HuntEntry.Ran && check.id in this.lines()) ||
        (this is HuntEntry.Skipped && this.check == check.id)
    val verdicts = entries.filter { it.matches() }

    val newest = verdicts.lastOrNull() ?: return CheckState.PLANNED
    if (newest is HuntEntry.Skipped) return CheckState.SKIPPED

    val ran = verdicts.filterIsInstance<HuntEntry.Ran>()
    // newest matched and is not a skip, so it is a Ran and ran is never empty here.
    val latest = ran.last()
    return when (latest.status) {
      CheckStatus.PASSED -> CheckState.WORKS
      CheckStatus.BLOCKED -> CheckState.BLOCKED
      CheckStatus.FAILED -> {
        // Only earlier runs of the same test count, so a pass by another test listing this check
        // still gives BROKEN.
        val before = ran.dropLast(1).filter { it.test == latest.test }
        if (before.any { it.status == CheckStatus.PASSED }) CheckState.FLAKY else CheckState.BROKEN
      }
    }
  }
}
