/*
 * Tests the `test`, `result`, `stop`, `events` and `flows` commands on Maven projects, along with
 * how runs are kept in the history. Most tests use `wrapped`, a project whose `mvnw` shell script
 * echoes its arguments, may sleep, copies `report.xml` into the Surefire reports folder, and fails
 * exactly when that report holds a failure. A test can therefore change a run's outcome by
 * rewriting `report.xml` before it runs. `ran` writes run records straight into the history
 * without running anything, and `test` returns the result event of a `test` call. One test runs a
 * real Maven build with JUnit.
 */
package com.altatix.findbugs.run

import com.altatix.client.Json
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.FindBugs
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.bugs
import com.altatix.findbugs.call
import com.altatix.findbugs.folder
import com.altatix.findbugs.say
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * This is the test file each `wrapped` project holds. The wrapper's log shows it as
 * `-Dtest=AddTest`.
 */
private const val TEST = "src/test/java/calc/AddTest.java"

/** Surefire's report of `adds`, passed or failed with [failure]. */
private fun report(failure: String? = null) =
    """<testsuite name="calc.AddTest"><testcase classname="calc.AddTest" name="adds">${failure?.let { "<failure message=\"$it\"/>" } ?: ""}</testcase></testsuite>"""

/** A Maven project whose `mvnw` prints, waits [wait] s, and leaves `report.xml` as Surefire would. */
private fun wrapped(wait: Int = 0): Path = folder(
    "pom.xml" to "<project/>",
    TEST to "class AddTest {}",
    "report.xml" to report(),
    "mvnw" to "#!/bin/sh\necho \"testing $*\"\nsleep $wait\nmkdir -p target/surefire-reports\ncp report.xml target/surefire-reports/TEST-calc.AddTest.xml\n! grep -q '<failure' report.xml\n",
).also { it.resolve("mvnw").toFile().setExecutable(true) }

/** A run record of [root]'s test [flow] kept in the history, ended [at]. */
internal fun FindBugs.ran(root: Path, id: String, status: CheckStatus = CheckStatus.FAILED, flow: String = TEST, at: Long = System.currentTimeMillis()): String =
    runBlocking {
        // The run's folder is created as well as its record, because the pruning test watches for
        // run folders disappearing.
        Files.createDirectories(data.resolve(RunHistory.RUNS).resolve(id))
        // `startedAt` and `endedAt` are both `at`, so `at` alone orders these records by age.
        history.save(RunEvidence(status, null, flow, id = id, root = key(root), startedAt = at, endedAt = at))
        id
    }

/** The result of `test . <args>` in [root]. */
private fun FindBugs.test(root: Path, vararg args: String) = events(say(root, "test", ".", *args)).result()

private fun type(line: String) = Json.mapper.readTree(line).path("type").asString()

class ProjectRunsTest {
    // AddTest passes (2 + 3 is 5). SubTest asserts 1 against 3 + 2 with the message "3 - 2", so
    // the tally counts one pass, the one failure reads "calc.SubTest > subtracts: …", and the log
    // shows BUILD FAILURE.
    @Test
    fun `the project's own tests run through Maven, failures named, and what cannot run is blocked`() {
        val bugs = bugs()
        val junit = "org.junit.jupiter"
        val root = folder(
            "pom.xml" to """<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>calc</artifactId><version>1</version>
                <properties><maven.compiler.source>17</maven.compiler.source><maven.compiler.target>17</maven.compiler.target></properties>
                <dependencies><dependency><groupId>$junit</groupId><artifactId>junit-jupiter-engine</artifactId><version>5.10.1</version></dependency></dependencies>
                <build><plugins><plugin><artifactId>maven-surefire-plugin</artifactId><version>3.5.4</version></plugin></plugins></build></project>""",
            TEST to "package calc; class AddTest { @$junit.api.Test void adds() { $junit.api.Assertions.assertEquals(5, 2 + 3); } }",
            "src/test/java/calc/SubTest.java" to "package calc; class SubTest { @$junit.api.Test void subtracts() { $junit.api.Assertions.assertEquals(1, 3 + 2, \"3 - 2\"); } }",
        )
        val told = events(bugs.say(root, "test", ".", TEST, "src/test/java/calc/SubTest.java"))
        // A run tells its run event first and its output next, before anything else.
        assertEquals(listOf("run", "output"), told.take(2).map { it.path("type").asString() })
        val result = told.result()
        assertEquals("FAILED", result.path("status").asString())
        assertEquals(listOf("calc.SubTest > subtracts: 3 - 2 ==> expected: <1> but was: <5>"), result.path("failures").values().map { it.asString() })
        assertEquals(1, result.path("evidence").path("tally").path("passed").asInt())
        assertContains(Files.readString(Path.of(result.path("evidence").path("log").asString())), "BUILD FAILURE")
        // A path that leaves the folder is blocked rather than run. `pom.xml` is inside the folder
        // but no runner takes it as a test, so it is blocked for that reason.
        val outside = bugs.test(root, "../elsewhere/AddTest.java")
        assertEquals("BLOCKED", outside.path("status").asString())
        assertContains(outside.path("error").asString(), "is not a file of this folder")
        assertContains(bugs.test(root, "pom.xml").path("error").asString(), "No test runner of this project runs `pom.xml`")
    }

