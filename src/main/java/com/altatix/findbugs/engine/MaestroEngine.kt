package com.altatix.findbugs.engine

import com.altatix.findbugs.run.LandedPictures
import com.altatix.findbugs.run.MaestroChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.watch
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.findbugs.target.TestDevice
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/**
 * Runs Maestro flows: the [TestRef.Saved] specs in the suite and the [TestRef.Draft] sources.
 */
class MaestroEngine(
    private val checks: MaestroChecks,
    /** Supplies the devices a run may use. */
    private val ready: (suspend () -> List<TestDevice>)? = null,
) : TestEngine {

    override val engine = Engine.MAESTRO

    // Whether this engine can run the given test.
    override fun runs(test: TestRef): Boolean = when (test) {
        is TestRef.Saved -> TestRef.flow(test.path)
        // A draft that looks like a spec is not a flow.
        is TestRef.Draft -> !SpecHeader.looksLikeSpec(test.source)
        is TestRef.Project -> false
    }

    override suspend fun run(
        root: Path,
        test: TestRef,
        device: String?,
        live: RunLive,
    ): RunEvidence = coroutineScope {
        // A project test fails here before any device is sought.
        val flow = when (test) {
            is TestRef.Saved -> MaestroFlow.File(test.path)
            is TestRef.Draft -> MaestroFlow.Draft(test.source)
            // The project's own tests are another engine's work.
            is TestRef.Project -> throw IllegalArgumentException("The project's own tests do not run as a Maestro flow.")
        }
        // Pictures in a run's folder, leaving out screen.jpg.
        val landed = LandedPictures { folder ->
            checks.history.pictures(folder)
                .filterNot { it == folder.resolve("screen.jpg").toString() }
        }

        // Set only once the run has started; it stays null if the run fails earlier, and then
        // nothing is cancelled.
        var watching: Job? = null
        try {
            checks.runWhereItBelongs(
                root = root,
                flow = flow,
                device = device,
                ready = ready,
                onStarted = { started ->
                    // The --device argument names the mobile target; without one the run is web.
                    val target = started.run.command.let {
                        val at = it.indexOf("--device")
                        // "--device" as the last argument yields null, so the run counts as web;
                        // for [..., "--device", "abc"] the target is "abc".
                        if (at >= 0) it.getOrNull(at + 1) else null
                    }
                    live.started(
                        id = started.report.parent.fileName.toString(),
                        platform = if (target == null) "web" else "mobile",
                        device = target,
                    )
                    // Poll the run's folder for new pictures and pass each one on while the run goes.
                    val folder = started.report.parent
                    watching = watch {
                        while (true) {
                            // Waits before each look, so the first pictures are checked 300 ms
                            // after start, and cancellation lands here between looks.
                            delay(LOOK)
                            // The folder listing blocks, so it runs on the IO pool, and cancelling
                            // the watcher interrupts it.
                            val pictures = runInterruptible(Dispatchers.IO) { landed.next(folder) }
                            for (picture in pictures) {
                                live.picture(picture)
                            }
                        }
                    }
                },
                onOutput = { output, _ -> live.output(output) },
                onSteps = live::steps,
                onScreen = live::screen,
                watched = live::watched,
            )
        } finally {
            // The polling loop never ends by itself, so it is cancelled here whether the run
            // returns or throws.
            watching?.cancel()
        }
    }

    companion object {
        /** How often new pictures are looked for while a run goes. */
        val LOOK: Duration = 300.milliseconds
    }
}
