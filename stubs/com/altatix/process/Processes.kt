// Replaces the maker's process module: runs commands with ProcessBuilder.
package com.altatix.process

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Runs a command to its end and hands back what it printed. */
interface Processes {
    /**
     * Runs [spec] for at most [timeout]. A non-zero exit is answered, not thrown: [ProcessResult.ok]
     * tells. Throws [ProcessFailure] when the command cannot start or runs past [timeout].
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}

/**
 * @param mergeStderr stderr joins the output; otherwise it is dropped.
 * @param ignoreExitCode the exit code says nothing about success (lsof exits 1 when nothing matches), so the run is ok whatever it exits with.
 */
data class ProcessSpec(
    val command: List<String>,
    val mergeStderr: Boolean = false,
    val ignoreExitCode: Boolean = false,
)

data class ProcessResult(val exitCode: Int, val output: String, val ok: Boolean)

sealed class ProcessFailure(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class NotStarted(command: List<String>, cause: IOException) :
        ProcessFailure("${command.firstOrNull()} could not start: ${cause.message}", cause)

    class TimedOut(command: List<String>, timeout: Duration) :
        ProcessFailure("${command.firstOrNull()} did not finish in $timeout and was stopped")
}

/** Child processes of this JVM. */
class LocalProcesses : Processes {
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult {
        val builder = ProcessBuilder(spec.command)
        if (spec.mergeStderr) builder.redirectErrorStream(true) else builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        val process = try {
            builder.start()
        } catch (e: IOException) {
            throw ProcessFailure.NotStarted(spec.command, e)
        }
        val output = StringBuffer()
        // A thread of its own, so a grandchild that keeps the pipe open cannot hold the caller.
        val reader = thread(isDaemon = true, name = "output of ${spec.command.firstOrNull()}") {
            runCatching {
                process.inputStream.bufferedReader(Charsets.UTF_8).use { input ->
                    val buffer = CharArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.append(buffer, 0, n)
                    }
                }
            }
        }
        try {
            val started = System.nanoTime()
            val ended = runInterruptible(Dispatchers.IO) { process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS) }
            if (!ended) throw ProcessFailure.TimedOut(spec.command, timeout)
            val left = timeout.inWholeMilliseconds - (System.nanoTime() - started) / 1_000_000
            runInterruptible(Dispatchers.IO) { reader.join(left.coerceAtLeast(1)) }
            val exit = process.exitValue()
            return ProcessResult(exit, output.toString(), exit == 0 || spec.ignoreExitCode)
        } finally {
            // Timed out or cancelled: the command and everything it started are stopped.
            if (process.isAlive) {
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
            }
        }
    }
}
