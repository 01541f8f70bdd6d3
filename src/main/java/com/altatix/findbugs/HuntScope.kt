package com.altatix.findbugs

import com.altatix.findbugs.requirement.Requirement

/**
 * What a hunt is looking at.
 */
data class HuntScope(
    /**
     * The pull request being judged, or null when there is none. [PullRequest.base] and
     * [PullRequest.head] are the sides of the diff and stay empty until known; the rest is the
     * pull request's own text.
     */
    val pr: PullRequest? = null,
    val changes: Boolean = false,
    val requirements: List<Requirement> = emptyList(),
    val named: Set<String> = emptySet(),
    val head: String? = null,
    val branch: String? = null,
    val refused: String? = null,
    val lensesOff: Set<Lens> = emptySet(),
    val ownSkills: List<String> = emptyList(),
) {
    /**
     * Base and head default to empty strings rather than null, so a PullRequest can exist before
     * its diff sides are known.
     */
    data class PullRequest(
        val base: String = "",
        val head: String = "",
        val title: String? = null,
        val body: String? = null,
        val url: String? = null,
    )
}
