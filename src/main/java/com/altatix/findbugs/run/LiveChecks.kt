package com.altatix.findbugs.run

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.engine.MaestroEngine
import com.altatix.findbugs.engine.PlaywrightEngine
import com.altatix.findbugs.engine.ProjectEngine
import com.altatix.findbugs.engine.RunLive
import com.altatix.findbugs.engine.TestEngine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.target.TestDevice
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Runs tests and reports them as they happen: it does no running itself. A run asks [engines]
 * which of them runs its [TestRef], hands the run to that one, and emits the evidence that engine
 * returns.
 *
 * @param engines the engines that may run a [TestRef]; the first that runs one does.
 * @param notifier where each run is reported as a piece of work.
 */
class LiveChecks(
  private val engines: List<TestEngine>,
  private val notifier: Notifier,
) {
  /**
   * Picks the engines for the built-in tests: the Playwright specs when there are any, the Maestro
   * flows always, and the project's own engine when given.
   *
   * @param maestro the checks the Maestro engine runs.
   * @param specs the specs the project carries, or null when there are none.
   * @param ready handed to the Maestro engine; it yields the test devices.
   */
  constructor(
    maestro: MaestroChecks,
    notifier: Notifier,
    specs: PlaywrightChecks? = null,
    project: ProjectEngine? = null,
    ready: (suspend () -> List<TestDevice>)? = null,
  ) : this(
    listOfNotNull(specs?.let { PlaywrightEngine(it) }, MaestroEngine(maestro, ready), project),
    notifier,
  )

  /**
   * Runs [flow] on [device], as any other test is run.
   */
  fun start(
    root: Path,
    flow: MaestroFlow,
    device: String?,
    watched: () -> Boolean = { true },
  ): Flow<CheckEvent> = start(root, TestRef.of(flow), device, watched)

  /**
   * Runs [test] on [device] with the first engine that runs it, emitting its events and its result.
   */
  fun start(
    root: Path,
    test: TestRef,
    device: String?,
    watched: () -> Boolean = { true },
  ): Flow<CheckEvent> = channelFlow {
    val label = test.label
    val work = notifier.begin(
      Work(
        "test-run",
        "Test · " + label.substringAfterLast('/'),
        root.toString(),
        Link.findBugs(),
      ),
    )
    // Used as the run's id until an engine reports its own through started.
    val id = UUID.randomUUID().toString()
    val live = Told(this, id, label, watched)
    try {
      // The first match wins, so list order decides between engines. The secondary constructor
      // puts Playwright before Maestro and the project's engine last.
      val engine = engines.firstOrNull { it.runs(test) }
        ?: throw IllegalArgumentException(
          "Nothing here runs `$label`: a test is a Playwright spec (.pw.ts), a Maestro flow (.yaml) or a test file of the project.",
        )
      val outcome = engine.run(root, test, device, live)
      // Only a blocked run fails the work. A test that ran and failed still completes the work.
      if (outcome.status == CheckStatus.BLOCKED) {
        work.failed(outcome.error ?: "The test could not run.")
      } else {
        work.done(
          if (outcome.status == CheckStatus.PASSED) "Passed." else "The test reported a failure.",
        )
      }
      // Falls back to live.id so the result carries the same id as the run's earlier events. That
      // is the engine's own id once it has called started, and the random one otherwise.
      send(result(outcome.copy(id = outcome.id ?: live.id), label))
    } catch (e: CancellationException) {
      // Rethrown before the broad catch below so that cancelling the collector ends the flow,
      // instead of being reported as a blocked run and marking the work as failed.
      throw e
    } catch (e: IllegalArgumentException) {
      val message = e.message ?: "The test could not run."
      work.failed(message)
      send(result(RunEvidence(CheckStatus.BLOCKED, device, label, error = message, id = live.id, root = root.toString()), label))
    } catch (e: Exception) {
      val message = FailureReason.of(e, "The test could not run.")
      work.failed(message)
      send(result(RunEvidence(CheckStatus.BLOCKED, device, label, error = message, id = live.id, root = root.toString()), label))
    } finally {
      // The work is closed however the run ends.
      work.cancelled()
    }
  }

  // The result event of a finished run.
  private fun result(evidence: RunEvidence, label: String): CheckEvent = CheckEvent(
    type = CheckEvent.RESULT,
    run = evidence.id,
    flow = label,
    platform = evidence.platform,
    device = evidence.device,
    status = evidence.status,
    error = evidence.error,
    failures = evidence.failures,
    picture = evidence.pictures.lastOrNull(),
    pictures = evidence.pictures,
    evidence = evidence,
  )

  // What an engine tells one run as it happens, carried out as that run's own events. The run's
  // id becomes the one the engine reports when it starts.
  private class Told(
    private val events: ProducerScope<CheckEvent>,
    var id: String,
    private val label: String,
    private val looking: () -> Boolean,
  ) : RunLive {
    override suspend fun started(id: String, platform: String, device: String?) {
      // Later events and the final result use this id from here on.
      this.id = id
      events.send(CheckEvent(CheckEvent.RUN, id, label, platform, device))
    }

    override suspend fun output(text: String) {
      events.send(CheckEvent(CheckEvent.OUTPUT, id, text = text))
    }

    override suspend fun screen(picture: String, frame: Int) {
      events.send(CheckEvent(CheckEvent.SCREEN, id, picture = picture, frame = frame))
    }

    override suspend fun steps(steps: List<FlowStep>) {
      events.send(CheckEvent(CheckEvent.STEPS, id, steps = steps))
    }

    override suspend fun picture(path: String) {
      events.send(CheckEvent(CheckEvent.OUTPUT, id, picture = path))
    }

    // Asked again on every call, so a change in the caller's view reaches the engine while the run
    // goes on.
    override fun watched(): Boolean = looking()
  }
}
