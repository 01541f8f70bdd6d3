package com.altatix.findbugs.target

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.nio.file.Path
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Finds servers listening on loopback ports and describes the local process
 * behind each one: what it runs, where it was started and who started it.
 */
object LocalApps {
    private val processes: Processes = LocalProcesses()

    /** One listening socket. [pid] is null when the owner is unknown, as with `ss`. */
    data class Listener(
        val pid: Long?,
        /** Loopback host to connect back on. */
        val host: String,
        val port: Int,
    )

    /**
     * A process's program label and its pid chain, from the process itself up
     * to the root.
     */
    data class Described(val program: String?, val ancestors: List<Long>)

    /** Emits a fresh [find] result whenever it changes, looking every [every] (see [watchLocalApps]). */
    fun watch(
        root: Path?,
        hints: () -> List<String>,
        exclude: Set<Int>,
        runners: suspend () -> Map<Long, String>,
        every: Duration = 2.seconds,
    ): Flow<List<LocalApp>> = flow { watchLocalApps(runners, root, hints, exclude, every) }

    /** One complete picture, as its own coroutine, with each app's stack. */
    suspend fun find(
        root: Path? = null,
        hints: List<String> = emptyList(),
        exclude: Set<Int> = emptySet(),
        runners: Map<Long, String> = emptyMap(),
    ): List<LocalApp> {
        val listeners = listeners()
        return coroutineScope { localAppsFound(hints, listeners, runners, root, exclude) }
    }

    /**
     * Joins a listener sweep with how each process was started, where it runs
     * and which of the ports serve a page.
     */
    internal suspend fun found(
        listeners: List<Listener>,
        root: Path?,
        hints: List<String>,
        exclude: Set<Int>,
        runners: Map<Long, String>,
    ): List<LocalApp> = coroutineScope {
        val hinted = hints.mapNotNull { port(it) }.toSet()
        // Excluded ports are dropped before the cap, so they don't use up any of the MOST slots.
        val candidates = listeners.filter { it.port !in exclude }.take(MOST)
        val pids = candidates.mapNotNull { it.pid }.distinct()
        // ProcessHandle lookups block, hence the IO dispatcher.
        val known = async(Dispatchers.IO) { pids.associateWith { described(it) } }
        val folders = async { cwds(pids) }
        // Probe a limited number of ports at a time.
        val gate = Semaphore(AT_ONCE)
        val pages = candidates.map { listener ->
            async {
                gate.withPermit {
                    // Hinted ports count as pages without being probed.
                    listener.port.takeIf {
                        it in hinted ||
                            answered("http://${listener.host}:${listener.port}")?.contains(HTML) == true
                    }
                }
            }
        }.awaitAll().filterNotNull().toSet()
        assemble(
            candidates,
            known.await(),
            folders.await(),
            runners,
            root,
            System.getProperty("user.home"),
            pages,
        )
    }

    /**
     * Builds the app list from already gathered facts: apps of our own first,
     * then pages, then by port.
     */
    internal fun assemble(
        listeners: List<Listener>,
        known: Map<Long, Described>,
        folders: Map<Long, String>,
        runners: Map<Long, String>,
        root: Path?,
        home: String?,
        pages: Set<Int> = emptySet(),
        stacks: Map<Long, String> = emptyMap(),
    ): List<LocalApp> = listeners
        .map { listener ->
            // The nearest process in the chain with a known runner names it.
            val ours = listener.pid?.let { known[it] }
                ?.ancestors
                ?.firstNotNullOfOrNull { runners[it] }
            val began = listener.pid?.let { folders[it] }
            // Path.of can throw on strings that aren't valid paths, which then count as not under
            // root. startsWith compares whole components, so "/a/bc" is not under "/a/b".
            val under = began != null && root != null && runCatching {
                Path.of(began).normalize().startsWith(root.normalize())
            }.getOrDefault(false)
            val folder = when {
                began == null -> null
                under -> root!!.normalize()
                    .relativize(Path.of(began).normalize()).joinToString("/").ifEmpty { "." }
                // The trailing slash keeps a sibling such as "/home/ab2" from being shortened
                // under home "/home/ab"; home itself stays as it is.
                home != null && began.startsWith("$home/") -> "~" + began.removePrefix(home)
                else -> began
            }
            LocalApp(
                "http://localhost:${listener.port}",
                listener.port,
                listener.pid?.let { known[it] }?.program,
                folder,
                ours,
                ours != null || under,
                listener.port in pages,
                listener.pid?.let { stacks[it] },
            )
        }
        .sortedWith(compareBy({ !it.here }, { !it.page }, { it.port }))

