package com.altatix.findbugs.issue

import com.altatix.findbugs.requirement.RequirementRef

/**
 * A bug report — the artifact a bug hunt produces: what was seen, how to reproduce it, and,
 * when found, where in the source and how to fix it.
 */
data class IssueReport(
    val title: String = "",
    val severity: String = BugIssue.MEDIUM,
    val expected: String = "",
    val actual: String = "",
    val steps: List<String> = emptyList(),
    val run: String = "",
    val flow: String? = null,
    val code: List<CodeEvidence> = emptyList(),
    val file: String? = null,
    val line: Int? = null,
    val fix: BugFix? = null,
    /** The requirement the bug violates. */
    val requirement: RequirementRef? = null,
)
