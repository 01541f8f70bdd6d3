package com.altatix.findbugs.engine

import com.altatix.client.response.RunResponse

/**
 * Waits until Runner reports the [started] run as ended.
 */
internal suspend fun ProjectEngine.markEnded(started: RunResponse) = ended(started.id)
