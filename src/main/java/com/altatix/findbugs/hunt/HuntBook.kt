package com.altatix.findbugs.hunt

import com.altatix.client.Json
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.folderKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.JacksonException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID

/**
 * Keeps each hunt as a JSONL file under [data] and answers `current` with a pointer file.
 *
 * Each hunt has its own file, so two hunts never interleave. Writes are handled one at a
 * time, even on different folders. A folder keeps at most [KEEP] records, newest first.
 *
 * @property data the server's data folder
 * @property clock the time stamped on entries
 */
class HuntBook(
    private val data: Path,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // One lock for every folder. kotlinx Mutex is not reentrant, so code holding it may call only
    // append, point and prune, never start or add, or it would wait on itself.
    private val writing = Mutex()

    /**
     * Start a hunt in [root] and make it the current one.
     *
     * @param root the component folder the hunt looks into
     * @param ask what the person wants, verbatim
     * @param session the transcript file id the hunt was called from
     * @return the hunt with its entries
     */
    suspend fun start(
        root: Path,
        ask: String?,
        session: String?,
    ): Hunt =
        writing.withLock {
            runInterruptible(Dispatchers.IO) {
                val key = folderKey(root)
                val folder = Files.createDirectories(folder(key))
                val id = UUID.randomUUID().toString()
                val entry =
                    HuntEntry.Started(
                        at = clock(),
                        root = key,
                        ask = ask?.trim()?.takeIf { it.isNotEmpty() },
                        session = session,
                    )
                // The record is written before `current` points at it, so the pointer never names
                // a missing file.
                Files.writeString(
                    folder.resolve("$id$RECORD"),
                    Json.write(entry) + "\n",
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND,
                )
                // Pointing comes before pruning because prune spares the id it is given, so the
                // new hunt always survives.
                point(folder, id)
                prune(folder, current = id)
                Hunt(id, listOf(entry))
            }
        }

    /**
     * Write [entry] onto the current hunt of [root], stamping the time.
     *
     * If there is no current hunt, one is started.
     *
     * @param root the component folder the hunt looks into
     * @param entry what to write; the `at` fields are stamped
     * @param hunt the hunt to write onto, null for the current one
     * @return the hunt the entry went into
     */
    suspend fun add(
        root: Path,
        entry: HuntEntry,
        hunt: String? = null,
    ): Hunt {
        // The id is settled before taking the lock because start takes the lock itself. A named
        // hunt that does not exist falls back to the current one, and with no current hunt a fresh
        // one is started.
        val id = hunt?.let { one(root, it)?.id } ?: currentId(root) ?: start(root, ask = null, session = null).id
        return writing.withLock { runInterruptible(Dispatchers.IO) { append(folder(folderKey(root)), id, entry) } }
    }

    /**
     * The hunt the transcript started, if it started one in [root]; the newest when there are several.
     *
     * @param root the component folder
     * @param session the transcript file id
     * @return the hunt whose first entry came from [session], null when there is none
     */
    suspend fun ofSession(
        root: Path,
        session: String,
    ): Hunt? =
        runInterruptible(Dispatchers.IO) {
            val folder = folder(folderKey(root))
            if (!Files.isDirectory(folder)) {
                return@runInterruptible null
            }
            records(folder)
                .mapNotNull { read(it, it.fileName.toString().removeSuffix(RECORD)) }
                .filter { it.started?.session == session }
                .maxByOrNull { it.started?.at ?: 0L }
        }

    /**
     * Continue a hunt and make it the current one again.
     *
     * Continuing appends a [HuntEntry.Continued] to the record and points `current` at it.
     *
     * @param root the component folder the hunt looked into
     * @param id the hunt to continue
     * @param ask what the person has told since, verbatim
     * @return the hunt, null when there is no such record
     */
    suspend fun resume(
        root: Path,
        id: String,
        ask: String?,
    ): Hunt? {
        one(root, id) ?: return null
        return writing.withLock {
            runInterruptible(Dispatchers.IO) {
                val folder = folder(folderKey(root))
                point(folder, id)
                // The 0 is replaced by clock() in append.
                append(folder, id, HuntEntry.Continued(at = 0L, ask = ask?.trim()?.takeIf { it.isNotEmpty() }))
            }
        }
    }

    /**
     * Close a hunt.
     *
     * @param root the component folder the hunt looked into
     * @param id the hunt to close
     * @param how how the hunt ended, such as `interrupted`
     * @param why why the hunt ended
     * @return the closed hunt, null when there is none or it is closed already
     */
    suspend fun end(
        root: Path,
        id: String,
        how: String,
        why: String? = null,
    ): Hunt? {
        return writing.withLock {
            // Read under the lock, so two ends of one hunt, or an end during closeOpen, close it once.
            val hunt = one(root, id) ?: return null
            // An already ended hunt returns null instead of gaining a second Ended line.
            if (hunt.end != null) {
                return null
            }
            runInterruptible(Dispatchers.IO) { append(folder(folderKey(root)), id, HuntEntry.Ended(at = 0L, how = how, left = hunt.left, why = why)) }
        }
    }

    /**
     * Close every hunt that a session started and nothing has closed yet.
     *
     * @param why why the hunts are closed
     * @return the hunts that were closed
     */
    suspend fun closeOpen(why: String): List<Hunt> =
        writing.withLock {
            runInterruptible(Dispatchers.IO) {
                // The whole sweep holds the lock. Only hunts with a session are closed, so hunts
                // started by add with no session stay open.
                val folders = data.resolve(HUNTS)
                if (!Files.isDirectory(folders)) {
                    return@runInterruptible emptyList()
                }
                // toList closes the directory listing before any append writes into those folders.
                Files.list(folders)
                    .use { roots -> roots.filter { Files.isDirectory(it) }.toList() }
                    .flatMap { folder ->
                        records(folder)
                            .mapNotNull { read(it, it.fileName.toString().removeSuffix(RECORD)) }
                            .filter { it.started?.session != null && it.end == null }
                            .map { append(folder, it.id, HuntEntry.Ended(at = 0L, how = HuntEntry.INTERRUPTED, left = it.left, why = why)) }
                    }
            }
        }

    private fun append(
        folder: Path,
        id: String,
        entry: HuntEntry,
    ): Hunt {
        val file = folder.resolve("$id$RECORD")
        // Every entry is stamped with the time it is written, whatever `at` the caller passed. The
        // file is then read back whole, so the returned hunt includes this entry.
        Files.writeString(file, Json.write(entry.stamped(clock())) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        return read(file, id) ?: Hunt(id)
    }

    /**
     * Write the whole plan onto the current hunt, or onto [hunt] when one is named.
     *
     * Its lines carry the ids a run names them by.
     *
     * @param root the component folder the hunt looks into
     * @param checks the planned lines
     * @param hunt the hunt the plan belongs to, null for the current one
     * @return the hunt with the plan on it
     * @throws FindBugsException 400 when the plan is empty, or a line has no id that runs can single out, repeats one, or says nothing
     */
    suspend fun plan(
        root: Path,
        checks: List<Check>,
        hunt: String? = null,
    ): Hunt {
        if (checks.isEmpty()) {
            throw FindBugsException(
                status = 400,
                message =
                    "A plan has at least one line: `{\"checks\": [{\"id\": \"1\", \"change\": \"…\", " +
                        "\"level\": \"UNIT\", \"why\": \"…\"}]}`.",
            )
        }
        // Fields are trimmed before the checks, so whitespace-only fields count as empty and a
        // blank test becomes null.
        val lines = checks.map { it.copy(id = it.id.trim(), change = it.change.trim(), why = it.why.trim(), test = it.test?.trim()?.takeIf { test -> test.isNotEmpty() }) }
        lines.firstOrNull { it.id.isEmpty() || !ID.matches(it.id) }?.let { line ->
            throw FindBugsException(
                status = 400,
                message =
                    "Every line has an `id`: letters, digits, `-` or `_`, as a run names it with " +
                        "`--check` (\"${line.id}\" is not one).",
            )
        }
        lines.firstOrNull { it.change.isEmpty() }?.let { line ->
            throw FindBugsException(
                status = 400,
                message = "Line ${line.id} needs `change`: what it does differently, in one sentence.",
            )
        }
        lines.firstOrNull { it.why.isEmpty() }?.let { line ->
            throw FindBugsException(
                status = 400,
                message = "Line ${line.id} needs `why`: why ${line.level} is the level that shows it.",
            )
        }
        // Duplicates are compared after trimming, so " 1" and "1" collide.
        lines.groupBy { it.id }.entries.firstOrNull { it.value.size > 1 }?.let { double ->
            throw FindBugsException(status = 400, message = "Two lines have the id ${double.key}: each needs its own.")
        }
        return add(root, HuntEntry.Planned(at = 0L, checks = lines), hunt)
    }

    /**
     * Mark a line of the plan as not checked, with the reason.
     *
     * @param root the component folder the hunt looks into
     * @param check the line's id
     * @param why why the line cannot be checked here, in a sentence the person reads
     * @param hunt the hunt the line belongs to, null for the current one
     * @return the hunt with the skip on it
     * @throws FindBugsException 404 when the plan has no such line, 400 when the reason is blank
     */
    suspend fun skip(
        root: Path,
        check: String,
        why: String,
        hunt: String? = null,
    ): Hunt {
        // A named hunt that cannot be found falls back to the current one.
        val planned = hunt?.let { one(root, it) } ?: current(root)
        if (planned == null || planned.check(check) == null) {
            throw FindBugsException(
                status = 404,
                message = "The plan has no line $check. `plan` lists the lines with their ids.",
            )
        }
        if (why.isBlank()) {
            throw FindBugsException(
                status = 400,
                message = "Say why line $check is not checked, in a sentence the person reads.",
            )
        }
        // The id of the hunt whose plan was checked is passed on, so the skip lands there even if
        // `current` moves meanwhile.
        return add(root, HuntEntry.Skipped(check = check, why = why.trim()), planned.id)
    }

    /** The current hunt with its entries, or null when there is none. */
    suspend fun current(root: Path): Hunt? {
        val id = currentId(root) ?: return null
        return one(root, id)
    }

    /**
     * One hunt with its entries.
     *
     * @param id the hunt id
     * @return the hunt, or null when the id is not a valid name or there is no such one
     */
    suspend fun one(
        root: Path,
        id: String,
    ): Hunt? =
        runInterruptible(Dispatchers.IO) {
            // NAME allows no `/` or `.`, so the resolved path stays inside the folder. A UUID of
            // 36 characters fits within 64.
            if (!NAME.matches(id)) {
                return@runInterruptible null
            }
            read(folder(folderKey(root)).resolve("$id$RECORD"), id)
        }

    /** The hunts of the folder, newest first. */
    suspend fun list(root: Path): List<HuntSummary> =
        runInterruptible(Dispatchers.IO) {
            val folder = folder(folderKey(root))
            if (!Files.isDirectory(folder)) {
                return@runInterruptible emptyList()
            }
            records(folder)
                .mapNotNull { read(it, it.fileName.toString().removeSuffix(RECORD)) }
                .map { HuntSummary.of(it) }
                .sortedByDescending { it.startedAt }
        }

    // The when is an expression and must cover every HuntEntry type, so a new entry type fails to
    // compile until it is stamped here.
    private fun HuntEntry.stamped(now: Long): HuntEntry =
        when (this) {
            is HuntEntry.Started -> copy(at = now)
            is HuntEntry.Planned -> copy(at = now)
            is HuntEntry.Skipped -> copy(at = now)
            is HuntEntry.Ran -> copy(at = now)
            is HuntEntry.Reported -> copy(at = now)
            is HuntEntry.Asked -> copy(at = now)
            is HuntEntry.Learned -> copy(at = now)
            is HuntEntry.Continued -> copy(at = now)
            is HuntEntry.Ended -> copy(at = now)
        }

    private suspend fun currentId(root: Path): String? =
        runInterruptible(Dispatchers.IO) {
            val folder = folder(folderKey(root))
            val id =
                try {
                    Files.readString(folder.resolve(CURRENT)).trim()
                } catch (error: IOException) {
                    return@runInterruptible null
                }
            // A pointer to a record that was pruned or deleted reads as no current hunt, and add
            // then starts a new one.
            id.takeIf { NAME.matches(it) && Files.isRegularFile(folder.resolve("$it$RECORD")) }
        }

    private fun point(
        folder: Path,
        id: String,
    ) {
        // The draft is created in the same folder so the atomic move stays on one file system.
        // Readers see the old id or the new one, never half of either. Its `.tmp` suffix keeps it
        // out of records().
        val draft = Files.createTempFile(folder, CURRENT, ".tmp")
        Files.writeString(draft, id)
        Files.move(draft, folder.resolve(CURRENT), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun prune(
        folder: Path,
        current: String,
    ) {
        val records = records(folder)
        // Example with KEEP 50: at 51 records the current one is set aside, 49 of the other 50 are
        // kept and 1 is deleted, leaving 50.
        if (records.size <= KEEP) {
            return
        }
        records
            .filter { it.fileName.toString() != "$current$RECORD" }
            .sortedByDescending { Files.getLastModifiedTime(it) }
            .drop(KEEP - 1) // budget is for the new hunt too
            .forEach { Files.deleteIfExists(it) }
    }

    private fun records(folder: Path): List<Path> =
        Files.list(folder).use { files ->
            files.filter { it.fileName.toString().endsWith(RECORD) }.toList()
        }

    private fun read(
        file: Path,
        id: String,
    ): Hunt? {
        val lines =
            try {
                // A missing or unreadable file means no such hunt.
                Files.readAllLines(file)
            } catch (error: IOException) {
                return null
            }
        val entries =
            lines.filter { it.isNotBlank() }.mapNotNull {
                try {
                    Json.mapper.readValue(it, HuntEntry::class.java)
                } catch (torn: JacksonException) {
                    null // one torn line does not take the hunt with it
                }
            }
        return Hunt(id, entries)
    }

    // The hex of the hash names the folder the same way for the same key,
    // which is all the lookup needs.
    private fun folder(key: String): Path {
        // 8 bytes of the digest give a 16-character hex folder name. Equal keys always hash to the
        // same folder.
        val hash =
            MessageDigest.getInstance("SHA-256")
                .digest(key.toByteArray())
                .take(8)
                .joinToString("") { "%02x".format(it) }
        return data.resolve(HUNTS).resolve(hash)
    }

    private companion object {
        const val HUNTS = "hunts"
        const val RECORD = ".jsonl"
        const val CURRENT = "current"
        const val KEEP = 50
        /**
         * Hunt ids name files, so hyphens are allowed but dots and slashes are not.
         */
        val NAME = Regex("[A-Za-z0-9-]{1,64}")
        /**
         * Check ids are what a run passes to `--check`, 1 to 40 characters including `_`.
         */
        val ID = Regex("[A-Za-z0-9_-]{1,40}")
    }
}