    // Maps a listening address to a loopback host and port. Addresses not bound on
    // loopback or on all interfaces, and ports outside 1 until EPHEMERAL, are dropped.
    private fun listener(pid: Long?, address: String): Listener? {
        // Taking what comes before the last colon keeps IPv6 forms such as "[::1]:3000" intact.
        // Wildcard binds are reached through the loopback address of the same family.
        val host = when (address.substringBeforeLast(':')) {
            "127.0.0.1", "0.0.0.0", "*" -> "127.0.0.1"
            "::1", "[::1]", "::", "[::]" -> "[::1]"
            else -> return null
        }
        // Port 0, a non-numeric port and ephemeral ports all drop the address.
        val port = address.substringAfterLast(':').toIntOrNull()
            ?.takeIf { it in 1 until EPHEMERAL } ?: return null
        return Listener(pid, host, port)
    }

    internal fun program(command: String?, arguments: List<String>): String? {
        val executable = command
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.removeSuffix(".exe")
            ?.takeIf { name -> name.isNotEmpty() } ?: return null
        // Trailing digits and dots are dropped so versioned names match, e.g. "python3.12" becomes
        // "python" and "node18" becomes "node".
        val runtime = executable.lowercase().trimEnd { name -> name.isDigit() || name == '.' }
        if (runtime !in INTERPRETERS) return executable

        var next = false
        var module = false
        var jarSeen = false
        // The first word that is neither an option nor an option's value is what the
        // interpreter runs; after `-jar` it is the next word, after `-m` the module.
        val runs = arguments.firstNotNullOfOrNull { argument ->
            val value = when {
                // After a valued option that word is skipped, except after `-m`, where the word
                // itself is the module being run; `also` returns the old flag before clearing it.
                next -> { next = false; module.also { module = false } }
                jarSeen -> true
                argument == "-jar" -> { jarSeen = true; false }
                argument in VALUED -> { next = true; module = argument == "-m" ; false }
                else -> !argument.startsWith("-")
            }
            argument.takeIf { value }
        } ?: return executable
        val program = runs.substringAfterLast('/').substringAfterLast('\\')

        // A bare name under java is a class and keeps only its simple name;
        // a script, named bare or by its path, drops its JavaScript extension.
        val label = if (!runs.contains('/') && !runs.contains('\\') && executable.lowercase().startsWith("java"))
            if (jarSeen)
                program
            else
                program.substringAfterLast('.')
        else
            if (jarSeen) program
            else program
                .removeSuffix(".js")
                .removeSuffix(".mjs")
                .removeSuffix(".cjs")

        // A word ending in a separator leaves an empty label, so the executable alone names it.
        if (label.isEmpty()) return executable
        // For example, node running "/srv/app/server.js" gives "server (node)", while a program
        // whose label equals its executable gives just the executable.
        return if (label != executable) "$label ($executable)" else executable
    }

    /** The program label of [pid] and its chain of ancestors, itself first. */
    internal fun described(pid: Long): Described {
        // A process that is gone or not visible gets no program and a chain of only itself.
        val process = ProcessHandle.of(pid).getOrNull() ?: return Described(null, listOf(pid))
        val info = process.info()
        // The sequence starts with the process itself and ends at the first process without a
        // visible parent.
        val ancestors = generateSequence(process) { it.parent().getOrNull() }
            .map { it.pid() }
            .toList()
        val program = program(info.command().getOrNull(), info.arguments().getOrNull()?.toList() ?: emptyList())
        return Described(program, ancestors.ifEmpty { listOf(pid) })
    }

    private val INTERPRETERS = setOf(
        "node", "bun", "deno", "python", "python3", "ruby", "php",
        "java", "dotnet", "tsx", "ts-node",
    )

    private val VALUED = setOf(
        "-cp", "-classpath", "--class-path", "-p", "--module-path", "-r",
        "--require", "--import", "--loader", "-m", "-I", "-e", "-c",
    )

    /** Ports from here up are the ephemeral range and never count as listeners. */
    private const val EPHEMERAL = 49152

    internal val SETTLE = 60.seconds

    internal const val MOST = 64

    internal const val AT_ONCE = 12

    internal const val HTML = "html"

    /**
     * Runs [args] and returns its output, or null when it can't be run. With
     * [partial] the output of a run that exited unsuccessfully is kept too.
     */
    private suspend fun capture(args: List<String>, partial: Boolean = false): String? = try {
        processes.run(ProcessSpec(args), 3.seconds)
            .takeIf { result -> result.ok || partial }
            ?.output
    } catch (_: ProcessFailure) {
        null
    }

