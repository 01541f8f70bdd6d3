/*
 * Describes one reported bug: expected versus actual behaviour, reproduction steps, the run and
 * flow it came from, its check status and failures, plus evidence such as pictures, a log and code
 * locations, with an optional fix and requirement.
 */
package com.altatix.findbugs.issue

import com.altatix.findbugs.requirement.RequirementRef
import com.altatix.findbugs.run.CheckStatus

data class BugIssue(
    val id: String,
    val root: String,
    val title: String,
    val severity: String,
    val expected: String,
    val actual: String,
    val steps: List<String> = emptyList(),
    val run: String,
    val flow: String,
    val status: CheckStatus,
    val failures: List<String> = emptyList(),
    val pictures: List<String> = emptyList(),
    val log: String? = null,
    val code: List<CodeEvidence> = emptyList(),
    val createdAt: Long = 0L,
    val fix: BugFix? = null,
    val requirement: RequirementRef? = null
) {
    companion object {
        const val HIGH = "high"
        const val MEDIUM = "medium"
        const val LOW = "low"
        /**
         * Lists the three severity values, highest first.
         */
        val SEVERITIES = listOf(HIGH, MEDIUM, LOW)
    }
}
