/*
 * Tests the issue book and the requirement book through the `say` commands `issue`, `issues`,
 * `dismiss`, `fixed`, `requirement` and `requirements`, reading the JSON back into `BugIssue` and
 * `Requirement` with Jackson. All tests share one service and one folder, and the folder's
 * Calc.java has both `add` and `sub` returning `a - b`. Every report cites run-1 unless a case
 * overrides it. `report` lays each case's fields over a fixed base report, so a refusal case
 * changes just one field. Event tests start collecting before the command that emits the event.
 */
package com.altatix.findbugs.issue

import com.altatix.client.Json
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.bugs
import com.altatix.findbugs.folder
import com.altatix.findbugs.requirement.Requirement
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.ran
import com.altatix.findbugs.say
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import tools.jackson.core.type.TypeReference

class IssuesTest {
    private val bugs = bugs()
    /**
     * Both lines contain `return a - b;`. A fix that searches for that text therefore matches
     * twice, while the whole `add` line matches once.
     */
    private val root = folder(
        "src/Calc.java" to "int add(int a, int b) { return a - b; }\nint sub(int a, int b) { return a - b; }\n",
        "SPEC.md" to "Adding two numbers gives their sum.",
    )
    /**
     * A run of this folder, used as the `run` of every report.
     */
    private val run = bugs.ran(root, "run-1")

    /**
     * The map on the right of `+` wins, so for example `"actual" to ""` replaces the default "-1".
     */
    private fun report(fields: Map<String, Any?>) = Json.write(mapOf("title" to "add subtracts", "expected" to "5", "actual" to "-1", "run" to run) + fields)

    /**
     * The report is sent as input through the `-` argument, and the single reply line is the filed
     * issue.
     */
    private fun file(vararg fields: Pair<String, Any?>): BugIssue =
        Json.mapper.readValue(bugs.say(root, "issue", ".", "-", input = report(fields.toMap())).single(), BugIssue::class.java)

    private fun issues(vararg args: String): List<BugIssue> =
        Json.mapper.readValue(bugs.say(root, "issues", ".", *args).single(), object : TypeReference<List<BugIssue>>() {})

    private fun requirement(vararg args: String, text: String = ""): Requirement =
        Json.mapper.readValue(bugs.say(root, "requirement", ".", *args, input = text).single(), Requirement::class.java)

    /**
     * By default, one edit replaces the whole `add` line, which occurs once in the file, with "a +
     * b".
     */
    private fun edit(file: String = "src/Calc.java", find: String = "int add(int a, int b) { return a - b; }", replace: String = "a + b") =
        mapOf("summary" to "add", "edits" to listOf(mapOf("file" to file, "find" to find, "replace" to replace)))

    @Test
    fun `an issue is kept, told, and updated when filed again`() = runBlocking {
        // `UNDISPATCHED` starts collecting at once, so the ISSUE event emitted while filing is
        // awaited from a collector that already exists.
        val told = async(start = CoroutineStart.UNDISPATCHED) { bugs.events.first { it.type == CheckEvent.ISSUE } }
        val first = file("file" to "./src/Calc.java", "line" to 1)
        assertEquals(first.id, told.await().issue?.id)
        // The cited path is kept without its leading `./`, and the issue carries the flow
        // src/test/java/calc/AddTest.java.
        assertEquals(listOf(CodeEvidence("src/Calc.java", 1)) to "src/test/java/calc/AddTest.java", first.code to first.flow)
        // A second report that differs only in `actual` updates the existing issue: there is still
        // one issue, it has the new actual, and its id is the same.
        val again = file("actual" to "it gives -1")
        assertEquals(listOf(first.id to "it gives -1"), issues().map { it.id to it.actual })
        assertEquals(again.id, first.id)
    }

    @Test
    fun `issues are listed newest first, read, dismissed and fixed`() = runBlocking {
        val old = file("title" to "sub is fine")
        // Waits 5 ms so the two issues get different times and their newest-first order is
        // determined.
        Thread.sleep(5)
        val fixable = file("fix" to edit())
        assertEquals(listOf(fixable.id, old.id), issues().map { it.id })
        // Giving an id to `issues` reads that single issue.
        assertEquals(old.title, Json.mapper.readValue(bugs.say(root, "issues", ".", old.id).single(), BugIssue::class.java).title)
        val told = async(start = CoroutineStart.UNDISPATCHED) { bugs.events.first { it.type == CheckEvent.DISMISSED } }
        assertEquals(listOf("Dismissed."), bugs.say(root, "dismiss", ".", old.id))
        assertEquals(old.id, told.await().id)
        assertEquals(listOf(fixable.id), issues().map { it.id })
        // `fixed` with the issue id and "1" records fix edit 1 as applied.
        val fixed = Json.mapper.readValue(bugs.say(root, "fixed", ".", fixable.id, "1").single(), BugIssue::class.java)
        assertEquals(listOf("1"), fixed.fix?.applied)
        // An issue that is already dismissed cannot be dismissed again: status 404.
        assertEquals(404, runCatching { bugs.say(root, "dismiss", ".", old.id) }.exceptionOrNull().let { (it as FindBugsException).status })
    }