    /** Which addresses have something on them, as far as we can see. `lsof` first, `ss` as the fallback. */
    internal suspend fun listeners(): List<Listener> {
        val mac = System.getProperty("os.name").startsWith("Mac")
        capture(
            listOf(if (mac) "/usr/sbin/lsof" else "lsof", "-nP", "-iTCP", "-sTCP:LISTEN", "-Fpn"),
        )?.let { return parse(it, ProcessHandle.current().pid().toString()) }
        return capture(listOf("ss", "-H", "-ltn"))
            .orEmpty()
            .lineSequence()
            .mapNotNull { row -> Regex("""\s+""").split(row.trim()).getOrNull(3)?.let { listener(null, it) } }
            .distinct()
            .sortedWith(compareBy(Listener::port, Listener::host))
            .toList()
    }

    /**
     * Machine-readable `lsof -Fpn`: a `pNNN` line introduces a process, the `n`
     * lines beneath it its listeners. Listeners of the process [own] are skipped.
     */
    internal fun parse(listed: String, own: String?): List<Listener> {
        // The pid carries over to the `n` lines below it. Lines before any `p` line have pid "",
        // which maps to a null pid.
        var pid = ""
        return listed.lineSequence()
            .mapNotNull { line ->
                when {
                    line.startsWith("p") -> {
                        pid = line.drop(1)
                        null
                    }
                    line.startsWith("n") && pid != own -> listener(pid.toLongOrNull(), line.drop(1))
                    else -> null
                }
            }
            .distinct()
            .sortedWith(compareBy(Listener::port, Listener::host))
            .toList()
    }

    /**
     * The current working directories of [pids], batched into one `lsof`.
     * Machine-readable again: a `pNNN` line per process, its cwd as the
     * `n` line right under it.
     */
    internal suspend fun cwds(pids: List<Long>): Map<Long, String> {
        if (pids.isEmpty()) return emptyMap()
        val mac = System.getProperty("os.name").startsWith("Mac")
        // Output of an unsuccessful run is kept, so the cwds lsof could read still count.
        val listed = capture(
            listOf(
                if (mac) "/usr/sbin/lsof" else "lsof",
                "-a",
                "-p", pids.joinToString(","),
                "-d",
                "cwd",
                "-Fpn",
            ),
            partial = true,
        ) ?: return emptyMap()
        val folders = mutableMapOf<Long, String>()
        // `n` lines before any `p` line are ignored.
        var pid: Long? = null
        listed.lineSequence().forEach { line ->
            when {
                line.startsWith("p") -> pid = line.drop(1).toLongOrNull()
                line.startsWith("n") -> pid?.let { p ->
                    folders[p] = line.drop(1)
                }
            }
        }
        return folders
    }

    /** The port of a loopback `http`/`https` origin, or null for anything else. */
    internal fun port(address: String): Int? {
        val url = runCatching { URI(address) }.getOrNull() ?: return null
        if (url.scheme !in setOf("http", "https") || url.host !in setOf("localhost", "127.0.0.1", "[::1]") || url.userInfo != null) return null
        return when {
            url.port >= 0 -> url.port
            url.scheme == "https" -> 443
            else -> 80
        }
    }

    /**
     * Sends a HEAD request to [origin] and returns the lowercased `Content-Type`
     * of the answer, or null when nothing answers.
     */
    private suspend fun answered(origin: String): String? = runInterruptible(Dispatchers.IO) {
        runCatching {
            // NO_PROXY keeps loopback probes away from any configured proxy.
            val connection = URI.create(origin).toURL()
                .openConnection(Proxy.NO_PROXY) as HttpURLConnection
            try {
                connection.requestMethod = "HEAD"
                // Each probe is bounded at about 1 s, so 64 ports at 12 at a time take at most
                // about 6 rounds, roughly 6 s.
                connection.connectTimeout = 350
                connection.readTimeout = 650
                // A redirect is judged by its own Content-Type.
                connection.instanceFollowRedirects = false
                val status = connection.responseCode
                // Any HTTP status, errors included, is an answer. A response that isn't valid HTTP
                // gives -1 and yields null.
                if (status in 100..599)
                    (connection.contentType ?: "").lowercase()
                else null
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /**
     * The first of [at], the listeners on [port], whose address answers, with the answer's
     * `Content-Type`; null when none answers. Each probe waits for one of [slots].
     */
    internal suspend fun answering(slots: Semaphore, at: List<Listener>, port: Int): Pair<Listener, String>? =
        slots.withPermit { at.firstNotNullOfOrNull { l -> answered("http://${l.host}:$port")?.let { l to it } } }
}
