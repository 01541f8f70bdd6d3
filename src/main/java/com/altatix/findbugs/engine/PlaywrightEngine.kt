/*
 * Adapts Playwright specs to TestEngine: runs picks which test refs it accepts, and run wraps
 * saved or draft sources as MaestroFlow values for PlaywrightChecks, passing on its start, output
 * and screen callbacks to the RunLive.
 */
package com.altatix.findbugs.engine

import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

/**
 * The web engine. It runs a Playwright spec.
 */
class PlaywrightEngine(private val checks: PlaywrightChecks) : TestEngine {

    override val engine = Engine.PLAYWRIGHT

    /**
     * Saved tests match by path through TestRef.spec, drafts by their source's header; project
     * tests never match.
     */
    override fun runs(test: TestRef): Boolean = when (test) {
        is TestRef.Saved -> TestRef.spec(test.path)
        is TestRef.Draft -> SpecHeader.looksLikeSpec(test.source)
        is TestRef.Project -> false
    }

    /**
     * Project refs throw here, and runs already returns false for them.
     */
    override suspend fun run(root: Path, test: TestRef, device: String?, live: RunLive): RunEvidence =
        checks.run(
            root,
            when (test) {
                is TestRef.Saved -> MaestroFlow.File(test.path)
                is TestRef.Draft -> MaestroFlow.Draft(test.source)
                is TestRef.Project -> throw IllegalArgumentException("The project's own tests do not run as a Playwright spec.")
            },
            // A web run has no device.
            { id -> live.started(id, "web", null) },
            live::output,
            live::screen,
        )
}
