package com.altatix.findbugs.screen

import com.altatix.findbugs.target.LocalTargets
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.nio.file.Files
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Captures an emulator's screen: screencap the framebuffer to a device file, pull it, JPEG it.
 */
class AndroidScreen(
    private val serial: String,
    private val processes: Processes,
    private val pause: () -> Duration,
    private val adb: String = LocalTargets.adb(),
) : LiveScreen {

    override fun frames(): Flow<ByteArray> = taken(pause) { take() }

    private suspend fun take(): ByteArray? {
        val local = runInterruptible(Dispatchers.IO) { Files.createTempFile("wtfcode-screen", ".png") }
        return try {
            val captured = ok(listOf(adb, "-s", serial, "shell", "screencap", "-p", ON_DEVICE))
            // Pull runs only after a successful screencap; either failure returns null instead of
            // a frame.
            if (!captured || !ok(listOf(adb, "-s", serial, "pull", ON_DEVICE, local.toString()))) return null
            runInterruptible(Dispatchers.IO) { ScreenImage.jpeg(Files.readAllBytes(local)) }
        } finally {
            // Runs on every exit, including failure and cancellation (NonCancellable), so temp
            // files don't accumulate.
            withContext(NonCancellable + Dispatchers.IO) { Files.deleteIfExists(local) }
        }
    }

    private suspend fun ok(command: List<String>): Boolean =
        try {
            // Each adb call gets five seconds.
            processes.run(ProcessSpec(command), 5.seconds).ok
        } catch (e: CancellationException) {
            throw e
        } catch (_: ProcessFailure) {
            false
        }

    private companion object {
        // Where screencap writes the capture on the device before it is pulled.
        const val ON_DEVICE = "/data/local/tmp/wtfcode-screen.png"
    }
}
