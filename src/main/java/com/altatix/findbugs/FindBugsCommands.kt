/*
 * Turns one command's words into calls on the FindBugs service and writes each answer, serialised
 * as JSON, through `say`, one line at a time. `Words` splits the arguments into plain words and
 * options, and `call` dispatches on the first argument, which is `guide` when none is given. Most
 * commands take their folder from the first plain word, resolved against the caller's folder, and
 * some read a JSON body from standard input. Bad input is thrown as `IllegalArgumentException`,
 * and missing or refused things as `FindBugsException` with a status. For `ask --head`, `checkOut`
 * switches the folder to that branch through git before the hunt starts.
 */
package com.altatix.findbugs

import com.altatix.client.Json
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.suite.TestSuite
import com.altatix.findbugs.target.LocalApps
import com.altatix.findbugs.target.LocalTargets
import com.altatix.automator.web.ChromiumWindow
import java.nio.file.Files
import java.nio.file.Path
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessSpec
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException

/** The commands the start has, listed when one it does not have is asked for. */
val COMMANDS = listOf(
    "guide", "knowledge", "learn", "forget", "plan", "skip", "hunt", "hunts", "test", "run", "result", "flows",
    "issue", "issues", "dismiss", "fixed", "requirements", "requirement", "changes", "runners", "start", "halt",
    "origins", "propose", "answer", "proposals", "sign-in", "sign-ins", "window", "keep", "decline", "devices",
    "setup", "install", "ask", "resume", "rewrite", "study", "stop", "events",
)

/**
 * These options take no value, so each is recorded with an empty string and only `has` means
 * anything for them.
 */
private val FLAGS = setOf("--changes", "--refresh", "--watch")

private class PlanBody(val checks: List<Check> = emptyList())

private class FactsBody(val facts: List<Fact> = emptyList())

/** A command's words: the plain ones in order, and each `--option` with its values. */
private class Words(args: List<String>) {
    val plain = ArrayList<String>()
    val options = HashMap<String, MutableList<String>>()

    init {
        // A word of `--` alone is two characters long, so it falls through and counts as a plain
        // word.
        var at = 0
        while (at < args.size) {
            val word = args[at++]
            when {
                word in FLAGS -> options.getOrPut(word) { ArrayList() }.add("")
                // A value option takes the next word whatever it is: `--check --watch` stores
                // `--watch` as the check, and an option at the very end is refused.
                word.startsWith("--") && word.length > 2 ->
                    options.getOrPut(word) { ArrayList() }.add(args.getOrNull(at++) ?: throw IllegalArgumentException("`$word` needs a value."))
                else -> plain.add(word)
            }
        }
    }

    // A repeated option keeps every value in order, so `--check a --check b` gives `[a, b]`.
    fun all(name: String): List<String> = options[name].orEmpty()

    // Where an option is given twice, the last value wins.
    fun one(name: String): String? = options[name]?.lastOrNull()

    fun has(name: String): Boolean = name in options

    // Callers pass the thing to name, and the thrown message reads as an instruction, as in "Say
    // the run.".
    fun at(index: Int, what: String): String = plain.getOrNull(index) ?: throw IllegalArgumentException("Say $what.")
}

/**
 * A parse failure becomes `IllegalArgumentException`, so the server answers it with status 400
 * instead of 500.
 */
private inline fun <reified T> body(input: String): T = try {
    Json.mapper.readValue(input, T::class.java)
} catch (bad: JacksonException) {
    throw IllegalArgumentException("Standard input is not the JSON this command reads: ${bad.originalMessage}")
}

