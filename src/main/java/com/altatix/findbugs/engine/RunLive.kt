package com.altatix.findbugs.engine

import com.altatix.findbugs.step.FlowStep

/**
 * Everything a run reports while it happens.
 */
interface RunLive {
    /**
     * The device is null when the platform has none, as for web runs.
     */
    suspend fun started(id: String, platform: String, device: String?)
    suspend fun output(text: String)
    suspend fun screen(picture: String, frame: Int)

    /** The steps a run came up with. */
    suspend fun steps(steps: List<FlowStep>)
    suspend fun picture(path: String)
    fun watched(): Boolean
}
