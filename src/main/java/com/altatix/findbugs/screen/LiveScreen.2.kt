package com.altatix.findbugs.screen

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A source of live device frames.
 *
 * [frames] polls while it is collected and emits every distinct frame.
 * Cancel the collector to stop the stream.
 */
interface LiveScreen {
    fun frames(): Flow<ByteArray>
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
