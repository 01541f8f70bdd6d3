package com.altatix.findbugs.issue

import com.altatix.client.Json
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.folderKey
import com.altatix.findbugs.requirement.RequirementRef
import com.altatix.findbugs.requirement.Requirements
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.path.extension

/**
 * The agent's book of bugs found in a folder, one JSON file per bug.
 *
 * [add] confirms every cited place against the disk, and refuses a bug
 * that cites no run, or cites one that was blocked. A cited requirement is
 * checked against [Requirements] before it is kept. A bug takes the flow of
 * its run unless the report names one.
 */
class IssueBook(
    private val data: Path,
    private val history: RunHistory,
    private val requirements: Requirements = Requirements(data),
) {
    /**
     * Add one [report] of the folder at [root].
     *
     * @throws FindBugsException 400 if the report cites no run, a blocked
     * one, a place the folder does not hold, or a requirement it does not
     * have.
     */
    suspend fun add(root: Path, report: IssueReport): BugIssue {
        val title = report.title.trim()
        if (title.isEmpty()) {
            refuse("An issue needs a title: what is wrong, in one line.")
        }
        if (report.expected.isBlank() || report.actual.isBlank()) {
            refuse("An issue needs `expected` and `actual`: what should have happened, and what did.")
        }
        val severity = report.severity.trim().lowercase()
        if (severity !in BugIssue.SEVERITIES) {
            refuse("severity is one of ${BugIssue.SEVERITIES.joinToString()}.")
        }

        if (report.run.isBlank()) {
            refuse("An issue needs `run`: the `id` of the run that shows it. Run the test first.")
        }
        val run =
            history.find(report.run.trim())
                ?: refuse("No run has the id ${report.run.trim()}. Use the `id` a run printed.")
        if (run.status == CheckStatus.BLOCKED) {
            refuse(
                "Run ${run.id} could not run, so it shows nothing. " +
                    "Fix what blocked it, run the test, and cite that run.",
            )
        }

        // A blank flow counts as none, and the run's flow is used instead.
        val flow = report.flow?.trim()?.ifEmpty { null } ?: run.flow
        // The requirement is checked here, outside the IO block, because requirement() suspends.
        val requirement = report.requirement?.let { requirement(root, it) }
        return runInterruptible(Dispatchers.IO) {
            val key = folderKey(root)
            // A bug may only cite a run made for the folder it is filed in.
            if (run.root != key) {
                refuse("Run ${run.id} was made for another folder.")
            }
            val code = places(root, report)
            val fix = report.fix?.let { checked(root, it) }
            val folder = Files.createDirectories(folder(key))
            // The same bug, re-told of the same flow, is updated in place:
            // filing the same failure again and again must not grow the book.
            val earlier = read(folder).firstOrNull { it.flow == flow && it.title.equals(title, true) }
            val issue =
                BugIssue(
                    id = earlier?.id ?: UUID.randomUUID().toString().take(8),
                    root = key,
                    title = title,
                    severity = severity,
                    expected = report.expected.trim(),
                    actual = report.actual.trim(),
                    steps = report.steps.map { it.trim() }.filter { it.isNotEmpty() },
                    run = requireNotNull(run.id),
                    flow = flow,
                    status = run.status,
                    failures = run.failures,
                    pictures = run.pictures,
                    log = run.log,
                    code = code,
                    createdAt = System.currentTimeMillis(),
                    fix = fix,
                    requirement = requirement,
                )
            write(folder, issue)
            issue
        }
    }

    /** The bug of this id, or `null`; an id of the wrong form gives `null` too. */
    suspend fun one(
        root: Path,
        id: String,
    ): BugIssue? =
        runInterruptible(Dispatchers.IO) {
            // An id must match ID before it is used to pick a file, so text such as "../x" never
            // reaches the path.
            if (!ID.matches(id)) {
                null
            } else {
                read(folder(folderKey(root))).firstOrNull { it.id == id }
            }
        }

    /**
     * Record that the fix of the bug [id] was applied, [applied] listing
     * what was applied.
     *
     * `null` if no such bug, or it names no fix.
     */
    suspend fun fixed(
        root: Path,
        id: String,
        applied: List<String>,
    ): BugIssue? =
        runInterruptible(Dispatchers.IO) {
            // As in one(), the id is checked before it names a file.
            if (!ID.matches(id)) return@runInterruptible null
            val folder = folder(folderKey(root))
            val issue = read(folder).firstOrNull { it.id == id } ?: return@runInterruptible null
            val fix = issue.fix ?: return@runInterruptible null
            // The given list replaces any earlier `applied` list; it is not merged.
            val fixed = issue.copy(fix = fix.copy(applied = applied))
            write(folder, fixed)
            fixed
        }

    /** Writes [issue] to a temporary file first and moves it into place. */
    private fun write(
        folder: Path,
        issue: BugIssue,
    ) {
        // The draft sits in the same folder so the atomic move stays on one file system. Its name
        // ends in `.tmp`, so read() skips a draft left behind by a failed write.
        val draft = Files.createTempFile(folder, issue.id, ".json.tmp")
        Files.writeString(draft, Json.write(issue))
        Files.move(
            draft,
            folder.resolve("${issue.id}.json"),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    /**
     * The [fix] checked against the disk: each edit names a file of the
     * folder, and its `find` text is in that file exactly once. Paths are
     * kept as paths from the folder's top.
     */
    private fun checked(
        root: Path,
        fix: BugFix,
    ): BugFix {
        if (fix.edits.isEmpty()) {
            refuse(
                "A `fix` needs `edits`: each a `file`, the text to `find` in it exactly as it is, " +
                    "and what to `replace` it with.",
            )
        }
        // If the folder cannot be resolved, for example because it does not exist, the path is
        // used as given.
        val real =
            try {
                root.toRealPath()
            } catch (e: IOException) {
                root
            }
        val edits =
            fix.edits.mapIndexed { index, edit ->
                val n = index + 1
                val file = edit.file.trim()
                val inside =
                    runCatching { real.resolve(file).normalize() }.getOrNull()
                // After normalize, a path such as `../x` no longer starts with the folder and is
                // refused, as is a path that does not parse.
                if (file.isEmpty() || inside == null || !inside.startsWith(real) ||
                    !Files.isRegularFile(inside)
                ) {
                    refuse("Fix edit $n: `$file` is not a file of this folder. Give it as a path from the folder's top.")
                }
                if (edit.find.isEmpty()) {
                    refuse("Fix edit $n needs `find`: the text to replace, exactly as it is in `$file`.")
                }
                if (edit.find == edit.replace) {
                    refuse("Fix edit $n changes nothing: `find` and `replace` are the same.")
                }
                val text =
                    try {
                        Files.readString(inside)
                    } catch (e: IOException) {
                        refuse("Fix edit $n: `$file` cannot be read as text.")
                    }
                // Windows overlap, so `find` "aa" in "aaa" counts 2 hits and is refused. A `find`
                // longer than the text gives no windows and 0 hits.
                val hits = text.windowed(edit.find.length, 1).count { it == edit.find }
                if (hits == 0) {
                    refuse(
                        "Fix edit $n: `find` is not in `$file`. " +
                            "Copy the text exactly as it is in the file, spaces and line breaks included.",
                    )
                }
                if (hits > 1) {
                    refuse("Fix edit $n: `find` is in `$file` $hits times. Add the lines around it until it names one place.")
                }
                // The path is joined with "/" whatever the platform's separator is.
                FixEdit(real.relativize(inside).joinToString("/"), edit.find, edit.replace)
            }
        return BugFix(fix.summary.trim(), edits)
    }

    /** The folder's bugs, newest first. */
    suspend fun list(root: Path): List<BugIssue> =
        runInterruptible(Dispatchers.IO) {
            read(folder(folderKey(root))).sortedByDescending { it.createdAt }
        }

    /** The ids of every run a bug of this book cites, in any folder. */
    suspend fun cited(): Set<String> =
        runInterruptible(Dispatchers.IO) {
            val folder = data.resolve(FOLDER)
            if (!Files.isDirectory(folder)) {
                emptySet()
            } else {
                // Each subfolder holds the bugs of one folder key, so this gathers runs across all
                // folders.
                Files.list(folder).use { paths ->
                    paths.filter { Files.isDirectory(it) }.toList()
                }.flatMap { read(it) }.map { it.run }.toSet()
            }
        }

    /** Forget the bug [id]; `true` if its file was removed. */
    suspend fun dismiss(
        root: Path,
        id: String,
    ): Boolean = runInterruptible(Dispatchers.IO) { ID.matches(id) && Files.deleteIfExists(folder(folderKey(root)).resolve("$id.json")) }

    /**
     * The [cited] requirement checked against [requirements]: its id must
     * name a requirement of the folder, and a quote must be in it. Kept with
     * the requirement's title beside it.
     */
    private suspend fun requirement(
        root: Path,
        cited: RequirementRef,
    ): RequirementRef {
        val id = cited.id.trim()
        if (id.isEmpty()) {
            refuse("A `requirement` needs its `id`, as `requirements` lists it.")
        }
        val known =
            requirements.one(root, id)
                ?: refuse("No requirement of this folder has the id $id. Run `requirements` for their ids.")
        // An empty quote counts as none. A quote is cut to 600 characters before it is checked, so
        // only the kept part must be in the requirement.
        val quote = cited.quote?.trim()?.ifEmpty { null }?.take(MAX_QUOTE)
        if (quote != null && runInterruptible(Dispatchers.IO) { requirements.says(root, known, quote) } == false) {
            refuse("The quote is not in the requirement \"${known.title}\". Copy the words exactly as it has them.")
        }
        return RequirementRef(known.id, quote, known.title)
    }

    private fun read(folder: Path): List<BugIssue> {
        if (!Files.isDirectory(folder)) return emptyList()
        return Files.list(folder).use { paths ->
            paths.filter { it.extension == "json" }.toList()
        }.mapNotNull { file ->
            // An unreadable file is skipped; the rest are still read.
            try {
                Json.mapper.readValue(Files.readString(file), BugIssue::class.java)
            } catch (e: IOException) {
                null
            } catch (e: JacksonException) {
                null
            }
        }
    }

    private fun folder(key: String): Path {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        // The folder is named by the first 8 bytes of the key's SHA-256, as 16 hex characters, so
        // any key gives a fixed-length name that is safe as a file name.
        val folder = digest.take(8).joinToString("") { "%02x".format(it) }
        return data.resolve(FOLDER).resolve(folder)
    }

    /**
     * The cited places checked against the disk, each given as a path from
     * the folder's top. A path that is no file of the folder is refused.
     */
    private fun places(
        root: Path,
        report: IssueReport,
    ): List<CodeEvidence> {
        // The report's single `file` and `line` are added as one more place.
        val named =
            report.code +
                listOfNotNull(report.file?.let { CodeEvidence(it, line = report.line) })
        val real =
            try {
                root.toRealPath()
            } catch (e: IOException) {
                root
            }
        val missing = mutableListOf<String>()
        val kept =
            named.mapNotNull { place ->
                val file = place.file.trim()
                // A place with a blank file is dropped rather than refused.
                if (file.isEmpty()) {
                    return@mapNotNull null
                }
                val inside =
                    runCatching { real.resolve(file).normalize() }.getOrNull()
                if (inside == null || !inside.startsWith(real) || !Files.isRegularFile(inside)) {
                    missing.add(file)
                    null
                } else {
                    CodeEvidence(
                        real.relativize(inside).joinToString("/"),
                        place.line?.takeIf { it > 0 },
                        place.note?.trim()?.ifEmpty { null },
                    )
                }
            }
        // Every missing file is named in one refusal, not just the first.
        if (missing.isNotEmpty()) {
            val files = if (missing.size == 1) "a file" else "files"
            val listed = missing.joinToString { "`$it`" }
            refuse(
                "Not $files of this folder: $listed. " +
                    "Give each as a path from the folder's top.",
            )
        }
        // Places with the same file and line are kept once, the first one, so a later note for the
        // same place is lost.
        return kept.distinctBy { it.file to it.line }
    }

    private fun refuse(message: String): Nothing = throw FindBugsException(400, message)

    private companion object {
        const val FOLDER = "issues"

        /** The form an issue id may have; checked before an id becomes a file name. */
        val ID = Regex("[a-f0-9-]{1,36}")

        /** The longest quote of a requirement that is kept. */
        const val MAX_QUOTE = 600
    }
}
