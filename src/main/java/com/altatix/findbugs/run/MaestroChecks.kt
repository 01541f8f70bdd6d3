package com.altatix.findbugs.run

import com.altatix.client.response.RunResponse
import com.altatix.findbugs.folderKey
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.screen.LiveScreen
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.step.FlowSteps
import com.altatix.findbugs.step.StepLog
import com.altatix.findbugs.suite.FlowHeader
import com.altatix.findbugs.suite.FlowTargets
import com.altatix.findbugs.suite.TestSuite
import com.altatix.findbugs.target.InstalledApps
import com.altatix.findbugs.target.LocalInstalledApps
import com.altatix.findbugs.target.LocalTargets
import com.altatix.findbugs.target.Served
import com.altatix.findbugs.target.TestDevice
import com.altatix.findbugs.target.WebServer
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroPilot
import com.altatix.mobilepilot.MaestroRun
import com.altatix.runner.Runner
import com.altatix.runner.RunnerException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.xml.sax.SAXException

/**
 * Runs Maestro flows through the [runner] and reports each run as [RunEvidence].
 */
class MaestroChecks(
  internal val runner: Runner,
  data: Path,
  distribution: Path,
  /** Checks the page a browser flow opens; without one, the page is not checked. */
  private val server: WebServer? = null,
  /** Answers whether an app is installed on a device. */
  internal val apps: InstalledApps = LocalInstalledApps(),
) {
  internal val pilot = MaestroPilot(runner, data, distribution)

  val history = RunHistory(data)

  /**
   * Run [flow] where it can run: a web flow in the browser, a flow for a named [device] there when
   * its app is not known to be missing, and otherwise on a ready device, preferring one that has
   * the flow's app. When no device fits, the evidence comes back blocked with the reason.
   *
   * [ready] lists the ready devices; without it the local ones are asked. The callbacks are passed
   * on to [run].
   */
  suspend fun runWhereItBelongs(
    root: Path,
    flow: MaestroFlow,
    device: String?,
    ready: (suspend () -> List<TestDevice>)? = null,
    onStarted: suspend (MaestroRun) -> Unit = {},
    onOutput: suspend (line: String, console: Path) -> Unit = { _, _ -> },
    onSteps: (suspend (List<FlowStep>) -> Unit)? = null,
    onScreen: (suspend (name: String, generation: Int) -> Unit)? = null,
    watched: () -> Boolean = { true },
  ): RunEvidence {
    fun blocked(reason: String) = RunEvidence(
      CheckStatus.BLOCKED,
      device,
      label(flow),
      error = reason,
      root = root.toString(),
      engine = Engine.MAESTRO,
    )

    // A missing header counts as neither web nor having an app.
    val header = when (flow) {
      is MaestroFlow.Draft -> FlowHeader.parse(flow.yaml)
      is MaestroFlow.File -> runInterruptible(Dispatchers.IO) { TestSuite.header(root, flow.path) }
    }
    // A web flow runs in a browser, not on a device.
    if (header?.platform == FlowHeader.WEB) {
      return run(root, flow, null, onStarted, onOutput, onSteps, onScreen, watched)
    }
    // An app id that is still a ${...} variable cannot be looked up on a device.
    val app = header?.appId?.takeIf { "\${" !in it }
    // A blank device name counts as no device.
    val named = device?.trim()?.takeIf { it.isNotEmpty() }
    if (named == null) {
      // No device named: take a ready one, preferring one that has the app, then one that could not say.
      val devices = if (ready != null) ready() else LocalTargets.devices()
      if (devices.isEmpty()) return blocked(
        "No phone or simulator is ready. Start an Android device or boot an iOS simulator, then run again.",
      )
      // A flow without a usable app id takes the first ready device.
      if (app == null) return run(root, flow, devices.first().id, onStarted, onOutput, onSteps, onScreen, watched)
      // All devices are asked at once. Each answer is true, false or null.
      val answers = answersFor(devices, this, app)
      // The answers keep the device order. The first device that has the app wins, then the first
      // that could not say. A device answering false is never chosen.
      val chosen =
        answers.firstOrNull { it.second == true }?.first
          ?: answers.firstOrNull { it.second == null }?.first
          ?: return blocked(
            "`$app` is not installed on any ready device (${devices.joinToString(", ") { "${it.name}, ${it.platform}" }}). " +
              "Build and install it on one, or name the device to run on, then run again.",
          )
      return run(root, flow, chosen.id, onStarted, onOutput, onSteps, onScreen, watched)
    }
    // A named device runs the flow unless the app is known to be missing there.
    if (app != null && apps.has(TestDevice.named(named), app) == false) return blocked(
      "`$app` is not installed on $named. Build and install it there, then run again.",
    )
    return run(root, flow, named, onStarted, onOutput, onSteps, onScreen, watched)
  }

  /**
   * Run [flow] on [device] (`null`: in the browser) and wait up to 5 minutes for it to end. A run
   * still going after that, or when the wait is left, is stopped.
   *
   * [onStarted] gets the run as soon as it starts, [onOutput] each console line as it arrives,
   * [onSteps] the steps so far and [onScreen] what the device shows while the flow runs. [watched]
   * tells the live screen whether anyone is watching.
   */
  suspend fun run(
    root: Path,
    flow: MaestroFlow,
    device: String?,
    onStarted: suspend (MaestroRun) -> Unit = {},
    onOutput: suspend (line: String, console: Path) -> Unit = { _, _ -> },
    onSteps: (suspend (List<FlowStep>) -> Unit)? = null,
    onScreen: (suspend (name: String, generation: Int) -> Unit)? = null,
    watched: () -> Boolean = { true },
  ): RunEvidence = coroutineScope {
    val flowLabel = label(flow)
    val startedAt = System.currentTimeMillis()
    // The key is computed first so that every blocked result carries it.
    val key = runInterruptible(Dispatchers.IO) { folderKey(root) }
    val text = when (flow) {
      is MaestroFlow.Draft -> flow.yaml
      is MaestroFlow.File -> runInterruptible(Dispatchers.IO) { TestSuite.text(root, flow.path) } ?: ""
    }
    // A flow that opens another machine is not run.
    val outside = FlowTargets.outside(text)
    if (outside.isNotEmpty()) return@coroutineScope RunEvidence(
      CheckStatus.BLOCKED,
      device,
      flowLabel,
      error = "This test opens " + outside.joinToString(", ") + ", which is not on this machine. " +
        "Find Bugs only tests an app running here: use its address on localhost or 127.0.0.1.",
      root = key,
      startedAt = startedAt,
      engine = Engine.MAESTRO,
    )
    // Only a browser run opens the page its header names; the server checks it against the last run.
    val page = if (device != null) null else FlowHeader.parse(text)?.url
    val served = when {
      // Without a page or a server, the run goes ahead with a default Go.
      page == null || server == null -> Served.Go()
      else -> {
        // The server is given this flow's latest evidence from the history. All drafts share the
        // label "draft.yaml", so they share one entry.
        val evidence = history.latest(root)[flowLabel]
        server.check(root, page, evidence)
      }
    }
    if (served is Served.Refused) return@coroutineScope RunEvidence(
      CheckStatus.BLOCKED,
      device,
      flowLabel,
      error = served.reason,
      root = key,
      startedAt = startedAt,
      engine = Engine.MAESTRO,
      lacks = page?.let { Lacks.address(it) },
    )
    // Every Refused result has already returned above, so this cast only sees Go.
    served as Served.Go
    val started =
      try {
        // The start runs under NonCancellable so that cancellation cannot abandon a start request
        // halfway through.
        withContext(NonCancellable) { pilot.start(root, flow, device) }
      } catch (refused: RunnerException) {
        // A request the runner rejects as bad is the caller's error; any other refusal blocks the run.
        if (refused.status == 400) throw IllegalArgumentException(refused.message, refused)
        return@coroutineScope RunEvidence(
          CheckStatus.BLOCKED,
          device,
          flowLabel,
          error = refused.message,
          root = key,
          startedAt = startedAt,
          engine = Engine.MAESTRO,
        )
      }
    onStarted(started)
    val id = started.run.id
    // screen.jpg, the steps and runner.log all live in the report's folder.
    val folder = started.report.parent

    // The flow's steps, followed in the run folder while it runs.
    val steps = FlowSteps.parse(text)?.takeIf { it.lines.isNotEmpty() }?.let(::StepLog)
    val arriving = if (steps != null && onSteps != null) {
      watch { watchSteps(onSteps, steps, folder) }
    } else {
      null
    }

    // What the device shows while the flow runs, kept as a picture in the run folder.
    val screen = folder.resolve("screen.jpg")
    val streaming = if (onScreen != null) {
      LiveScreen.of(device, { showingPid(started) }, watched).let { live ->
        watch { showFrames(live, onScreen, screen, folder) }
      }
    } else {
      null
    }

    // The console is saved next to the report while the run goes.
    val logPath = started.report.resolveSibling("runner.log")
    // The console is followed from the moment the run starts, before the wait begins, so early
    // lines are kept.
    val trace = async { saveLog(id, logPath, onOutput) }

    // The run as it ended, or null when it did not end in time; a run still going is stopped.
    val finished =
      try {
        withTimeoutOrNull(5.minutes) { ended(id) }
      } finally {
        // This finally block also runs when the caller cancels or the timeout fires. The stop goes
        // out under NonCancellable so a cancelled caller still stops the run. A run that has
        // already ended is never stopped.
        if (runner.runs.value.any { it.id == id && it.endedAt == null }) withContext(NonCancellable) { runner.stop(id) }
      }

    // A stopped run gets a moment to end; after that it is read as it stands.
    val response = finished
      ?: withTimeoutOrNull(STOPPING) { ended(id) }
      ?: runner.run(id)

    // An ended run's console is waited for briefly; otherwise whatever was saved so far is used.
    val savedAt =
      if (response.endedAt == null) null
      else withTimeoutOrNull(STOPPING) { trace.await() }
    // savedAt is null when the run never ended or its console took longer than STOPPING. In that
    // case the follow is cancelled and the file is used if it exists. Because lines are appended
    // one by one, the file holds everything that arrived before the cancel.
    val savedAs =
      savedAt ?: trace.cancelAndJoin().let {
        runInterruptible(Dispatchers.IO) { logPath.takeIf { path -> Files.isRegularFile(path) }?.toString() }
      }

    // The watchers stop before the final look at the steps, so that last look is not raced by the
    // loop.
    arriving?.cancelAndJoin()
    streaming?.cancelAndJoin()

    val evidence = runInterruptible(Dispatchers.IO) {
      // The live screen is dropped when the folder holds other pictures.
      if (history.pictures(folder).any { it != screen.toString() }) Files.deleteIfExists(screen)
      steps?.look(folder)
      val reportPathIfFound = started.report.takeIf { Files.isRegularFile(it) }?.toString()
      // An unreadable report becomes null, and a null report can never pass.
      val report = if (reportPathIfFound == null) null else readReport(started.report)
      // A failure in setup blocks the run instead of failing the flow.
      val failure = report?.failures?.let { SetupFailures.reason(it) }
      // The checks run in order. A timeout blocks even when the report passed. A failed run blocks
      // if its failures are a setup failure, and fails if they are not. Exit code 0 with statuses
      // [SUCCESS, SUCCESS] and no failures passes. Exit code 0 with no statuses is blocked.
      val status =
        if (finished == null) {
          CheckStatus.BLOCKED
        } else if (response.state == "failed" && failure != null) {
          CheckStatus.BLOCKED
        } else if (response.state == "failed" && !report?.failures.isNullOrEmpty()) {
          CheckStatus.FAILED
        } else if (
          // Passed only with a clean exit code and a report whose statuses are all SUCCESS and
          // that lists no failures.
          response.exitCode == 0 &&
            report != null &&
            report.statuses.isNotEmpty() &&
            report.statuses.all { it == "SUCCESS" } &&
            report.failures.isEmpty()
        ) {
          CheckStatus.PASSED
        } else {
          CheckStatus.BLOCKED
        }
      // Only a blocked run gets a reason. The setup failure is preferred, then the runner's error,
      // then a generic reason.
      val why =
        if (finished == null) "The test did not finish in 5 minutes and was stopped."
        else if (status != CheckStatus.BLOCKED) null
        else
          failure
            ?: response.error
            ?: if (device == null) {
              "The browser test could not start. It needs Chrome and a matching ChromeDriver on this machine; the console has what happened."
            } else {
              "The test ended without a verdict. The console has what happened."
            }
      RunEvidence(
        status,
        device,
        flowLabel,
        response.exitCode,
        report?.failures ?: emptyList(),
        reportPathIfFound,
        savedAs,
        why,
        folder.fileName.toString(),
        key,
        history.pictures(folder),
        startedAt,
        System.currentTimeMillis(),
        served.runner,
        served.server,
        steps = steps?.marks() ?: emptyList(),
        engine = Engine.MAESTRO,
      )
    }
    // The evidence is recorded under NonCancellable, so a caller cancelled at this point still
    // leaves it in the history.
    withContext(NonCancellable) { history.save(evidence) }
    evidence
  }

  private fun label(flow: MaestroFlow): String = when (flow) {
    is MaestroFlow.File -> flow.path
    is MaestroFlow.Draft -> "draft.yaml"
  }

  /** Write the run's console to [file] as it streams, passing each page of it on; returns the file's path. */
  internal suspend fun saveLog(
    id: String,
    file: Path,
    onOutput: suspend (line: String, console: Path) -> Unit,
  ): String {
    runInterruptible(Dispatchers.IO) {
      Files.createDirectories(file.parent)
      // createFile throws if runner.log already exists, so each run needs a fresh report folder.
      Files.createFile(file)
    }
    runner.follow(id).collect(SaveLogCollector(onOutput, file))
    return file.toString()
  }

  /** Wait until the run [id] has ended and return it. */
  internal suspend fun ended(id: String): RunResponse =
    runner.runs.first { runs -> runs.any { it.id == id && it.endedAt != null } }.first { it.id == id }

  /** The report at [path], or null when it cannot be read. */
  private fun readReport(path: Path): MaestroReport? =
    try {
      MaestroReport.read(path)
    } catch (e: IOException) {
      null
    } catch (e: SAXException) {
      null
    } catch (e: IllegalArgumentException) {
      null
    }

  internal companion object {
    /** The pause between looks at a running flow. */
    val LOOK = 300.milliseconds

    /** How long a stopped run gets to end, and an ended run's console to be saved. */
    val STOPPING = 10.seconds
  }
}
