package com.altatix.findbugs.run

import com.altatix.client.Json
import com.altatix.findbugs.folderKey
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.extension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException

/**
 * Stores saved test runs so they can be listed and pruned. Each run is a folder under
 * `data/runs/<runId>/` holding its `run.json` and its screenshots.
 */
class RunHistory(private val data: Path) {

    /** Save a run record as the folder's `run.json` (atomic); does nothing if the folder is missing. */
    suspend fun save(evidence: RunEvidence): Unit =
        runInterruptible(Dispatchers.IO) {
            val id = evidence.id ?: return@runInterruptible
            val f = folder(id) ?: return@runInterruptible
            // The run folder is never created here; a run without one is not saved.
            if (!Files.isDirectory(f)) return@runInterruptible
            // The temp file sits in the run folder itself, so the atomic move stays on one file
            // system and readers never see a half-written run.json.
            val tmp = Files.createTempFile(f, "run", ".json.tmp")
            Files.writeString(tmp, Json.write(evidence))
            Files.move(
                tmp,
                f.resolve(RECORD),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }

    /**
     * Write a run's start snapshot (`started.json`) as the run begins, so a run that stops before
     * its final record is saved is found as unfinished. Best-effort.
     */
    suspend fun begin(start: RunStart): Unit =
        runInterruptible(Dispatchers.IO) {
            // Written in place rather than atomically; unfinished skips a snapshot it cannot
            // parse.
            val f = folder(start.id)?.takeIf { Files.isDirectory(it) } ?: return@runInterruptible
            try {
                Files.writeString(f.resolve(STARTED), Json.write(start))
            } catch (_: IOException) {}
        }

    /** Drop a run's start snapshot. Best-effort. */
    suspend fun abandon(id: String): Unit =
        runInterruptible(Dispatchers.IO) {
            try {
                folder(id)?.let { Files.deleteIfExists(it.resolve(STARTED)) }
            } catch (_: IOException) {}
        }

    /**
     * Start snapshots of folders that have a `started.json` marker but no `run.json`: runs that
     * began and never saved a record. Unreadable snapshots are skipped.
     */
    suspend fun unfinished(): List<RunStart> =
        runInterruptible(Dispatchers.IO) {
            val runs = data.resolve(RUNS)
            if (!Files.isDirectory(runs)) {
                return@runInterruptible emptyList<RunStart>()
            }
            val dirs =
                Files.list(runs).use { s -> s.filter { Files.isDirectory(it) }.toList() }
            dirs.filter {
                    // A folder with run.json counts as finished even if its start marker was never
                    // dropped.
                    !Files.isRegularFile(it.resolve(RECORD)) && Files.isRegularFile(it.resolve(STARTED))
                }
                .mapNotNull { dir ->
                    try {
                        Json.mapper.readValue(Files.readString(dir.resolve(STARTED)), RunStart::class.java)
                    } catch (_: IOException) {
                        null
                    } catch (_: JacksonException) {
                        null
                    }
                }
        }

    /** One run by id, or null if its record is gone or the id is not a valid folder name. */
    suspend fun find(id: String): RunEvidence? =
        runInterruptible(Dispatchers.IO) { folder(id)?.let { read(it) } }

    /** The newest run per flow under this project [root]. */
    suspend fun latest(root: Path): Map<String, RunEvidence> =
        runInterruptible(Dispatchers.IO) {
            val runs = data.resolve(RUNS)
            if (!Files.isDirectory(runs)) return@runInterruptible emptyMap()
            val mine = folderKey(root)
            Files.list(runs).use { dirs ->
                    dirs.map { read(it) }.toList().filterNotNull().filter { it.root == mine }
                }
                .groupBy { it.flow }
                .mapValues { (_, r) -> r.maxBy { it.endedAt ?: 0 } }
        }

    /**
     * Keep the newest [perTest] runs per test (per project root and flow) plus any whose id is in
     * [keep], and delete the rest, along with every record-less folder left unmodified for longer
     * than a day. Returns how many folders were deleted.
     */
    suspend fun prune(
        keep: Set<String>,
        perTest: Int = PER_TEST,
        now: Long = System.currentTimeMillis(),
    ): Int =
        runInterruptible(Dispatchers.IO) {
            val runs = data.resolve(RUNS)
            if (!Files.isDirectory(runs)) return@runInterruptible 0
            val dirs =
                Files.list(runs).use { s -> s.filter { Files.isDirectory(it) }.toList() }
            val dead = mutableListOf<Path>()
            val records = mutableListOf<RunEvidence>()
            for (dir in dirs) {
                val r = read(dir)
                if (r == null) {
                    val modified =
                        try {
                            Files.getLastModifiedTime(dir).toMillis()
                        } catch (_: IOException) {
                            // When the time cannot be read, falling back to now makes the age
                            // zero, so the folder is kept this round.
                            now
                        }
                    if (now - modified > UNFINISHED_MS) dead.add(dir)
                } else {
                    records.add(r)
                }
            }
            // For example, 25 records for one root and flow with perTest 20 leave the 5 oldest
            // here.
            val over =
                records
                    .groupBy { it.root to it.flow }
                    .values
                    .flatMap { runs ->
                        runs
                            .sortedWith(compareByDescending { it.endedAt ?: it.startedAt ?: 0 })
                            .drop(perTest)
                    }
            // Only runs already past the limit are spared by keep; it does not push any other run
            // out in their place.
            val doomed = over.filter { it.id !in keep }
            // Records whose id is null or not a valid name have no folder and are not deleted.
            val folders = dead + doomed.mapNotNull { it.id?.let { id -> folder(id) } }
            folders.count { dir ->
                try {
                    // Reverse order puts each path after its children, so files and subfolders are
                    // removed before the directory that holds them.
                    Files.walk(dir).use { s ->
                        s.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
                    }
                    true
                } catch (_: IOException) {
                    // A folder that fails partway is not counted, though some of its files may
                    // already be gone.
                    false
                }
            }
        }

    /**
     * The run's png and jpg screenshots, oldest first (ties by path), or an empty list when the
     * folder cannot be read.
     */
    fun pictures(folder: Path): List<String> =
        try {
            Files.find(folder, 8, { f, a ->
                    a.isRegularFile && f.extension.lowercase() in IMAGES
                })
                .use {
                    it.sorted(
                            compareBy<Path> { p -> Files.getLastModifiedTime(p) }
                                .thenBy { p -> p.toString() }
                        )
                        .map { p -> p.toString() }
                        .toList()
                }
        } catch (_: IOException) {
            emptyList()
        }

    /**
     * The pattern allows only letters, digits and hyphens, so an id cannot contain a slash or dot
     * and always resolves to a direct child of the runs folder.
     */
    private fun folder(id: String): Path? =
        if (NAME.matches(id)) data.resolve(RUNS).resolve(id) else null

    /** Reads a run folder's record, or null when it is missing or unreadable. */
    fun read(folder: Path): RunEvidence? =
        try {
            val file = folder.resolve(RECORD)
            if (Files.isRegularFile(file)) Json.mapper.readValue(Files.readString(file), RunEvidence::class.java) else null
        } catch (_: IOException) {
            null
        } catch (_: JacksonException) {
            null
        }

    companion object {
        /** The folder under [data] where run folders live: one per run, named by its id. */
        const val RUNS = "runs"

        /** The record file at the root of every run folder. */
        const val RECORD = "run.json"

        /** The start snapshot written when a run begins. */
        private const val STARTED = "started.json"

        /** Image file extensions that [pictures] lists. */
        private val IMAGES = setOf("png", "jpg")

        /** Runs kept per test before history starts dropping the oldest. */
        const val PER_TEST = 20

        /** How long a record-less folder must stay unmodified before [prune] deletes it. */
        private const val UNFINISHED_MS = 24L * 60 * 60 * 1000

        /** Valid run ids; any other id never maps to a folder. */
        private val NAME = Regex("[A-Za-z0-9-]{1,64}")
    }
}
