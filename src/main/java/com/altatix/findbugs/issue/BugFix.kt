/*
 * Holds a proposed fix: a summary, its file edits, and applied entries.
 */
package com.altatix.findbugs.issue

data class BugFix(
    val summary: String = "",
    val edits: List<FixEdit> = emptyList(),
    val applied: List<String> = emptyList()
)
