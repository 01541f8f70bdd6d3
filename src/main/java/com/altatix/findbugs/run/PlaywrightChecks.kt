package com.altatix.findbugs.run

import com.altatix.automator.spec.PageScreencast
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.web.SignInScreen
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.folderKey
import com.altatix.findbugs.signin.ByHand
import com.altatix.findbugs.signin.Sessions
import com.altatix.findbugs.suite.FlowTargets
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.findbugs.suite.SpecTargets
import com.altatix.findbugs.suite.TestSuite
import com.altatix.findbugs.target.Served
import com.altatix.findbugs.target.WebServer
import com.altatix.mobilepilot.MaestroFlow
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Runs Playwright specs in Chromium and reports each run as [RunEvidence], kept in the [history]
 * with the run's own folder under the data folder.
 */
class PlaywrightChecks(
    data: Path,
    private val history: RunHistory,
    /** Checks the page a spec opens; without one, the page is not checked. */
    private val server: WebServer?,
    /** The kept by-hand sign-ins a spec may run with. */
    private val sessions: Sessions,
    /** Runs one spec, telling what happens in it. */
    val specs: (SpecRun) -> Flow<SpecEvent> = SpecRun::events,
) {
    private val runs = data.toAbsolutePath().normalize().resolve(RunHistory.RUNS)

    /** How one attempt ended: its console [out], its [failures] and the page [url] it ended on. */
    class Attempt(
        val status: CheckStatus,
        val detail: String?,
        val out: String,
        val failures: List<String>,
        val url: String?,
        /** A failure came right after the page was opened. */
        val held: Boolean,
    )

    /** The frames of the page shown by the browser whose DevTools listen on [port]. */
    fun screen(port: Int): Flow<PageScreencast.Frame> = PageScreencast(port).frames()

    /**
     * Run the spec [flow] (a saved `.pw.ts` of [root] or a draft's source) against its `// url:`.
     * A spec that opens another machine, whose page nothing answers, or whose by-hand sign-in is
     * not kept comes back blocked with the reason. [onStarted] gets the run's id, [onOutput] each
     * console line, [onScreen] each frame of the page as the run's `screen.jpg` with its count.
     */
    suspend fun run(
        root: Path,
        flow: MaestroFlow,
        onStarted: suspend (String) -> Unit,
        onOutput: suspend (String) -> Unit,
        onScreen: suspend (String, Int) -> Unit,
    ): RunEvidence = coroutineScope {
        val label = when (flow) {
            is MaestroFlow.File -> flow.path
            is MaestroFlow.Draft -> DRAFT
        }
        val startedAt = System.currentTimeMillis()
        val key = runInterruptible(Dispatchers.IO) { folderKey(root) }
        fun blocked(reason: String, lacks: String? = null) = RunEvidence(
            CheckStatus.BLOCKED, null, label,
            error = reason,
            root = key,
            startedAt = startedAt,
            engine = Engine.PLAYWRIGHT,
            lacks = lacks,
        )

        val source = when (flow) {
            is MaestroFlow.Draft -> flow.yaml
            is MaestroFlow.File -> runInterruptible(Dispatchers.IO) { TestSuite.text(root, flow.path) }
        } ?: return@coroutineScope blocked("`$label` is not a spec of this folder: name it by its path from the folder's top.")
        val header = SpecHeader.parse(source)
        val url = header.url ?: return@coroutineScope blocked(
            "The spec does not say which page it tests: begin it with `// url: http://localhost:<port>/`, the app's address here.",
        )
        // A spec that opens another machine is not run.
        val outside = (listOf(url).filterNot(FlowTargets::local) + runInterruptible(Dispatchers.IO) { SpecTargets.outside(source) }).distinct()
        if (outside.isNotEmpty()) return@coroutineScope blocked(
            "This test opens " + outside.joinToString(", ") + ", which is not on this machine. " +
                "Find Bugs only tests an app running here: use its address on localhost or 127.0.0.1.",
        )
        val served = server?.check(root, url, history.latest(root)[label]) ?: Served.Go()
        if (served is Served.Refused) return@coroutineScope blocked(served.reason, Lacks.address(url))
        served as Served.Go

        // A by-hand sign-in named by the spec, or by a spec its `session:` chain leads to.
        val name = runInterruptible(Dispatchers.IO) { TestSuite.byHand(root, label, header) }
        val state = name?.let { runInterruptible(Dispatchers.IO) { sessions.state(key, ByHand.session(it)) } }
        if (name != null && state == null) return@coroutineScope blocked(
            "The spec runs signed in as `${ByHand.session(name)}`, which nobody has signed in as for this folder yet. " +
                "Ask for it with the `sign-in` command, then run again.",
            Lacks.signIn(name),
        )

        val id = UUID.randomUUID().toString()
        val folder = runs.resolve(id)
        runInterruptible(Dispatchers.IO) { Files.createDirectories(folder) }
        onStarted(id)
        val log = StringBuilder()
        val attempt = attemptOnce(this@PlaywrightChecks, folder, state, label, source, url, onScreen, AtomicInteger()) {
            runSay(it, log, onOutput)
        }
        // A failure right after the page opened at a sign-in page: the run stopped at its wall.
        val wall = attempt.url?.takeIf { attempt.held && SignInScreen.isRoute(runCatching { URI(it).rawPath }.getOrNull().orEmpty()) }
        val account = name ?: Path.of(label).fileName.toString().substringBefore('.')
        val evidence = runInterruptible(Dispatchers.IO) {
            val console = folder.resolve(LOG)
            Files.writeString(console, log.toString() + attempt.out)
            RunEvidence(
                attempt.status, null, label,
                failures = attempt.failures,
                log = console.toString(),
                error = attempt.detail,
                id = id,
                root = key,
                pictures = history.pictures(folder),
                startedAt = startedAt,
                endedAt = System.currentTimeMillis(),
                runner = served.runner,
                server = served.server,
                session = name?.let(ByHand::session),
                engine = Engine.PLAYWRIGHT,
                signIn = wall?.let { SignInNeeded(account, it) },
                page = attempt.url,
                lacks = wall?.let { Lacks.signIn(account) },
            )
        }
        // Recorded under NonCancellable, so a caller cancelled at this point still leaves it in the history.
        withContext(NonCancellable) { history.save(evidence) }
        evidence
    }

    private companion object {
        /** The label every draft runs under. */
        const val DRAFT = "draft.pw.ts"

        /** The run's console, in its folder. */
        const val LOG = "console.log"
    }
}