    @Test
    fun `a run lands on the plan lines it names or whose test it ran`() {
        val bugs = bugs()
        val root = wrapped()
        bugs.say(root, "plan", ".", "-", input = """{"checks": [{"id": "1", "change": "adds", "level": "unit", "why": "core", "test": "$TEST"}, {"id": "2", "change": "subtracts", "level": "unit", "why": "core"}]}""")
        val works = bugs.test(root, TEST).path("hunt")
        assertEquals(listOf("WORKS", "PLANNED"), works.path("lines").values().map { it.path("state").asString() })
        val ran = works.path("entries").values().single { it.path("type").asString() == "ran" }
        // The hunt's "ran" entry records the engine, the status, who ran it, and the plan line it
        // landed on, here "1".
        assertEquals(listOf("PROJECT", "PASSED", "agent", "1"), listOf("engine", "status", "by").map { ran.path(it).asString() } + ran.path("checks").path(0).asString())
        assertTrue(ran.path("testHash").asString().isNotEmpty() && ran.path("startedAt").asLong() > 0)
        Files.writeString(root.resolve("report.xml"), report("expected 1"))
        assertEquals("BROKEN", bugs.test(root, TEST, "--check", "2").path("hunt").path("lines").path(1).path("state").asString())
        val refused = assertFailsWith<FindBugsException> { bugs.say(root, "test", ".", TEST, "--check", "9") }
        assertEquals("The plan has no line 9. Its lines: 1, 2.", refused.message)
    }

    @Test
    fun `a run's result is read back from its own folder only`() {
        val bugs = bugs()
        val root = wrapped()
        Files.writeString(root.resolve("report.xml"), report("expected 1"))
        val id = bugs.test(root, TEST).path("run").asString()
        val kept = Json.mapper.readTree(bugs.say(root, "result", ".", id).single())
        assertEquals("calc.AddTest > adds: expected 1", kept.path("failures").path(0).asString())
        assertEquals("adds", kept.path("cases").path(0).path("name").asString())
        // The wrapper's echo shows the arguments the run passed: batch mode, the `test` goal, and
        // the class name taken from the test file's name.
        assertContains(Files.readString(Path.of(kept.path("log").asString())), "testing -B test -Dtest=AddTest")
        assertEquals(404, assertFailsWith<FindBugsException> { bugs.say(root, "result", ".", "nope") }.status)
        assertEquals(404, assertFailsWith<FindBugsException> { bugs.say(folder(), "result", ".", id) }.status)
    }

    @Test
    fun `a report an earlier run left in the same second is not read as this run's`() {
        val bugs = bugs()
        val root = folder("pom.xml" to "<project/>", TEST to "class AddTest {}", "mvnw" to "#!/bin/sh\necho 'COMPILATION ERROR'\nexit 1\n")
        root.resolve("mvnw").toFile().setExecutable(true)
        // Early in a second, so that the run begins in the second the report was left in. A file's
        // time may lag the clock by a few milliseconds, so not its very start.
        while (System.currentTimeMillis() % 1000 !in 20..300) Thread.sleep(5)
        // The stale report is written only after the wait, so its file time falls in the same
        // second the run starts.
        Files.writeString(Files.createDirectories(root.resolve("target/surefire-reports")).resolve("TEST-calc.AddTest.xml"), report("expected 1"))
        val result = bugs.test(root, TEST)
        assertEquals("BLOCKED", result.path("status").asString())
        assertContains(result.path("error").asString(), "the build failed before them")
    }

