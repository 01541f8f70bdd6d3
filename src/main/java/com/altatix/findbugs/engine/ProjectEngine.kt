package com.altatix.findbugs.engine

import com.altatix.client.response.RunResponse
import com.altatix.findbugs.folderKey
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.RunHistory
import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.Runner
import com.altatix.runner.toolchain.RunToolchains
import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestFramework
import com.altatix.unittests.report.TestFrameworks
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * [TestEngine] that runs the named test files through the project's own test runner, on the local folder.
 */
class ProjectEngine(
    internal val runner: Runner,
    private val history: RunHistory,
    data: Path,
    private val toolchains: RunToolchains = RunToolchains.default(),
    private val frameworks: TestFrameworks = TestFrameworks.default(),
    private val limit: Duration = 10.minutes,
) : TestEngine {

    override val engine = Engine.PROJECT
    private val runs = data.toAbsolutePath().normalize().resolve("runs")

    override fun runs(test: TestRef): Boolean = when (test) {
        is TestRef.Project -> true
        is TestRef.Saved -> !TestRef.spec(test.path) && !TestRef.flow(test.path)
        is TestRef.Draft -> false
    }

    override suspend fun run(root: Path, test: TestRef, device: String?, live: RunLive): RunEvidence {
        val requested = when (test) {
            is TestRef.Project -> test.files
            is TestRef.Saved -> listOf(test.path)
            // A draft is never run: it has no file to sit in the folder.
            is TestRef.Draft -> throw IllegalArgumentException("Save the project's test in its folder, then run it by its path.")
        }
        // " ./a/B.kt " becomes "a/B.kt". Blank entries and duplicates are dropped, so a list of
        // only blanks fails the require below.
        val files = requested.map { it.trim().removePrefix("./") }.filter { it.isNotEmpty() }.distinct()
        require(files.isNotEmpty()) { "Name the test files to run, by their paths in the folder." }
        val label = TestRef.Project(files).label
        val started = System.currentTimeMillis()
        val key = runInterruptible(Dispatchers.IO) { folderKey(root) }

        // The evidence of a run that could not start.
        fun blocked(reason: String) = RunEvidence(
            CheckStatus.BLOCKED, null, label,
            error = reason,
            root = key,
            startedAt = started,
            engine = engine,
        )

        val missing = runInterruptible(Dispatchers.IO) { files.filterNot { inside(root, it) } }
        if (missing.isNotEmpty()) return blocked(
            "${missing.joinToString { "`$it`" }} ${if (missing.size == 1) "is not a file" else "are not files"} of this folder. Name each test by its path from the folder's top.",
        )
        val commands = runInterruptible(Dispatchers.IO) { toolchains.tests(ProjectFiles(root, files), files) }
        if (commands.isEmpty()) return blocked(
            "No test runner of this project runs ${files.joinToString { "`$it`" }}: no build file above it says how its tests run (Gradle, Maven, package.json with Vitest or Jest, pytest, go, cargo, Swift, Deno), or it is not a test. Put the test beside the project's own tests.",
        )

        val id = UUID.randomUUID().toString()
        val artifacts = runs.resolve(id)
        val console = artifacts.resolve(LOG)
        // createFile fails if the file already exists. The run's random id keeps the folder new.
        runInterruptible(Dispatchers.IO) { Files.createDirectories(artifacts); Files.createFile(console) }
        live.started(id, RunEvidence.LOCAL, null)

        // One deadline covers every command in the run, so the limit bounds the whole run rather
        // than each command.
        val deadline = System.currentTimeMillis() + limit.inWholeMilliseconds
        val passes = ArrayList<Done>()
        for ((i, asked) in commands.withIndex()) {
            val framework = frameworks.of(asked)
            // Each command gets its own numbered report folder, so the reports of different
            // frameworks never mix.
            val report = artifacts.resolve("$REPORTS/$i")
            runInterruptible(Dispatchers.IO) { Files.createDirectories(report) }
            // A framework may rewrite the command so that it writes its report into that folder.
            // Without a framework, the command runs as asked.
            val command = framework?.prepare(asked, report) ?: asked
            val at = System.currentTimeMillis()
            // Once the deadline has passed, the next command gets zero time, and withTimeout then
            // ends it as Late straight away.
            val left = (deadline - at).coerceAtLeast(0).milliseconds
            val (ended, output) = one(root, command, label, console, live, left)
            val read = runInterruptible(Dispatchers.IO) { framework?.read(TestRun(command, root, report, at, output)) }
            passes += Done(command, framework, ended, read)
            // A command that did not pass stops the run. Later commands are not started, so the
            // verdict is judged on the last command that ran.
            if (ended != Ended.Passed) break
        }

        val evidence = verdict(passes, files, label, key, id, started, console)
        // NonCancellable makes sure the evidence is recorded even when the caller's coroutine is
        // being cancelled.
        withContext(NonCancellable) { history.save(evidence) }
        return evidence
    }

    internal fun verdict(
        done: List<Done>,
        files: List<String>,
        label: String,
        key: String,
        id: String,
        startedAt: Long,
        console: Path,
    ): RunEvidence {
        // Results from every command are merged into one. The merge is null when no framework read
        // any results.
        val results = done.mapNotNull { it.results }.reduceOrNull(TestResults::plus)
        val read = results?.let { all ->
            all.copy(cases = all.cases.map { c -> c.copy(file = c.file?.let { placed(it, files) }) })
        }
        val failed = read?.cases.orEmpty().filter { it.status == CaseStatus.FAILED }
        val last = done.last()
        val (status, error) = when (val how = last.ended) {
            is Ended.Late -> CheckStatus.BLOCKED to
                "The tests did not finish in ${limit.inWholeMinutes} minutes and were stopped. The console has how far they got."
            is Ended.Refused -> CheckStatus.BLOCKED to how.reason
            is Ended.Passed -> when {
                // These checks need results that were read. Without a framework reading them, exit
                // 0 alone counts as passed.
                read != null && read.cases.isEmpty() -> CheckStatus.BLOCKED to
                    "No test ran: the files named hold no test the framework found. Check the test's name and where it is."
                read != null && read.cases.none { it.status == CaseStatus.PASSED } -> CheckStatus.BLOCKED to
                    "Every test in these files was skipped (${read.cases.size}), so nothing was checked. The console says why: a disabled test, or something the tests need that is not running (a database, Docker). Make it run, or skip this line and say why."
                else -> CheckStatus.PASSED to null
            }
            is Ended.Failed -> when {
                failed.isNotEmpty() -> CheckStatus.FAILED to null
                // No case was read from a framework that always reports them: the build failed before any test ran.
                last.results?.cases.isNullOrEmpty() && last.framework?.always == true -> CheckStatus.BLOCKED to
                    "The tests did not run: the build failed before them (often a compile error in the test or the code). The console says why: fix it and run again."
                // Cases were read and none failed, so the non-zero exit comes from something other
                // than a test.
                !last.results?.cases.isNullOrEmpty() -> CheckStatus.BLOCKED to
                    "Every test that ran passed, and the command still failed (exit ${how.exit}). The console says why."
                else -> CheckStatus.FAILED to null
            }
        }
        val failures = when {
            // Empty parts are skipped: suite "Calc" with name "" gives "Calc: failed".
            failed.isNotEmpty() -> failed.map { tc ->
                val head = listOf(tc.suite, tc.name).filter(String::isNotEmpty).joinToString(" > ")
                "$head: ${tc.message ?: "failed"}"
            }
            // A failing run with no named cases: the console has the words.
            status == CheckStatus.FAILED -> listOf(
                "The tests failed (exit ${(last.ended as? Ended.Failed)?.exit}). The console says which and why.",
            )
            else -> emptyList()
        }
        // A late or refused run has no exit code.
        val exit = when (val how = last.ended) {
            is Ended.Failed -> how.exit
            Ended.Passed -> 0
            else -> null
        }
        return RunEvidence(
            status, null, label, exit, failures,
            read?.files?.firstOrNull(),
            console.toString(),
            error, id, key,
            startedAt = startedAt,
            endedAt = System.currentTimeMillis(),
            engine = engine,
            command = done.joinToString(" && ") { it.command.line },
            framework = done.mapNotNull { it.framework?.label }.distinct().joinToString(", ").takeIf(String::isNotEmpty),
            tally = read?.tally,
            cases = read?.cases.orEmpty(),
        )
    }

    /** Which of the named files a reported file is: the named one it is the tail of, otherwise the reported one itself. */
    private fun placed(file: String, tests: List<String>): String {
        // A reported path that holds a '/' is kept as it is. A bare name takes the first named
        // file with that last segment, so "FooTest.kt" with ["src/test/FooTest.kt"] gives
        // "src/test/FooTest.kt".
        if ('/' in file) return file
        return tests.firstOrNull { it.substringAfterLast('/') == file } ?: file
    }

    internal class Done(val command: TestCommand, val framework: TestFramework?, val ended: Ended, val results: TestResults?)

    /** Runs one test command within [time], copying its output to the [console] file and to [live]. */
    private suspend fun one(
        root: Path,
        command: TestCommand,
        label: String,
        console: Path,
        live: RunLive,
        time: Duration,
    ): Pair<Ended, String> = coroutineScope {
        val output = StringBuilder()
        /**
         * Stderr is merged into stdout so a single reader drains both. Otherwise an unread stderr
         * pipe could fill and stall the process.
         */
        val process = ProcessBuilder(SHELL, "-c", command.line)
            .directory(command.workingDir?.let(Path::toFile) ?: root.toFile())
            .redirectErrorStream(true)
            .start()
        // The copier has a job of its own, not this scope's child: a process that left the tree (a
        // child put in the background) may hold the output open, and the run must not wait on it.
        val copier = Job()
        try {
            val copied = launch(Dispatchers.IO + copier) {
                process.inputStream.bufferedReader().use { stream ->
                    val buffer = CharArray(8192)
                    while (true) {
                        val n = runInterruptible { stream.read(buffer) }
                        if (n < 0) break
                        val text = String(buffer, 0, n)
                        output.append(text)
                        // A failed write to the console file is ignored, so the output is
                        // still collected and still sent to live.
                        runCatching { Files.writeString(console, text, StandardOpenOption.APPEND) }
                        live.output(text)
                    }
                }
            }
            try {
                // The process is waited for first and the copier joined after, so the output is
                // complete before the exit value and output are returned. A copier still held open
                // STOPPING after the process ended is cancelled.
                withTimeout(time) { runInterruptible(Dispatchers.IO) { process.waitFor() } }
                withTimeoutOrNull(STOPPING) { copied.join() } ?: copier.cancel()
                val exit = process.exitValue()
                (if (exit == 0) Ended.Passed else Ended.Failed(exit)) to output.toString()
            } catch (_: TimeoutCancellationException) {
                // Killing the process and what it started closes its output, which lets the copier
                // reach end of stream. Joining it keeps what was printed before the stop.
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
                withTimeoutOrNull(STOPPING) { copied.join() } ?: copier.cancel()
                Ended.Late to output.toString()
            }
        } catch (cancelled: CancellationException) {
            // Cancelled from outside: stop the process and what it started too, waiting for it at most STOPPING.
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly().waitFor(STOPPING.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            copier.cancel()
            throw cancelled
        }
    }

    /** Waits for the runner's record of the run [id]. */
    internal suspend fun ended(id: String): RunResponse =
        runner.runs.first { runs -> runs.any { it.terminal && it.id == id } }.first { it.id == id }

    /** A real file inside the project folder, symlinks resolved. */
    private fun inside(root: Path, path: String): Boolean = try {
        val boxed = root.toRealPath()
        // Both sides are real paths with symlinks resolved, so "..", or a link that leads out of
        // the folder, fails startsWith. A file that does not exist throws IOException and counts
        // as not inside.
        val where = root.resolve(path).toRealPath()
        where.startsWith(boxed) && Files.isRegularFile(where)
    } catch (e: IOException) {
        false
    } catch (e: InvalidPathException) {
        false
    }

    /** How one test command ended. */
    internal sealed interface Ended {
        data object Passed : Ended
        data class Failed(val exit: Int?) : Ended

        /** Ran past the deadline and was stopped. */
        data object Late : Ended

        /** Not run, for the given reason. */
        data class Refused(val reason: String) : Ended
    }

    private companion object {
        /** The shell that runs the line of a test command. */
        const val SHELL = "/bin/sh"

        /**
         * How long to wait for a killed process after an outside cancel, and for the rest of
         * the output once the process has ended.
         */
        val STOPPING = 10.seconds

        /** The console file of a run. */
        const val LOG = "runner.log"
        const val REPORTS = "reports"
    }
}
