package com.altatix.findbugs.engine

import com.altatix.client.response.RunResponse

/** Asks Runner to stop the [started] run. */
internal suspend fun ProjectEngine.stopRun(started: RunResponse): RunResponse = runner.stop(started.id)
