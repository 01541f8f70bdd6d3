package com.altatix.findbugs.hunt

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckState
import com.altatix.findbugs.check.CheckVerdict
import com.altatix.findbugs.run.CheckStatus

/**
 * A hunt: its id and the journal entries it is derived from.
 *
 * Value type: immutable, derived from the journal.
 */
public data class Hunt(
    val id: String,
    val entries: List<HuntEntry> = emptyList(),
) {
    /**
     * Null unless the very first entry is Started.
     */
    public val started: HuntEntry.Started?
        get() = entries.firstOrNull() as? HuntEntry.Started

    /**
     * Only the latest Planned entry counts. With no Planned entry the plan is empty.
     */
    public val plan: List<Check>
        get() = entries.filterIsInstance<HuntEntry.Planned>().lastOrNull()?.checks ?: emptyList()

    /**
     * Recomputed on every access, and `left` rebuilds it too.
     */
    public val lines: List<HuntLine>
        get() =
            plan.map { check ->
                val state = CheckVerdict.of(check, entries)
                // One Ran entry can count toward several checks.
                val runs =
                    entries.filterIsInstance<HuntEntry.Ran>().filter {
                        it.lines().contains(check.id)
                    }
                HuntLine(
                    check,
                    state,
                    runs.mapNotNull { it.run },
                    if (state == CheckState.SKIPPED) {
                        // Assumes a SKIPPED verdict always has a matching Skipped entry, because
                        // `last` throws when none exists. If several match, the latest reason
                        // wins.
                        entries.filterIsInstance<HuntEntry.Skipped>().last {
                            it.check == check.id
                        }.why
                    } else {
                        null
                    },
                    entries.filterIsInstance<HuntEntry.Reported>().filter {
                        it.check == check.id
                    }.map { it.issue },
                    rewritten(runs),
                )
            }

    /**
     * A Continued or Started entry after the last Ended makes this null, so only an end not
     * followed by a restart counts.
     */
    public val end: HuntEntry.Ended?
        get() = entries.lastOrNull { it is HuntEntry.Started || it is HuntEntry.Continued || it is HuntEntry.Ended } as? HuntEntry.Ended

    public val left: Int
        get() = lines.count { it.state == CheckState.PLANNED }

    /** Counts, per test, consecutive runs where a failed run was followed by a run with a different test hash. */
    private fun rewritten(runs: List<HuntEntry.Ran>): Int =
        runs.groupBy { it.test }.values.sumOf { group ->
            group.zipWithNext().count { (before, after) ->
                before.status == CheckStatus.FAILED &&
                    before.testHash != null &&
                    after.testHash != null &&
                    before.testHash != after.testHash
            }
        }

    /**
     * The plan checks whose test is [test] or one of [files], compared without a leading `./`.
     */
    public fun linesFor(
        test: String,
        files: List<String> = emptyList(),
    ): List<Check> {
        val ran = (files + test).map { it.removePrefix("./") }.toSet()
        // A check whose test is null never matches.
        return plan.filter { it.test?.removePrefix("./") in ran }
    }

    /** The plan check with the given [id], or null. */
    public fun check(id: String?): Check? {
        if (id == null) return null
        return plan.find { it.id == id }
    }
}
