package com.altatix.findbugs

import com.altatix.automator.web.ChromiumWindow
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckState
import com.altatix.findbugs.engine.MaestroEngine
import com.altatix.findbugs.engine.PlaywrightEngine
import com.altatix.findbugs.engine.ProjectEngine
import com.altatix.findbugs.engine.TestEngine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntBook
import com.altatix.findbugs.hunt.HuntEnd
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.issue.IssueBook
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.Knowledge
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.requirement.Requirements
import com.altatix.findbugs.run.LiveChecks
import com.altatix.findbugs.run.MaestroChecks
import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.run.RunHistory
import com.altatix.findbugs.run.TestStamp
import com.altatix.findbugs.runner.AppRunner
import com.altatix.findbugs.runner.AppRunners
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.runner.RunnerProposal
import com.altatix.findbugs.setup.BrowserSetup
import com.altatix.findbugs.setup.SetupCheck
import com.altatix.findbugs.signin.HandSignIns
import com.altatix.findbugs.signin.Sessions
import com.altatix.findbugs.target.LsofPorts
import com.altatix.findbugs.target.WebServer
import com.altatix.mobilepilot.MaestroInstall
import com.altatix.notification.Notifier
import com.altatix.runner.Runner
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * The service: every part over one [data] folder, the runs going now, the folders a hunt turn
 * works on, and the events every watcher follows.
 *
 * @param distribution the folder the service was installed to (its `lib/` holds Selenium Manager)
 * @param tool the command the agent calls this service by
 * @param agent the coding agent a hunt turn starts, as a command line; the brief is its last argument
 */
