package com.altatix.findbugs.hunt

import com.altatix.findbugs.check.CheckState

/** Enough of a hunt to list it: what you asked, and where it stands. */
data class HuntSummary(
    val id: String,
    val startedAt: Long,
    val lastAt: Long,
    /** What you asked for — null if the hunt has no start entry. */
    val ask: String? = null,
    val states: Map<CheckState, Int> = emptyMap(),
    /** Number of run entries in the hunt. */
    val runs: Int = 0,
    /** How the hunt ended; null while still open. */
    val end: String? = null,
    /** Checks never reported on. */
    val left: Int = 0,
) {

    companion object {
        /**
         * An empty hunt gets 0 for both startedAt and lastAt. A state no line holds has no key in
         * states, not a zero count, so read it with getOrDefault.
         */
        fun of(hunt: Hunt): HuntSummary = HuntSummary(
            id = hunt.id,
            // Falls back to the first entry's time when there is no start entry.
            startedAt = hunt.started?.at ?: hunt.entries.firstOrNull()?.at ?: 0L,
            lastAt = hunt.entries.lastOrNull()?.at ?: 0L,
            ask = hunt.started?.ask,
            states = hunt.lines.groupingBy { it.state }.eachCount(),
            runs = hunt.entries.count { it is HuntEntry.Ran },
            end = hunt.end?.how,
            left = hunt.left,
        )
    }
}
