package com.altatix.findbugs.screen

import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Watches the screen of an iOS simulator by taking a `simctl io` screenshot
 * between pauses.
 *
 * Each capture is written to a temporary PNG file, which is deleted afterwards.
 */
class SimulatorScreen(
    private val udid: String,
    private val processes: Processes,
    private val pause: () -> Duration,
    private val xcrun: String = "/usr/bin/xcrun",
) : LiveScreen {

    override fun frames(): Flow<ByteArray> = taken(pause) { take() }

    /** A failed or unsuccessful capture reads as no frame. */
    private suspend fun take(): ByteArray? {
        val file = runInterruptible(Dispatchers.IO) {
            Files.createTempFile("wtfcode-screen", ".png")
        }
        return try {
            val spec = ProcessSpec(
                listOf(xcrun, "simctl", "io", udid, "screenshot", "--type=png", "$file"),
            )
            val ok = try {
                processes.run(spec, timeout = 5.seconds).ok
            } catch (e: CancellationException) {
                throw e
            } catch (e: ProcessFailure) {
                false
            }
            // A failed run gives null, which counts toward the misses that end the flow.
            if (!ok) {
                null
            } else {
                runInterruptible(Dispatchers.IO) {
                    // An image that cannot be decoded also gives null, counted as a miss.
                    ScreenImage.jpeg(Files.readAllBytes(file))
                }
            }
        } finally {
            // Runs on every path, a cancelled capture too (NonCancellable), so a failed capture does
            // not leave its temporary file behind.
            withContext(NonCancellable + Dispatchers.IO) { Files.deleteIfExists(file) }
        }
    }
}