class FindBugs(
    val data: Path,
    distribution: Path,
    val tool: String = "find-bugs",
    private val agent: List<String> = emptyList(),
    notifier: Notifier = Notifier.NONE,
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /** A run going now: its coroutine, and the result it will end with. */
    class Going(val job: Job, val outcome: CompletableDeferred<CheckEvent>)

    /** A runner proposal waiting on the person's answer. */
    private class Waiting(val proposal: RunnerProposal, val answer: CompletableDeferred<Boolean>)

    // A watcher that stops reading loses its oldest events rather than holding up the runs.
    val events = MutableSharedFlow<CheckEvent>(extraBufferCapacity = 1024, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val going = ConcurrentHashMap<String, Going>()

    /** The hunts a turn works on now, by folder key. */
    val working = ConcurrentHashMap<String, Set<String>>()
    private val proposals = ConcurrentHashMap<String, Waiting>()

    /** The sign-in windows open now, by folder key and name. */
    internal val windows = ConcurrentHashMap<String, ChromiumWindow>()

    /** The web engine each folder's hunt last wrote web tests with. */
    private val webs = ConcurrentHashMap<String, WebEngine>()

    val runner = Runner(data)
    val history = RunHistory(data)
    val hunts: HuntBook? = HuntBook(data)
    val requirements = Requirements(data)
    val issues = IssueBook(data, history, requirements)
    val knowledge = Knowledge(data, history)
    val appRunners = AppRunners(runner)
    val sessions = Sessions(data)
    internal val signIns = HandSignIns(sessions, { events.emit(it) })
    val setup = SetupCheck(BrowserSetup(data, distribution), MaestroInstall(distribution), notifier)
    val skills = FindBugsSkills(data.resolve("skills"))
    private val server = WebServer(LsofPorts(), runner)
    private val engines: List<TestEngine> = listOf(
        PlaywrightEngine(PlaywrightChecks(data, history, server, sessions)),
        MaestroEngine(MaestroChecks(runner, data, distribution, server)),
        ProjectEngine(runner, history, data),
    )
    val checks = LiveChecks(engines, notifier)

    /** Closes what a stopped service left open: its hunts and the runs that never ended. */
    suspend fun reopen() {
        hunts?.closeOpen("the service stopped")
        history.unfinished().forEach { history.abandon(it.id) }
    }

    fun key(root: Path): String = folderKey(root)

    fun engineOf(test: TestRef) = engines.firstOrNull { it.runs(test) }?.engine

    /** The hunt an agent's run lands in: the one its turn works on, else the folder's open hunt. */
    suspend fun agentHunt(root: Path): String? =
        working[key(root)]?.firstOrNull() ?: hunts?.current(root)?.takeIf { it.end == null }?.id

    /** Keeps the newest runs of each test and every run an issue cites. */
    suspend fun prune() {
        history.prune(issues.cited())
    }

    /** Starts a run of [test]; its events arrive on the channel, which closes when the run ends. */
    suspend fun run(root: Path, test: TestRef, device: String?, named: List<String>, by: String): Channel<CheckEvent> {
        if (named.isNotEmpty()) {
            val hunt = (if (by == HuntEntry.AGENT) agentHunt(root) else null)?.let { hunts?.one(root, it) } ?: hunts?.current(root)
            named.firstOrNull { hunt?.check(it) == null }?.let { line ->
                throw FindBugsException(
                    400,
                    if (hunt?.plan.isNullOrEmpty()) "There is no plan with line $line: write the plan first with `$tool plan . -`."
                    else "The plan has no line $line. Its lines: ${hunt!!.plan.joinToString { it.id }}.",
                )
            }
        }
        val outcome = CompletableDeferred<CheckEvent>()
        val told = Channel<CheckEvent>(Channel.UNLIMITED)
        scope.launch {
            findBugsRunBody(by, this@FindBugs, root, test, device, { events.subscriptionCount.value > 0 }, outcome, told, named)
        }
        return told
    }

    /** Stops a going run and returns how it ended. */
    suspend fun stop(id: String): CheckEvent {
        val run = going[id] ?: throw FindBugsException(404, "No run `$id` is going.")
        run.job.cancel()
        return awaitOutcome(run)
    }

    /**
     * The result of a run, as the hunt sees it: an agent's run lands in its hunt on the lines it
     * named, or on the lines whose test it ran.
     */
    suspend fun verdict(root: Path, event: CheckEvent, named: List<String>, by: String, hunt: String?, test: TestRef): CheckEvent {
        val book = hunts ?: return event
        val id = hunt ?: return event
        val lines = named.ifEmpty {
            val files = (test as? TestRef.Project)?.files.orEmpty()
            book.one(root, id)?.linesFor(test.label, files)?.map(Check::id).orEmpty()
        }
        val engine = engineOf(test)
        val evidence = event.evidence
        val ran = HuntEntry.Ran(
            run = event.run,
            test = test.label,
            engine = engine,
            level = engine?.level ?: HuntEntry.Ran().level,
            status = event.status ?: evidence?.status ?: HuntEntry.Ran().status,
            error = event.error,
            failures = event.failures,
            by = by,
            startedAt = evidence?.startedAt,
            checks = lines,
            testHash = runInterruptible(Dispatchers.IO) { TestStamp.of(root, test) },
        )
        return event.copy(hunt = book.add(root, ran, id))
    }

    /** Starts a hunt in [root] and runs the agent on it as one turn. */
    suspend fun hunt(root: Path, ask: String?, base: String?, head: String?, scope: HuntScope, web: WebEngine, own: List<OwnSkill>): Hunt {
        val book = turnBook()
        val mine = skills.writeOwn(own)
        val hunt = book.start(root, ask, UUID.randomUUID().toString())
        webs[key(root)] = web
        turn(root, hunt.id, HuntBrief.message(ask, base, head, tool, web, scope), mine)
        return hunt
    }

    /**
     * Goes on with the folder's current hunt as a new turn: with no [ask], where its plan stopped;
     * with one, as the person's follow-up, told of a web engine that changed.
     */
    suspend fun resume(root: Path, ask: String?, web: WebEngine?): Hunt {
        val book = turnBook()
        val current = book.current(root) ?: throw FindBugsException(404, "This folder has no hunt to go on with.")
        val why = current.end?.why
        val hunt = book.resume(root, current.id, ask) ?: throw FindBugsException(404, "This folder has no hunt to go on with.")
        val before = web?.let { webs.put(key(root), it) }
        val message = when {
            ask == null -> HuntBrief.resume(tool, hunt.lines.filter { it.state == CheckState.PLANNED }.map { it.check.id }, why)
            web != null && before != null && web != before -> HuntBrief.changed(ask, web)
            else -> ask
        }
        turn(root, hunt.id, message)
        return hunt
    }

    /** Asks the agent, as a turn of the current hunt, to rewrite [test] that failed in [run]. */
    suspend fun rewrite(root: Path, test: String, run: String?): Hunt =
        followUp(root, HuntBrief.rewrite(tool, test, run, fresh = true))

    /** Asks the agent, as a turn of the current hunt, to learn the app or refresh what it knows. */
    suspend fun study(root: Path, refresh: Boolean): Hunt =
        followUp(root, HuntBrief.knowledge(tool, refresh, knowledge.list(root).size, fresh = true))

    private suspend fun followUp(root: Path, message: String): Hunt {
        val book = turnBook()
        val hunt = book.current(root)?.let { book.resume(root, it.id, null) } ?: book.start(root, null, UUID.randomUUID().toString())
        turn(root, hunt.id, message)
        return hunt
    }

    /** The hunts a turn goes on, once an agent is set to take it. */
    internal fun turnBook(): HuntBook {
        if (agent.isEmpty()) throw FindBugsException(503, "No agent is set: start the service with `--agent <command>`.")
        return hunts ?: throw FindBugsException(503, "No hunts are kept here.")
    }

    /** Runs the agent in the folder with [message]; when it exits, the hunt ends. */
    private fun turn(root: Path, hunt: String, message: String, mine: Path? = null) {
        val folder = key(root)
        working.merge(folder, setOf(hunt)) { a, b -> a + b }
        scope.launch {
            findBugsTurnBody({ runAgent(root, message, mine) }, this@FindBugs, folder, root, hunt)
        }
    }

    private suspend fun runAgent(root: Path, message: String, mine: Path?): HuntEnd {
        val plugin = skills.write(tool)
        val process = runInterruptible(Dispatchers.IO) {
            ProcessBuilder(agent + message).directory(root.toFile()).inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE)
                .apply { environment()["FIND_BUGS"] = tool; environment()["FIND_BUGS_DATA"] = data.toString() }
                .apply { environment()["FIND_BUGS_SKILLS"] = plugin.toString() }
                .apply { mine?.let { environment()["FIND_BUGS_OWN_SKILLS"] = it.toString() } }
                .start().also { it.outputStream.close() }
        }
        try {
            val exit = runInterruptible(Dispatchers.IO) { process.waitFor() }
            return if (exit == 0) HuntEnd(HuntEntry.FINISHED) else HuntEnd(HuntEntry.INTERRUPTED, "the agent exited with $exit")
        } finally {
            process.descendants().forEach { it.destroy() }
            process.destroy()
        }
    }

    /** Files an issue; an agent's issue lands in its hunt, on the line its run ran. */
    suspend fun report(root: Path, report: IssueReport, by: String): BugIssue {
        val issue = issues.add(root, report)
        events.emit(CheckEvent(CheckEvent.ISSUE, issue.run, issue = issue))
        if (by == HuntEntry.AGENT) agentHunt(root)?.let { id ->
            val line = hunts?.one(root, id)?.entries?.filterIsInstance<HuntEntry.Ran>()?.lastOrNull { it.run == issue.run }?.lines()?.firstOrNull()
            hunts?.add(root, HuntEntry.Reported(issue = issue.id, title = issue.title, run = issue.run, check = line), id)
        }
        return issue
    }

    suspend fun dismiss(root: Path, id: String): Boolean =
        issues.dismiss(root, id).also { if (it) events.emit(CheckEvent(CheckEvent.DISMISSED, id = id)) }

    /** Keeps facts; an agent's facts land in its hunt too. */
    suspend fun learn(root: Path, facts: List<Fact>, by: String): List<KnownFact> {
        val known = knowledge.learn(root, facts, by)
        events.emit(CheckEvent(CheckEvent.KNOWLEDGE, text = facts.joinToString { it.key.trim() }))
        if (by == HuntEntry.AGENT) agentHunt(root)?.let { id ->
            known.filter { fact -> facts.any { it.key.trim() == fact.fact.key } }.forEach {
                hunts?.add(root, HuntEntry.Learned(key = it.fact.key, kind = it.fact.kind, fact = it.fact.fact, revision = it.fact.revision, run = it.fact.run), id)
            }
        }
        return known
    }

    suspend fun forget(root: Path, key: String): Boolean =
        knowledge.forget(root, key).also { if (it) events.emit(CheckEvent(CheckEvent.KNOWLEDGE, text = key)) }

    /**
     * Proposes a saved runner, or a [draft] of one, to the person and waits for the answer: yes
     * starts it, no is refused. A saved runner that starts elsewhere meanwhile counts as yes.
     */
    suspend fun propose(root: Path, named: String?, draft: RunnerDraft?): List<AppRunner> {
        val id = UUID.randomUUID().toString()
        val shown = if (draft != null) {
            if (draft.name.isBlank() || draft.command.isBlank()) throw FindBugsException(400, "A runner needs a `name` and a `command`.")
            AppRunner(id, draft.name.trim(), draft.command.trim(), "proposed", draft.url, null)
        } else {
            appRunners.one(root, named.orEmpty())
        }
        val proposal = RunnerProposal(id, shown, draft)
        val answer = CompletableDeferred<Boolean>()
        proposals[id] = Waiting(proposal, answer)
        val elsewhere = scope.launch { checkElsewhere(proposal, answer) }
        val yes = try {
            events.emit(CheckEvent(CheckEvent.PROPOSAL, id = id, proposal = proposal))
            awaitAnswer(answer)
        } finally {
            elsewhere.cancel()
            proposals.remove(id)
        }
        events.emit(CheckEvent(CheckEvent.ANSWERED, id = id, text = if (yes) HuntEntry.YES else HuntEntry.NO))
        agentHunt(root)?.let { hunts?.add(root, HuntEntry.Asked(what = HuntEntry.RUNNER, name = shown.name, answer = if (yes) HuntEntry.YES else HuntEntry.NO), it) }
        if (!yes) {
            throw FindBugsException(403, "The person said no to the runner `${shown.name}`. Ask them how the app should start, or start it the way the project does.")
        }
        val runnerId = if (draft == null) shown.id else {
            val launch = RunConfigurationRequest.Launch("shell", draft.command.trim(), cwd = draft.cwd.trim().ifEmpty { "." })
            runner.save(root, RunConfigurationRequest(draft.name.trim(), launch, draft.url)).id
        }
        return appRunners.start(root, runnerId)
    }

    fun proposals(): List<RunnerProposal> = proposals.values.map { it.proposal }

    /** The person's answer to a proposal. */
    fun answer(id: String, yes: Boolean) {
        val waiting = proposals[id] ?: throw FindBugsException(404, "No proposal `$id` is waiting.")
        waiting.answer.complete(yes)
    }
}
