package com.altatix.findbugs.screen

import com.altatix.findbugs.target.TestDevice
import com.altatix.process.LocalProcesses
import com.altatix.process.Processes
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow

/**
 * A live stream of screen frames. Frames are paced by whether someone is
 * watching: every half second when watched, every five seconds otherwise.
 */
interface LiveScreen {
    fun frames(): Flow<ByteArray>

    /**
     * Picks the screen by target: no device means a browser, an iOS device
     * a simulator, anything else an Android device.
     *
     * `pid` may return null until the browser process has started.
     */
    companion object {
        val WATCHED = 500.milliseconds
        val UNWATCHED = 5.seconds

        fun of(
            device: String?,
            pid: suspend () -> Long?,
            watched: () -> Boolean = { true },
            processes: Processes = LocalProcesses(),
        ): LiveScreen {
            // Evaluated on every call, so a change in watching takes effect without rebuilding the
            // screen.
            val pace = { if (watched()) WATCHED else UNWATCHED }
            return when {
                // Only the browser stream uses pid, and it takes no pace.
                device == null -> BrowserScreen(pid)
                // The platform must equal "iOS" exactly; any other value picks Android.
                TestDevice.named(device).platform == "iOS" -> SimulatorScreen(device, processes, pace)
                else -> AndroidScreen(device, processes, pace)
            }
        }
    }
}
