package com.altatix.findbugs.screen

import com.altatix.findbugs.target.TestDevice
import com.altatix.process.LocalProcesses
import com.altatix.process.Processes
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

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
                // The platform must equal IOS exactly; any other value picks Android.
                TestDevice.named(device).platform == TestDevice.IOS -> SimulatorScreen(device, processes, pace)
                else -> AndroidScreen(device, processes, pace)
            }
        }
    }
}

/** Captures in a row that may come back empty before polling stops. */
private const val GIVE_UP: Int = 5

/**
 * Polls [take] on an interval and emits every frame that differs from the last.
 *
 * The flow completes once [GIVE_UP] captures in a row return no frame.
 */
fun taken(pause: () -> Duration = { 300.milliseconds }, take: suspend () -> ByteArray?): Flow<ByteArray> =
    flow {
        var last: ByteArray? = null
        var missed = 0
        while (missed < GIVE_UP) {
            // Only a run of consecutive null captures ends the flow, because any frame resets the
            // count.
            val frame = take()
            if (frame == null) {
                missed++
            } else {
                missed = 0
                // While last is null, contentEquals is false, so the first frame is always
                // emitted.
                if (!frame.contentEquals(last)) emit(frame)
                last = frame
            }
            // The pause also follows misses, so with the default 300 ms the flow ends after five
            // misses and at least 1.5 s of pauses.
            delay(pause())
        }
    }
