/*
 * Drives the `changes` command over a temporary Git repository and reads its one-line JSON answer.
 * It checks which span of commits is reviewed, the files and kinds of change in that span, and
 * each refusal for a range that cannot be read.
 */
package com.altatix.findbugs

import com.altatix.client.Json
import com.altatix.git.GitChange
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class ReviewChangesTest {
    private val bugs = bugs()
    private val root = folder("a.txt" to "one\n")

    /**
     * Runs git in the folder with a name and email set on the command line, so commits work
     * without any user setup. It drains the output before waiting, and fails the test, named by
     * its arguments, on a nonzero exit.
     */
    private fun git(vararg args: String) {
        val process = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t", "-C", root.toString()) + args).redirectErrorStream(true).start()
        process.inputStream.readAllBytes()
        assertEquals(0, process.waitFor(), args.joinToString(" "))
    }

    /**
     * Returns the span as the base and head names joined by "..", for example "HEAD~1..HEAD",
     * paired with each file's path and kind of change.
     */
    private fun changes(vararg range: String): Pair<String, List<Pair<String, GitChange.Kind>>> {
        val read = Json.mapper.readTree(bugs.say(root, "changes", ".", *range).single())
        val files = read.path("files").values().map { it.path("path").asString() to GitChange.Kind.valueOf(it.path("kind").asString()) }
        return "${read.path("base").path("name").asString()}..${read.path("head").path("name").asString()}" to files
    }

    /**
     * The message the command failed with, or null when it answered.
     */
    private fun refused(folder: Path, vararg range: String): String? =
        runCatching { bugs.say(folder, "changes", ".", *range) }.exceptionOrNull()?.message

    @Test
    fun `the span under review and its files`() {
        git("init", "-q")
        git("add", ".")
        git("commit", "-qm", "first")
        // A repository with a single commit has no span to review unless a range is given.
        assertEquals("No review range found. Provide base and head commits.", refused(root))
        Files.writeString(root.resolve("b.txt"), "two\n")
        git("add", ".")
        git("commit", "-qm", "second")
        assertEquals("HEAD~1..HEAD" to listOf("b.txt" to GitChange.Kind.ADDED), changes("HEAD~1", "HEAD"))
        // Without a range, a clean tree with two commits is reviewed as its last commit.
        assertEquals("HEAD~1..HEAD" to listOf("b.txt" to GitChange.Kind.ADDED), changes())
        Files.writeString(root.resolve("a.txt"), "one more\n")
        // An uncommitted edit moves the span to the worktree, and only the edited file shows.
        assertEquals("HEAD..worktree" to listOf("a.txt" to GitChange.Kind.MODIFIED), changes())
    }

    @Test
    fun `a span that cannot be read is refused`() {
        assertEquals("No Git repository found at $root.", refused(root))
        git("init", "-q")
        git("add", ".")
        git("commit", "-qm", "first")
        assertEquals("Provide both base and head, or omit both.", refused(root, "HEAD"))
        assertEquals("The base must be a commit.", refused(root, "worktree", "HEAD"))
        assertEquals("Unknown base revision: nope.", refused(root, "nope", "HEAD"))
        assertEquals("Unknown head revision: nope.", refused(root, "HEAD", "nope"))
    }
}
