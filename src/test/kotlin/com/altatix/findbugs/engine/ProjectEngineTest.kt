/*
 * Checks how ProjectEngine turns a test command into a run's verdict. How the command ended (late,
 * refused, passed, or failed with an exit code) is weighed against the cases its framework read.
 * With a real Maven wrapper script, it also checks that a run ends at its limit, or once the
 * script exits, even while a child process still holds the output open.
 */
package com.altatix.findbugs.engine

import com.altatix.findbugs.engine.ProjectEngine.Ended
import com.altatix.findbugs.folder
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.RunHistory
import com.altatix.findbugs.step.FlowStep
import com.altatix.runner.Runner
import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestFramework
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import com.altatix.unittests.report.TestTally
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ProjectEngineTest {
    private val data = Files.createTempDirectory("find-bugs-data")
    /**
     * This 7-minute limit is the one a late command's error names.
     */
    private val engine = ProjectEngine(Runner(data), RunHistory(data), data, limit = 7.minutes)

    /** A framework that leaves a report whenever its tests ran. */
    private val reporting = object : TestFramework {
        override val label = "JUnit"
        override val always = true
        override fun prepare(command: TestCommand, reportDir: Path) = command
        override fun read(run: TestRun): TestResults? = null
    }

    /**
     * Every case belongs to CalcTest, so a failure reads as "CalcTest > name: message".
     */
    private fun case(name: String, status: CaseStatus, message: String? = null) = TestCase("CalcTest", name, status = status, message = message)

    /** The verdict of one command that [ended] so, with the [cases] its framework read. */
    private fun judge(ended: Ended, cases: List<TestCase>?, framework: TestFramework? = reporting): RunEvidence {
        // Null cases give no read results at all. An empty list is a report that holds no case,
        // and the tests below tell the two apart.
        val read = cases?.let { TestResults(it, listOf("TEST-CalcTest.xml")) }
        val done = ProjectEngine.Done(TestCommand("mvn test"), framework, ended, read)
        return engine.verdict(listOf(done), listOf("CalcTest.java"), "CalcTest.java", "/p", "r1", 0, data.resolve("runner.log"))
    }

    @Test
    fun `a late or refused command blocks the run`() {
        // A command that outran its limit is blocked with no exit code, and its error names the
        // limit; a refusal's reason becomes the error as it stands.
        val late = judge(Ended.Late, null)
        assertEquals(CheckStatus.BLOCKED, late.status)
        assertContains(late.error!!, "did not finish in 7 minutes")
        assertEquals(null, late.exitCode)
        val refused = judge(Ended.Refused("No JDK here."), null)
        assertEquals(CheckStatus.BLOCKED to "No JDK here.", refused.status to refused.error)
    }

    @Test
    fun `a passing command passes only when a test passed`() {
        // Exit 0 with no case run, or with every case skipped, is blocked rather than passed. One
        // passed case beside a skipped one is enough to pass.
        val none = judge(Ended.Passed, emptyList())
        assertEquals(CheckStatus.BLOCKED, none.status)
        assertContains(none.error!!, "No test ran")
        val skipped = judge(Ended.Passed, listOf(case("a", CaseStatus.SKIPPED), case("b", CaseStatus.SKIPPED)))
        assertEquals(CheckStatus.BLOCKED, skipped.status)
        assertContains(skipped.error!!, "Every test in these files was skipped (2)")
        val passed = judge(Ended.Passed, listOf(case("a", CaseStatus.PASSED), case("b", CaseStatus.SKIPPED)))
        assertEquals(CheckStatus.PASSED to TestTally(1, 0, 1), passed.status to passed.tally)
        // Without a framework, exit 0 alone is a pass.
        assertEquals(CheckStatus.PASSED, judge(Ended.Passed, null, framework = null).status)
    }

    @Test
    fun `a failing command fails on its failed cases, and is blocked when no test failed`() {
        // One failed case beside a passed one fails the run. The failure is named by class and
        // case, and the exit code is kept.
        val failed = judge(Ended.Failed(1), listOf(case("adds", CaseStatus.PASSED), case("subtracts", CaseStatus.FAILED, "expected: <1> but was: <5>")))
        assertEquals(CheckStatus.FAILED, failed.status)
        assertEquals(listOf("CalcTest > subtracts: expected: <1> but was: <5>"), failed.failures)
        assertEquals(1, failed.exitCode)
        // A failing exit with no cases, or with only passed cases, is blocked, since no failed
        // test explains it. Without a framework, the exit alone counts as a failure.
        val build = judge(Ended.Failed(1), emptyList())
        assertEquals(CheckStatus.BLOCKED, build.status)
        assertContains(build.error!!, "the build failed before them")
        val passedYetFailed = judge(Ended.Failed(3), listOf(case("adds", CaseStatus.PASSED)))
        assertEquals(CheckStatus.BLOCKED, passedYetFailed.status)
        assertContains(passedYetFailed.error!!, "Every test that ran passed, and the command still failed (exit 3)")
        val unread = judge(Ended.Failed(2), null, framework = null)
        assertEquals(CheckStatus.FAILED, unread.status)
        assertContains(unread.failures.single(), "The tests failed (exit 2)")
    }

    @Test
    fun `a command whose child holds its output open ends at its limit, or once it exits`() = runBlocking {
        // A 3-second limit keeps the late run short.
        val quick = ProjectEngine(Runner(data), RunHistory(data), data, limit = 3.seconds)
        // Ignores everything it is told and says nobody is watching.
        val unwatched = object : RunLive {
            override suspend fun started(id: String, platform: String, device: String?) {}
            override suspend fun output(text: String) {}
            override suspend fun screen(picture: String, frame: Int) {}
            override suspend fun steps(steps: List<FlowStep>) {}
            override suspend fun picture(path: String) {}
            override fun watched() = false
        }
        val test = "src/test/java/calc/AddTest.java"
        /** Runs a Maven wrapper that echoes, then goes on as [script] says, its child `sleep` left holding the output. */
        fun ran(script: String) = async {
            val root = folder("pom.xml" to "<project/>", test to "class AddTest {}", "mvnw" to "#!/bin/sh\necho testing\n$script\n")
            root.resolve("mvnw").toFile().setExecutable(true)
            // The 25-second timeout is below the scripts' 40-second sleeps, so a pass shows that
            // neither run waited for its child to end.
            withTimeout(25_000) { quick.run(root, TestRef.Project(listOf(test)), null, unwatched) }
        }
        // The first script sleeps past the limit while a detached child holds the output. The
        // second exits 3 after 0.3 seconds, while its background child keeps the output open.
        val late = ran("(sleep 40 &)\nsleep 40")
        val exited = ran("sleep 40 &\nsleep 0.3\nexit 3")
        // The late run is blocked without an exit code, yet its log keeps what was echoed. The
        // exited run reports exit code 3.
        assertEquals(CheckStatus.BLOCKED to null, late.await().status to late.await().exitCode)
        assertContains(Files.readString(Path.of(late.await().log!!)), "testing")
        assertEquals(3, exited.await().exitCode)
    }
}