/** Runs one command of the start, telling each line of its answer to [say]. */
suspend fun FindBugs.call(args: List<String>, cwd: Path, input: String, say: suspend (String) -> Unit) {
    val command = args.firstOrNull() ?: "guide"
    val words = Words(args.drop(1))
    // Without `--by`, a call counts as the agent's, so its runs, issues, facts and answers are
    // recorded in the agent's hunt.
    val by = words.one("--by") ?: HuntEntry.AGENT
    val show: suspend (Any?) -> Unit = { say(Json.write(it)) }
    // The folder a command names, `.` for the one it was made in.
    fun root(): Path {
        // The folder is resolved on each call of `root()`. `.` is the caller's own folder, and a
        // relative path is taken from it.
        val folder = cwd.resolve(words.at(0, "the folder, `.` for this one")).normalize()
        if (!Files.isDirectory(folder)) throw IllegalArgumentException("There is no folder $folder.")
        return folder
    }
    // A file of the folder, as the folder names it.
    fun inRoot(root: Path, file: String): String =
        cwd.resolve(file).normalize().let { if (it.startsWith(root)) root.relativize(it).toString() else file }
    // This returns `Nothing`, so it can stand on the right of `?:` and in `if` branches that must
    // yield a value.
    fun missing(what: String): Nothing = throw FindBugsException(404, what)

    when (command) {
        "guide" -> say(if (words.plain.isEmpty()) FindBugsGuide.text(tool) else FindBugsGuide.page(words.plain.joinToString(" "), tool))
        "knowledge" -> words.plain.getOrNull(1)?.let { show(knowledge.changes(root(), it)) } ?: show(knowledge.list(root()))
        "learn" -> show(learn(root(), body<FactsBody>(input).facts, by))
        "forget" -> if (!forget(root(), words.at(1, "the fact's key"))) missing("No fact has the key `${words.plain[1]}`.") else show(knowledge.list(root()))
        "plan" -> {
            val root = root()
            if (words.plain.getOrNull(1) == "-") {
                // The plan goes to the hunt the agent's turn works on, and the new hunt is emitted
                // so that watchers see the plan at once.
                val hunt = hunts!!.plan(root, body<PlanBody>(input).checks, agentHunt(root))
                events.emit(CheckEvent(CheckEvent.HUNT, hunt = hunt))
                show(hunt.plan)
            } else {
                show((hunts?.current(root) ?: missing("This folder has no hunt yet: write a plan with `$tool plan . -`.")).plan)
            }
        }
        "skip" -> {
            val root = root()
            // Every word after the plan line is joined into the reason for skipping it.
            val hunt = hunts!!.skip(root, words.at(1, "the plan line"), words.plain.drop(2).joinToString(" "), agentHunt(root))
            events.emit(CheckEvent(CheckEvent.HUNT, hunt = hunt))
            show(hunt.lines)
        }
        "hunt" -> {
            val root = root()
            // An id that names no hunt is reported as missing; it does not fall back to the
            // current hunt.
            show(words.plain.getOrNull(1)?.let { hunts?.one(root, it) ?: missing("This folder has no hunt `$it`.") } ?: hunts?.current(root) ?: missing("This folder has no hunt."))
        }
        "hunts" -> show(hunts?.list(root()).orEmpty())
        "test", "run" -> {
            val root = root()
            val named = words.plain.drop(1).ifEmpty { throw IllegalArgumentException("Say what to run.") }
            // `test` runs every named file as one project test. `run -` runs a draft read from
            // standard input. Otherwise only the first named word is taken, as a saved test.
            val test = when {
                command == "test" -> TestRef.Project(named.map { inRoot(root, it) })
                named.first() == "-" -> TestRef.Draft(input)
                else -> TestRef.Saved(inRoot(root, named.first()))
            }
            // `--check` may be repeated; `FindBugs.run` refuses any named line that is not in the
            // hunt's plan.
            val told = run(root, test, words.one("--device"), words.all("--check"), by)
            // Each event is shown as it arrives, until a read yields none, as happens once the
            // run's channel closes.
            while (true) show(findBugsRunNext(told).getOrNull() ?: break)
        }
        "result" -> {
            val root = root()
            val id = words.at(1, "the run")
            // A run recorded for another folder is reported as missing here, even though the
            // history holds it.
            show(history.find(id)?.takeIf { it.root == key(root) } ?: missing("This folder has no run `$id`."))
        }
        "stop" -> show(stop(words.at(0, "the run")))
        "flows" -> show(TestSuite.flows(root(), history))
        "issue" -> show(report(root(), body<IssueReport>(input), by))
        "issues" -> {
            val root = root()
            words.plain.getOrNull(1)?.let { show(issues.one(root, it) ?: missing("This folder has no issue `$it`.")) } ?: show(issues.list(root))
        }
        "dismiss" -> if (!dismiss(root(), words.at(1, "the issue"))) missing("This folder has no issue `${words.plain[1]}`.") else say("Dismissed.")
        "fixed" -> show(issues.fixed(root(), words.at(1, "the issue"), words.plain.drop(2)) ?: missing("This folder has no issue `${words.plain[1]}` with a fix."))
        "requirements" -> show(requirements.list(root()))
        "requirement" -> {
            val root = root()
            // When `--file` is given, the plain words and the input are ignored. Otherwise the
            // text is the words, less any `-`, together with standard input.
            val file = words.one("--file")
            show(
                if (file != null) requirements.addFile(root, inRoot(root, file))
                else requirements.add(root, words.plain.drop(1).filter { it != "-" }.joinToString(" "), input),
            )
        }
        "changes" -> show(ReviewChanges.read(root(), words.plain.getOrNull(1), words.plain.getOrNull(2)))
        "runners" -> show(appRunners.list(root()))
        "start" -> show(appRunners.start(root(), words.plain.drop(1).joinToString(" ")))
        "halt" -> show(appRunners.stop(root(), words.plain.drop(1).joinToString(" ")))
        "origins" -> {
            // The folder is optional here: `root()` is only called when a plain word is given, and
            // otherwise the folder is null.
            val root = words.plain.getOrNull(0)?.let { root() }
            // Each live run's process is named by its runner, and its address is worth a look.
            val live = { runner.runs.value.filter { it.endedAt == null } }
            // Maps each live run's process id to the run's name, or to its id when it has no name.
            val runners = { live().mapNotNull { run -> run.pid?.let { it to (run.name ?: run.id) } }.toMap() }
            val hints = { live().mapNotNull { it.appUrl } }
            if (words.has("--watch")) LocalApps.watch(root, hints, emptySet(), runners).collect { show(it) }
            else show(LocalApps.find(root, hints(), emptySet(), runners()))
        }
        "propose" -> {
            val root = root()
            // `-` reads a draft from standard input. Otherwise every later word is joined, so a
            // runner name may contain spaces.
            val named = words.at(1, "the runner, or `-` for a draft on standard input")
            show(if (named == "-") propose(root, null, body<RunnerDraft>(input)) else propose(root, words.plain.drop(1).joinToString(" "), null))
        }
        "answer" -> {
            // Either case is accepted: `YES` and `no` both work.
            val yes = when (words.at(1, "yes or no").lowercase()) {
                "yes" -> true
                "no" -> false
                else -> throw IllegalArgumentException("Answer yes or no.")
            }
            // Unlike most commands, the first plain word here is the proposal id, not a folder.
            answer(words.at(0, "the proposal"), yes)
            say(if (yes) "Yes." else "No.")
        }
        "proposals" -> show(proposals())
        "sign-in" -> {
            val root = root()
            val name = words.at(1, "the sign-in's name")
            // Signed in, declined or left unanswered, the ask goes into the agent's hunt.
            var answer: String? = null
            // Only a kept session, a 403 (recorded as no) or a 408 (no answer) sets `answer`. Any
            // other failure leaves it null, so the `finally` block records nothing for it.
            val kept = try {
                signIns.ask(root, name, words.at(2, "the address to sign in at")).also { answer = it.session }
            } catch (refused: FindBugsException) {
                answer = mapOf(403 to HuntEntry.NO, 408 to HuntEntry.NO_ANSWER)[refused.status]
                throw refused
            } finally {
                answer?.let { said -> agentHunt(root)?.let { hunts?.add(root, HuntEntry.Asked(what = HuntEntry.SIGN_IN, name = name, answer = said), it) } }
            }
            show(kept)
        }
        "sign-ins" -> show(signIns.requests())
        "window" -> {
            val root = root()
            val name = words.at(1, "the sign-in's name")
            val url = words.at(2, "the address to sign in at")
            // `lateinit` lets the close callback refer to the window that `open` is still
            // creating.
            lateinit var window: ChromiumWindow
            window = ChromiumWindow.open(url) { signIns.closed(root, name, window) }
            try {
                // If the sign-in refuses the window, the window is closed before the error goes
                // on.
                signIns.opened(root, name, url, window)
            } catch (refused: Exception) {
                window.close()
                throw refused
            }
            // A folder and name hold one window: the one it replaces is closed.
            windows.put("${key(root)}\n$name", window)?.close()
            say("A window is open at $url: sign in there, then `$tool keep . $name`.")
        }
        "keep" -> {
            val root = root()
            val name = words.at(1, "the sign-in's name")
            // If `keep` throws, the window stays open and remains in `windows`.
            show(signIns.keep(root, name))
            windows.remove("${key(root)}\n$name")?.close()
        }
        "decline" -> if (!signIns.decline(words.at(0, "the request"))) missing("No sign-in `${words.plain[0]}` is waiting.") else say("Declined.")
        "devices" -> show(LocalTargets.devices())
        "setup" -> show(words.plain.getOrNull(0)?.let { setup.needs(WebEngine.of(it)) } ?: setup.needs())
        "install" -> show(setup.install(words.at(0, "what to install"), onProgress = { show(it) }))
        "ask" -> {
            val root = root()
            // Refused before anything is checked out when no agent can take the turn.
            turnBook()
            val head = words.one("--head")
            val base = words.one("--base")
            val title = words.one("--pr-title")
            // Skill files are read relative to the caller's folder, on the IO dispatcher.
            val own = words.all("--skill").map { file -> runInterruptible(Dispatchers.IO) { OwnSkill.read(cwd.resolve(file)) } }
            // A branch is only checked out when `--head` is given. `checkOut` returns the branch
            // checked out, or why it was not.
            val (branch, refused) = head?.let { checkOut(root, it) } ?: (null to null)
            val scope = HuntScope(
                pr = if (title != null || words.has("--pr-url")) HuntScope.PullRequest(base.orEmpty(), head.orEmpty(), title, words.one("--pr-body"), words.one("--pr-url")) else null,
                changes = words.has("--changes"),
                requirements = requirements.list(root),
                named = words.all("--requirement").toSet(),
                head = head,
                branch = branch,
                refused = refused,
                lensesOff = Lens.of(words.all("--lens-off")),
                ownSkills = own.map { it.name },
            )
            // A blank ask becomes null.
            val ask = words.plain.drop(1).joinToString(" ").ifBlank { null }
            show(hunt(root, ask, base, head, scope, WebEngine.of(words.one("--web")), own))
        }
        "resume" -> show(resume(root(), words.plain.drop(1).joinToString(" ").ifBlank { null }, words.one("--web")?.let(WebEngine::of)))
        "rewrite" -> show(rewrite(root(), words.at(1, "the test"), words.plain.getOrNull(2)))
        "study" -> show(study(root(), words.has("--refresh")))
        "events" -> events.collect { show(it) }
        else -> throw IllegalArgumentException("There is no command `$command`. The commands: ${COMMANDS.joinToString(", ")}.")
    }
}

/**
 * Checks out [head] when it is a branch of the folder and nothing uncommitted is in the way: the
 * branch checked out, or why it was not; neither when it is no branch here.
 */
private suspend fun checkOut(root: Path, head: String): Pair<String?, String?> {
    // Runs git against the folder, merging stderr into the output, never throwing on a non-zero
    // exit, and allowing up to sixty seconds.
    suspend fun git(vararg args: String): Pair<Int, String> =
        LocalProcesses().run(ProcessSpec(listOf("git", "-C", root.toString()) + args, mergeStderr = true, ignoreExitCode = true), 60.seconds)
            .let { it.exitCode to it.output.trim() }
    // The order matters. A head that is not a local branch gives neither value. Uncommitted
    // changes to tracked files refuse the checkout, while untracked files do not. A failed
    // checkout returns git's own output as the reason.
    return when {
        git("show-ref", "--verify", "--quiet", "refs/heads/$head").first != 0 -> null to null
        git("status", "--porcelain", "--untracked-files=no").second.isNotEmpty() -> null to "the folder has uncommitted changes."
        else -> git("checkout", head).let { (exit, output) -> if (exit == 0) head to null else null to output }
    }
}
