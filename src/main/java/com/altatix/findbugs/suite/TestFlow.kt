package com.altatix.findbugs.suite

import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.run.RunEvidence

/** A named flow with its own platform, target, and last run. */
data class TestFlow(
    val path: String,
    val name: String,
    val platform: String,
    val target: String,
    val last: RunEvidence? = null,
    /** Id of the engine that drives this flow. */
    val engine: String = WebEngine.MAESTRO.id,
    /** The target to sign in under, if any. */
    val signIn: String? = null,
    /** When the flow was added, if known. */
    val addedAt: Long? = null,
    /** What this test covers. */
    val scenario: String? = null,
    /** What the flow should do. */
    val expected: String? = null,
    val needs: List<String> = emptyList(),
)