    @Test
    fun `stop ends a going run, and events follow the service`() = runBlocking {
        val bugs = bugs()
        val root = wrapped(wait = 60)
        val watched = Channel<String>(Channel.UNLIMITED)
        val watching = launch(Dispatchers.Default) { bugs.call(listOf("events"), root, "") { watched.send(it) } }
        // The test waits until the events stream is subscribed, or the run's first events could be
        // told before anyone listens.
        while (bugs.events.subscriptionCount.value == 0) delay(10)
        val told = Channel<String>(Channel.UNLIMITED)
        val running = launch(Dispatchers.Default) { bugs.call(listOf("test", ".", TEST), root, "") { told.send(it) } }
        // The first line told is the run event, which carries the id that `stop` needs.
        val id = Json.mapper.readTree(told.receive()).path("run").asString()
        assertEquals("output", type(told.receive()))
        val stopped = ArrayList<String>()
        // The wrapper's own `sleep` is stopped too, or the stop would wait for it.
        withTimeout(20_000) { bugs.call(listOf("stop", id), root, "") { stopped += it } }
        assertEquals(CheckEvent.STOPPED, type(stopped.single()))
        withTimeout(5_000) { running.join() }
        // Lines are drained without waiting, and the last line told is the STOPPED event.
        assertEquals(CheckEvent.STOPPED, type(generateSequence { told.tryReceive().getOrNull() }.last()))
        // A stopped run leaves no `started.json` in its folder.
        assertFalse(Files.exists(bugs.data.resolve("runs/$id/started.json")))
        val seen = ArrayList<String>()
        // The events stream follows the same run, from its run and output events through to
        // STOPPED, for at most 5 s.
        withTimeout(5_000) { while (CheckEvent.STOPPED !in seen) seen += type(watched.receive()) }
        assertEquals(listOf("run", "output"), seen.take(2))
        watching.cancel()
    }

    @Test
    fun `flows lists the folder's flows and specs with their last run`() {
        val bugs = bugs()
        val root = folder(".maestro/home.yaml" to "url: http://127.0.0.1:9/\n---\n- launchApp\n", ".playwright/home.pw.ts" to "// url: http://127.0.0.1:9/\n")
        bugs.ran(root, "run-1", CheckStatus.PASSED, flow = ".maestro/home.yaml")
        val flows = Json.mapper.readTree(bugs.say(root, "flows", ".").single()).values().associate { it.path("path").asString() to it.path("last") }
        assertEquals(setOf(".maestro/home.yaml", ".playwright/home.pw.ts"), flows.keys)
        assertEquals("run-1", flows.getValue(".maestro/home.yaml").path("id").asString())
        assertTrue(flows.getValue(".playwright/home.pw.ts").isNull)
    }

    @Test
    fun `a run keeps the newest runs a test and the cited ones, and a new start abandons unfinished runs`() = runBlocking {
        val bugs = bugs()
        val root = wrapped()
        for (n in 1..22) bugs.ran(root, "run-$n", at = 1000L + n)
        bugs.say(root, "issue", ".", "-", input = """{"title": "adds wrong", "expected": "5", "actual": "6", "run": "run-1"}""")
        bugs.say(root, "test", ".", "pom.xml")
        val runs = bugs.data.resolve(RunHistory.RUNS)
        // Pruning can finish after the command returns, so the test polls for up to 10 s.
        withTimeout(10_000) { while (Files.exists(runs.resolve("run-2"))) delay(20) }
        assertTrue(Files.exists(runs.resolve("run-1")) && Files.exists(runs.resolve("run-3")))
        Files.createDirectories(runs.resolve("gone"))
        // `begin` records a start with no end, which `unfinished` then lists. `reopen` abandons
        // it, leaving no unfinished runs.
        bugs.history.begin(RunStart("gone", bugs.key(root), TEST))
        assertEquals(listOf("gone"), bugs.history.unfinished().map { it.id })
        bugs.reopen()
        assertEquals(emptyList(), bugs.history.unfinished())
    }
}
