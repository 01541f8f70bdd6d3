package com.altatix.findbugs.screen

import com.altatix.automator.spec.PageScreencast
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runInterruptible

/**
 * Streams a browser's page. The browser process is polled until its remote
 * debugging port is known, then the page screencast on that port supplies
 * the frames. The stream ends without frames if the browser dies or no port
 * shows up in time.
 */
class BrowserScreen(private val pid: suspend () -> Long?) : LiveScreen {
    override fun frames(): Flow<ByteArray> = flow {
        val deadline = TimeSource.Monotonic.markNow()
        var port: Int? = null
        while (port == null) {
            // The limit is checked before each attempt, so a slow lookup can overrun it by one
            // attempt; reaching it ends the stream with no frames.
            if (deadline.elapsedNow() > WAIT) return@flow
            val browser = pid()
            // A null pid means the browser has not started yet, so polling continues instead of
            // ending.
            if (browser != null) {
                val running = runInterruptible(Dispatchers.IO) {
                    ProcessHandle.of(browser).map { it.isAlive }.orElse(false)
                }
                // A pid with no live process ends the stream at once rather than waiting out the
                // limit.
                if (!running) return@flow
                port = runInterruptible(Dispatchers.IO) { port(browser) }
            }
            if (port == null) delay(LOOK)
        }
        // The loop only exits with a port set, so this assertion cannot fail.
        emitAll(PageScreencast(port!!).frames().map { it.jpeg })
    }

    companion object {
        private val LOOK = 300.milliseconds
        private val WAIT = 60.seconds

        private const val PORT = "--remote-debugging-port="
        private const val PROFILE = "--user-data-dir="

        fun port(pid: Long): Int? {
            // Only descendants are searched, not the process itself; unreadable arguments count as
            // an empty command line.
            val tree = ProcessHandle.of(pid).getOrNull() ?: return null
            val lines = tree.descendants()
                .map { it.info().arguments().getOrNull()?.toList().orEmpty() }
                .toList()
            return port(lines) { path ->
                try {
                    Files.readAllLines(path).firstOrNull()
                } catch (_: IOException) {
                    null
                }
            }
        }

        /**
         * Looks for the debugging port on each command line. When the port
         * flag holds a number outside the valid range, the first line of
         * DevToolsActivePort in the profile directory is used instead.
         */
        fun port(commands: List<List<String>>, firstLine: (Path) -> String?): Int? {
            for (command in commands) {
                // The prefix test runs on the whole argument, not the stripped text; a non-numeric
                // value skips this command line.
                val direct = command.firstNotNullOfOrNull { it.removePrefix(PORT).takeIf { _ -> it.startsWith(PORT) } }
                    ?.toIntOrNull() ?: continue
                // Example: "--remote-debugging-port=0" fails this range and falls through to the
                // profile file.
                if (direct in 1..65535) return direct
                val profile = command.firstNotNullOfOrNull { it.removePrefix(PROFILE).takeIf { _ -> it.startsWith(PROFILE) } }
                    ?: continue
                val path = Path.of(profile).resolve("DevToolsActivePort")
                val fromFile = firstLine(path)?.trim()?.toIntOrNull()
                // The file value must pass the same range check; otherwise the next command line
                // is tried.
                if (fromFile != null && fromFile in 1..65535) return fromFile
            }
            return null
        }
    }
}
