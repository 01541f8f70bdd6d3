package com.altatix.findbugs.run

import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.step.FlowStep
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestTally

/**
 * Everything findbugs knows about one run: the evidence bundle.
 */
data class RunEvidence(
    val status: CheckStatus,
    /** A serial on an attached device, or null for a run that never touched one. */
    val device: String?,
    /** The name of the flow or check that ran. */
    val flow: String,
    val exitCode: Int? = null,
    val failures: List<String> = emptyList(),

    /**
     * Where the full report was written.
     */
    val report: String? = null,
    val log: String? = null,
    val error: String? = null,
    /** Links this record to the artifacts collected alongside it. */
    val id: String? = null,
    val root: String? = null,
    val pictures: List<String> = emptyList(),

    /**
     * When the run started and ended.
     */
    val startedAt: Long? = null,
    val endedAt: Long? = null,

    val runner: String? = null,
    val server: String? = null,
    val session: String? = null,
    val signedInAgain: Boolean = false,

    /**
     * Where the flow was, step by step, and how that step ran.
     */
    val steps: List<FlowStep> = emptyList(),
    val engine: Engine? = null,

    // [command] is the CLI subcommand; [check] is a check's name.
    val command: String? = null,
    val check: String? = null,

    // Parsed test results; null for runs that had none.
    val framework: String? = null,
    val tally: TestTally? = null,
    val cases: List<TestCase> = emptyList(),

    /**
     * Set when the run stopped at a sign-in wall. [page] names the page; [lacks] is the reader's wording of what stopped it.
     */
    val signIn: SignInNeeded? = null,
    val page: String? = null,
    val lacks: String? = null,
) {
    /** Which kind of run produced this record. */
    val platform: String
        get() = when {
            // The engine test comes first, so a project run reads as "local" even when a device
            // serial is set.
            engine == Engine.PROJECT -> LOCAL
            // Reached only for non-project runs; any run with no device serial counts as web, and
            // any with one as mobile.
            device == null -> "web"
            else -> "mobile"
        }

    companion object {
        /** The platform name of a project run. */
        const val LOCAL = "local"
    }
}
