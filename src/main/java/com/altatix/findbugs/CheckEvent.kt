/*
 * Models one event of a check run as a single data class whose string `type` says which kind of
 * event it is, with every payload field defaulting to null or an empty list so a sender fills in
 * only the fields that kind needs; the companion holds the accepted `type` strings.
 */
package com.altatix.findbugs

import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.runner.RunnerProposal
import com.altatix.findbugs.signin.SignInRequest
import com.altatix.findbugs.step.FlowStep

/**
 * One event of a run, tagged by [type].
 */
data class CheckEvent(
    val type: String,
    val run: String? = null,
    val flow: String? = null,
    val platform: String? = null,
    val device: String? = null,
    val text: String? = null,
    val status: CheckStatus? = null,
    val error: String? = null,
    val failures: List<String> = emptyList(),
    val picture: String? = null,
    val pictures: List<String> = emptyList(),
    val evidence: RunEvidence? = null,
    val issue: BugIssue? = null,
    val id: String? = null,
    val proposal: RunnerProposal? = null,
    val signIn: SignInRequest? = null,
    val frame: Int? = null,
    val steps: List<FlowStep> = emptyList(),
    val hunt: Hunt? = null,
) {
    /**
     * Since `type` is a plain String, nothing enforces these values; comparing against these
     * constants keeps sender and receiver spellings in step.
     */
    companion object {
        const val RUN = "run"
        const val OUTPUT = "output"
        const val SCREEN = "screen"
        const val RESULT = "result"
        const val STOPPED = "stopped"
        const val RUNNING = "running"
        const val STEPS = "steps"
        const val ISSUE = "issue"
        const val DISMISSED = "dismissed"
        const val PROPOSAL = "proposal"
        /**
         * The stored text uses a hyphen, unlike the constant's name.
         */
        const val SIGN_IN = "sign-in"
        const val ANSWERED = "answered"
        const val HUNT = "hunt"
        const val KNOWLEDGE = "knowledge"
    }
}
