/*
 * Tests drive hunts through the service's `say` commands (plan, skip, hunt, hunts, ask, resume,
 * study) and read the JSON text they return. They also build `Hunt` values directly to check how a
 * line's state and the hunt's end are derived from its entries. In the agent tests, the agent is a
 * shell command: the brief arrives as `$0`, is written to brief.txt in the folder, and the exit
 * code decides how the hunt ended. Because agents run in the background, `ended` polls until the
 * hunt is over before anything is read.
 */
package com.altatix.findbugs.hunt

import com.altatix.findbugs.FindBugs
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.bugs
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckState
import com.altatix.findbugs.folder
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.say
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class HuntTest {
    private val plan = """{"checks": [{"id": "1", "change": "adds", "level": "UNIT", "why": "a unit shows it"},
        {"id": "2", "change": "shows", "level": "UI", "why": "only the screen shows it"}]}"""

    /** An agent that keeps the brief it was given in the folder and exits with [exit]. */
    private fun agent(exit: Int) = listOf("sh", "-c", "printf '%s' \"\$0\" > brief.txt; exit $exit")

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), for a current hunt of the folder that has
     * an end while `bugs.working` is empty. A hunt whose end is recorded while work is still
     * listed is not returned yet. If neither condition is met in time, the test fails with an
     * error.
     */
    private fun ended(bugs: FindBugs, root: Path): Hunt = runBlocking {
        repeat(100) {
            // `return@runBlocking` leaves the polling loop at once, with that hunt as the result.
            bugs.hunts!!.current(root)?.takeIf { it.end != null && bugs.working.isEmpty() }?.let { return@runBlocking it }
            Thread.sleep(100)
        }
        error("The hunt did not end.")
    }

    @Test
    fun `plan, skip and read a hunt`() {
        val bugs = bugs()
        val root = folder()
        // The `-` argument makes the plan arrive as input rather than as a file.
        bugs.say(root, "plan", ".", "-", input = plan)
        assertContains(bugs.say(root, "plan", ".").single(), "\"id\":\"2\"")
        // The words after the line id are joined with spaces into the skip reason, as the next
        // assertion shows.
        bugs.say(root, "skip", ".", "2", "no", "browser", "here")
        val hunt = bugs.say(root, "hunt", ".").single()
        assertContains(hunt, "\"state\":\"SKIPPED\",\"runs\":[],\"skipped\":\"no browser here\"")
        // Of the two planned lines, one is skipped, so one is left.
        assertContains(hunt, "\"left\":1")
        // Counts the `"id"` keys in the listing: planning and then skipping leave exactly one
        // hunt.
        assertEquals(1, bugs.say(root, "hunts", ".").single().split("\"id\"").size - 1)
        // A plan with no checks is refused.
        assertFailsWith<FindBugsException> { bugs.say(root, "plan", ".", "-", input = """{"checks": []}""") }
        val noWhy = assertFailsWith<FindBugsException> {
            bugs.say(root, "plan", ".", "-", input = """{"checks": [{"id": "3", "change": "x", "level": "UNIT"}]}""")
        }
        // The refusal names the line by its id and the field it lacks.
        assertContains(noWhy.message, "Line 3 needs `why`")
        // Skipping an id the plan does not have gives status 404.
        assertEquals(404, assertFailsWith<FindBugsException> { bugs.say(root, "skip", ".", "9", "why") }.status)
    }

    @Test
    fun `a hunt the person starts runs the agent in the folder and ends as it exits`() {
        val root = folder()
        val finished = bugs(agent(0))
        // The words of `ask` become the first line of the brief, and `--lens-off security` is told
        // to the agent as a turned-off lens.
        finished.say(root, "ask", ".", "Check", "the", "totals", "--lens-off", "security")
        assertEquals(HuntEntry.FINISHED, ended(finished, root).end?.how)
        val brief = Files.readString(root.resolve("brief.txt"))
        assertContains(brief, "Check the totals\n")
        assertContains(brief, "I turned off security")
        val failed = bugs(agent(3))
        failed.say(root, "ask", ".", "again")
        // An agent that exits with 3 ends the hunt INTERRUPTED rather than FINISHED.
        assertEquals(HuntEntry.INTERRUPTED, ended(failed, root).end?.how)
    }

    @Test
    fun `a resumed hunt is briefed with the lines still left`() {
        val bugs = bugs(agent(0))
        val root = folder()
        bugs.say(root, "plan", ".", "-", input = plan)
        bugs.say(root, "skip", ".", "1", "not here")
        bugs.say(root, "resume", ".")
        assertEquals(HuntEntry.FINISHED, ended(bugs, root).end?.how)
        assertContains(Files.readString(root.resolve("brief.txt")), "Line 2 has no run and no skip yet")
        // `study` starts another agent run, which writes brief.txt again, so the file read
        // afterwards holds the study brief.
        bugs.say(root, "study", ".")
        ended(bugs, root)
        assertContains(Files.readString(root.resolve("brief.txt")), "`find-bugs guide knowledge`")
    }

    @Test
    fun `a hunt a stopped service left open is closed at the next start`() = runBlocking {
        val bugs = bugs()
        val root = folder()
        // Starts a hunt and never ends it. A second service over the same data then calls
        // `reopen`, which closes the hunt as INTERRUPTED.
        bugs.hunts!!.start(root, "ask", "a-session")
        FindBugs(bugs.data, Path.of("target")).reopen()
        assertEquals(HuntEntry.INTERRUPTED, bugs.hunts!!.current(root)?.end?.how)
    }

    @Test
    fun `a line's state follows its newest run or skip`() {
        val check = Check("1", "adds", why = "shows")
        fun ran(status: CheckStatus, test: String = "a.test") = HuntEntry.Ran(status = status, test = test, check = "1")
        // Builds a hunt whose first entry plans the single check, followed by the given entries,
        // and returns the state of that one line.
        fun state(vararg entries: HuntEntry) = Hunt("h", listOf(HuntEntry.Planned(checks = listOf(check))) + entries).lines.single().state
        assertEquals(CheckState.PLANNED, state())
        // Failed then passed on the same test gives WORKS: the newest run decides.
        assertEquals(CheckState.WORKS, state(ran(CheckStatus.FAILED), ran(CheckStatus.PASSED)))
        // A pass of another test followed by a failure of a.test gives BROKEN.
        assertEquals(CheckState.BROKEN, state(ran(CheckStatus.PASSED, "other.test"), ran(CheckStatus.FAILED)))
        // A failure following a pass of the same test gives FLAKY.
        assertEquals(CheckState.FLAKY, state(ran(CheckStatus.PASSED), ran(CheckStatus.FAILED)))
        assertEquals(CheckState.BLOCKED, state(ran(CheckStatus.BLOCKED)))
        // A skip that comes after a run wins, and a run that comes after a skip wins, as the next
        // assertion shows.
        assertEquals(CheckState.SKIPPED, state(ran(CheckStatus.PASSED), HuntEntry.Skipped(check = "1", why = "no")))
        assertEquals(CheckState.WORKS, state(HuntEntry.Skipped(check = "1", why = "no"), ran(CheckStatus.PASSED)))
    }

    @Test
    fun `a hunt that goes on after its end is open again`() {
        val ended = Hunt("h", listOf(HuntEntry.Started(), HuntEntry.Ended(how = HuntEntry.INTERRUPTED)))
        assertEquals(HuntEntry.INTERRUPTED, ended.end?.how)
        // A `Continued` entry after `Ended` clears the end, so the hunt reads as open.
        assertEquals(null, ended.copy(entries = ended.entries + HuntEntry.Continued()).end)
    }
}
