package com.altatix.findbugs.target

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds the program listening on a TCP port with `lsof`, together with its working
 * directory and the pids of its ancestors.
 */
class LsofPorts(
    private val processes: Processes = LocalProcesses(),
) : Ports {
    override suspend fun listening(port: Int): Listening =
        withContext(Dispatchers.IO) {
            val pids =
                lsof("-nP", "-iTCP:$port", "-sTCP:LISTEN", "-Fp")
                    ?: return@withContext Listening.Unknown
            // lsof -Fp prints one field per line, and pid lines start with "p". When several
            // processes listen, the first pid wins. No pid line means the port is free.
            val pid = pids.firstNotNullOfOrNull { line -> line.takeIf { it.startsWith("p") }?.removePrefix("p")?.toLongOrNull() }
                ?: return@withContext Listening.Nobody

            // Empty if the process has already exited. The name then falls back to "process <pid>"
            // and the ancestry to the pid alone.
            val handle = ProcessHandle.of(pid).getOrNull()
            val name =
                handle?.info()?.commandLine()?.getOrNull()
                    ?: handle?.info()?.command()?.getOrNull()
                    ?: "process $pid"
            Listening.Program(
                pid,
                name,
                lsof("-a", "-p", pid.toString(), "-d", "cwd", "-Fn")
                    ?.firstOrNull { it.startsWith("n") }
                    ?.removePrefix("n"),
                generateSequence(handle) { it.parent().getOrNull() }.map { it.pid() }.toList().ifEmpty { listOf(pid) },
            )
        }

    /** The query's output lines, or `null` when it could not be answered at all. */
    private suspend fun lsof(vararg args: String): List<String>? {
        // A failed query answers Unknown rather than an empty listing.
        return try {
            // lsof exits nonzero when nothing matches, so its exit code is ignored. Empty output
            // then means Nobody, not Unknown.
            processes.run(ProcessSpec(listOf("lsof") + args, ignoreExitCode = true), WAIT).output.lines().filter { it.isNotEmpty() }
        } catch (failure: ProcessFailure) {
            null
        }
    }

    private companion object {
        // How long one lsof query may run.
        val WAIT: Duration = 3.toDuration(DurationUnit.SECONDS)
    }
}
