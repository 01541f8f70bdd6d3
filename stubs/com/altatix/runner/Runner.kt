// Replaces the maker's separate process runner: runs a folder's saved run configurations and unsaved runs as
// child processes of this service, keeping each run's output and state.
package com.altatix.runner

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunResponse
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** A refusal of the runner, with an HTTP-like [status]: 400 a bad request, 404 an unknown run or runner. */
class RunnerException(val status: Int, override val message: String) : RuntimeException(message)

/**
 * Starts and stops runs as child processes and keeps them in [runs]. A folder's saved runners live in
 * `<data>/runners/<folder hash>.json`; a run's output is kept in memory (its last [KEEP] characters).
 */
class Runner(private val data: Path) {
    private val all = MutableStateFlow<List<RunResponse>>(emptyList())
    val runs: StateFlow<List<RunResponse>> = all.asStateFlow()
    private val live = ConcurrentHashMap<String, Live>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val saving = Mutex()

    /** The folder's saved runners, in the order they were saved. */
    suspend fun configurations(root: Path): List<RunConfigurationResponse> =
        withContext(Dispatchers.IO) { read(file(root))?.configurations.orEmpty() }

    /** Saves [definition] as a runner of [root]; a runner of the same name (any case) is replaced, keeping its id. */
    suspend fun save(root: Path, definition: RunConfigurationRequest): RunConfigurationResponse = saving.withLock {
        withContext(Dispatchers.IO) {
            val file = file(root)
            val saved = read(file)?.configurations.orEmpty()
            val launch = definition.launch
            when {
                definition.name.isBlank() -> throw RunnerException(400, "A runner needs a name.")
                launch.mode == GROUP && (launch.members.isEmpty() || launch.members.any { id -> saved.none { it.id == id } }) ->
                    throw RunnerException(400, "A group names saved runners of this folder as its members.")
                launch.mode == SHELL && launch.command.isNullOrBlank() -> throw RunnerException(400, "A shell runner needs a command.")
                launch.mode != GROUP && launch.mode != SHELL && launch.executable.isNullOrBlank() ->
                    throw RunnerException(400, "A runner needs an executable to start.")
            }
            val kept = saved.firstOrNull { it.definition.name.equals(definition.name, ignoreCase = true) }
            val one = RunConfigurationResponse(kept?.id ?: UUID.randomUUID().toString(), definition)
            val next = if (kept == null) saved + one else saved.map { if (it.id == one.id) one else it }
            Files.createDirectories(file.parent)
            val tmp = Files.createTempFile(file.parent, "runners", ".tmp")
            Files.writeString(tmp, Json.write(SavedRunners(key(root), next)))
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            one
        }
    }

    /** Starts the saved runner [id], or each member of a group; a runner already running is left as it is. */
    suspend fun startAll(id: String): List<RunResponse> {
        val (root, saved) = holding(id)
        return targets(id, saved).map { c ->
            all.value.firstOrNull { it.configurationId == c.id && !it.terminal } ?: start(root, c.id, c.definition.name, c.definition)
        }
    }

    /** Stops the live runs of the saved runner [id] and, for a group, of its members. */
    suspend fun stopAll(id: String): List<RunResponse> {
        val ids = targets(id, holding(id).second).map { it.id }.toSet() + id
        return all.value.filter { it.configurationId in ids && !it.terminal }.map { stop(it.id) }
    }

    /** Stops the run [id] with its whole process tree (forcibly after [GRACE] seconds) and returns it ended. */
    suspend fun stop(id: String): RunResponse {
        val run = live[id] ?: throw RunnerException(404, "No run `$id`.")
        val process = run.process
        if (process != null && !run.ended.isCompleted) {
            run.stopping = true
            withContext(Dispatchers.IO) {
                // The tree is read before the parent goes, while its children are still its descendants.
                val tree = process.descendants().toList()
                tree.forEach { it.destroy() }
                process.destroy()
                if (!process.waitFor(GRACE, TimeUnit.SECONDS)) {
                    tree.forEach { it.destroyForcibly() }
                    process.destroyForcibly()
                }
            }
        }
        return run.ended.await()
    }

    /** The run [id] as it stands. */
    fun run(id: String): RunResponse = all.value.firstOrNull { it.id == id } ?: throw RunnerException(404, "No run `$id`.")

    /** Starts [definition] in [root] without saving it. */
    suspend fun startUnsaved(
        root: Path,
        name: String,
        definition: RunConfigurationRequest,
        id: String = UUID.randomUUID().toString(),
    ): RunResponse = start(root, null, name, definition, id)

    /** The run's output as pages: everything so far, then what comes, ending when the run ends. */
    fun follow(id: String): Flow<RunOutputResponse> = flow {
        val run = live[id] ?: throw RunnerException(404, "No run `$id`.")
        var at = 0L
        while (true) {
            val (total, ended) = run.tick.value
            if (total > at) {
                val (gap, text) = run.since(at)
                val missing = if (gap > 0) "$gap characters of output were no longer kept" else null
                emit(RunOutputResponse(missing, listOf(RunOutputResponse.Event(text, gap))))
                at += gap + text.length
            } else if (ended) {
                break
            } else {
                run.tick.first { it.first > at || it.second }
            }
        }
    }