    @Test
    fun `requirements are given as text or as a file, and an issue cites one by its words`() {
        // A requirement given as text: the title comes first, and the `-` argument takes the text
        // from input.
        val text = requirement("Adding", "-", text = "Adding   gives a sum.")
        val spec = requirement("--file", "SPEC.md")
        // Filing a different text under the same title returns the same id.
        assertEquals(text.id, requirement("Adding", "-", text = "Adding gives the sum.").id)
        val listed = Json.mapper.readValue(bugs.say(root, "requirements", ".").single(), object : TypeReference<List<Requirement>>() {})
        // A requirement read from a file is titled by its path.
        assertEquals(setOf(text.id to "Adding", spec.id to "SPEC.md"), listed.map { it.id to it.title }.toSet())
        // The quote breaks its words differently from SPEC.md (two spaces, a newline) and still
        // matches, so the quote is compared with its whitespace loosened.
        val cited = file("requirement" to mapOf("id" to spec.id, "quote" to "two  numbers\ngives"))
        assertEquals("SPEC.md", cited.requirement?.title)
    }

    @Test
    fun `the books refuse what they cannot keep`() {
        // A run whose status is BLOCKED, and a run made for a different folder. Both are cited
        // below and refused.
        val blocked = bugs.ran(root, "run-2", CheckStatus.BLOCKED)
        val elsewhere = bugs.ran(folder(), "run-3")
        val spec = requirement("--file", "SPEC.md").id
        // Each case overrides one field of the base report and names a part of the refusal message
        // it should produce.
        val refusals = listOf(
            mapOf("title" to " ") to "needs a title",
            mapOf("actual" to "") to "needs `expected` and `actual`",
            mapOf("severity" to "urgent") to "severity is one of high, medium, low.",
            mapOf("run" to "") to "needs `run`",
            mapOf("run" to "nope") to "No run has the id nope.",
            mapOf("run" to blocked) to "Run run-2 could not run",
            mapOf("run" to elsewhere) to "made for another folder",
            mapOf("file" to "../Calc.java") to "Not a file of this folder: `../Calc.java`",
            mapOf("fix" to mapOf("summary" to "none")) to "A `fix` needs `edits`",
            mapOf("fix" to edit(file = "../Calc.java")) to "`../Calc.java` is not a file of this folder",
            mapOf("fix" to edit(find = "")) to "Fix edit 1 needs `find`",
            mapOf("fix" to edit(find = "a + b")) to "Fix edit 1 changes nothing",
            mapOf("fix" to edit(find = "return a * b;")) to "`find` is not in `src/Calc.java`",
            mapOf("fix" to edit(find = "return a - b;")) to "`find` is in `src/Calc.java` 2 times",
            mapOf("requirement" to mapOf("id" to " ")) to "A `requirement` needs its `id`",
            mapOf("requirement" to mapOf("id" to "abc")) to "No requirement of this folder has the id abc",
            mapOf("requirement" to mapOf("id" to spec, "quote" to "gives their product")) to "The quote is not in the requirement",
        )
        for ((fields, message) in refusals) {
            val refused = runCatching { bugs.say(root, "issue", ".", "-", input = report(fields)) }.exceptionOrNull() as FindBugsException
            assertContains(refused.message, message)
            // Every refusal in the list is status 400.
            assertEquals(400, refused.status)
        }
        // None of the refused reports left an issue behind.
        assertEquals(emptyList(), issues())
        val blank = runCatching { requirement("Adding", "-", text = " ") }.exceptionOrNull() as FindBugsException
        assertEquals("A requirement needs a title and its text.", blank.message)
        val outside = runCatching { requirement("--file", "../SPEC.md") }.exceptionOrNull() as FindBugsException
        assertContains(outside.message, "`../SPEC.md` is not a file of this folder.")
    }
}
