package com.altatix.findbugs.hunt

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckState

/** One check's current read in a rebuilt hunt. */
data class HuntLine(
    val check: Check,
    val state: CheckState,
    /** The run lines recorded for this check; empty if none. */
    val runs: List<String> = emptyList(),
    /** The reason, for an outcome recorded as skipped. */
    val skipped: String? = null,
    /** The issues noted for this check. */
    val issues: List<String> = emptyList(),
    /** How many rewrites belong to this check. */
    val rewritten: Int = 0,
)