    private suspend fun start(
        root: Path,
        configuration: String?,
        name: String,
        definition: RunConfigurationRequest,
        id: String = UUID.randomUUID().toString(),
    ): RunResponse = withContext(Dispatchers.IO) {
        val launch = definition.launch
        val command = when (launch.mode) {
            GROUP -> throw RunnerException(400, "A group starts through its saved runner.")
            SHELL -> listOf("/bin/sh", "-c", launch.command?.takeIf { it.isNotBlank() } ?: throw RunnerException(400, "A shell runner needs a command."))
            else -> listOf(launch.executable?.takeIf { it.isNotBlank() } ?: throw RunnerException(400, "A runner needs an executable to start.")) + launch.args
        }
        val cwd = root.resolve(launch.cwd ?: ".").normalize()
        val begun = RunResponse(id, configuration, name, RUNNING, appUrl = definition.appUrl, command = command, startedAt = System.currentTimeMillis())
        val process = try {
            ProcessBuilder(command).directory(cwd.toFile()).redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null"))).start()
        } catch (e: IOException) {
            val failed = begun.copy(state = FAILED, error = "Could not start `${command.first()}` in $cwd: ${e.message}",
                endedAt = System.currentTimeMillis(), terminal = true)
            live[id] = Live(null).also { it.end(failed) }
            publish(failed)
            return@withContext failed
        }
        val run = Live(process)
        live[id] = run
        val started = begun.copy(pid = process.pid())
        publish(started)
        val reader = scope.launch {
            process.inputStream.reader().use { stream ->
                val buffer = CharArray(8192)
                while (true) {
                    val n = try { stream.read(buffer) } catch (_: IOException) { -1 }
                    if (n < 0) break
                    run.append(String(buffer, 0, n))
                }
            }
        }
        scope.launch {
            val code = process.onExit().await().exitValue()
            // A child left running in the background may hold the output open: it gets a moment, no more.
            withTimeoutOrNull(2_000) { reader.join() }
            val ended = started.copy(
                state = if (run.stopping) STOPPED else if (code == 0) EXITED else FAILED,
                exitCode = code, endedAt = System.currentTimeMillis(), terminal = true,
            )
            publish(ended)
            run.end(ended)
        }
        started
    }

    private fun publish(run: RunResponse) = all.update { list ->
        if (list.any { it.id == run.id }) list.map { if (it.id == run.id) run else it } else list + run
    }

    private fun targets(id: String, saved: List<RunConfigurationResponse>): List<RunConfigurationResponse> {
        val one = saved.first { it.id == id }
        return if (one.definition.launch.mode == GROUP) saved.filter { it.id in one.definition.launch.members } else listOf(one)
    }

    /** The folder holding the saved runner [id], and its runners. */
    private suspend fun holding(id: String): Pair<Path, List<RunConfigurationResponse>> = withContext(Dispatchers.IO) {
        val folder = data.resolve(RUNNERS)
        val files = if (Files.isDirectory(folder)) Files.list(folder).use { it.toList() } else emptyList()
        files.firstNotNullOfOrNull { f -> read(f)?.takeIf { s -> s.configurations.any { it.id == id } } }
            ?.let { Path.of(it.root) to it.configurations }
            ?: throw RunnerException(404, "No saved runner `$id`.")
    }

    /** The folder as one name, links resolved, so two routes to one folder share its runners. */
    private fun key(root: Path): String = runCatching { root.toRealPath() }.getOrDefault(root.toAbsolutePath().normalize()).toString()

    private fun file(root: Path): Path {
        val hash = MessageDigest.getInstance("SHA-256").digest(key(root).toByteArray())
        return data.resolve(RUNNERS).resolve(hash.take(8).joinToString("") { "%02x".format(it) } + ".json")
    }

    private fun read(file: Path): SavedRunners? =
        if (!Files.isRegularFile(file)) null else Json.mapper.readValue(Files.readString(file), SavedRunners::class.java)

    /** A run's process and the output it printed, of which the first [base] characters are no longer kept. */
    private class Live(val process: Process?) {
        private val text = StringBuilder()
        private var base = 0L
        val tick = MutableStateFlow(0L to false)
        val ended = CompletableDeferred<RunResponse>()
        @Volatile var stopping = false

        @Synchronized fun append(more: String) {
            text.append(more)
            if (text.length > KEEP) {
                val cut = text.length - KEEP
                text.delete(0, cut)
                base += cut
            }
            tick.value = (base + text.length) to tick.value.second
        }

        @Synchronized fun since(at: Long): Pair<Long, String> {
            val gap = (base - at).coerceAtLeast(0)
            return gap to text.substring((at + gap - base).toInt())
        }

        @Synchronized fun end(run: RunResponse) {
            tick.value = tick.value.first to true
            ended.complete(run)
        }
    }

    internal data class SavedRunners(val root: String, val configurations: List<RunConfigurationResponse>)

    companion object {
        const val SHELL = "shell"
        const val GROUP = "group"
        const val RUNNING = "running"
        const val EXITED = "exited"
        const val FAILED = "failed"
        const val STOPPED = "stopped"
        private const val RUNNERS = "runners"
        private const val KEEP = 1 shl 20
        private const val GRACE = 5L
    }
}
