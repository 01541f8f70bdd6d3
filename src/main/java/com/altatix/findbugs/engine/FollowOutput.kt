/*
 * Streams the started run's output pages from Runner into an OutputCollector, suspending until
 * that flow completes.
 */
package com.altatix.findbugs.engine

import com.altatix.client.response.RunResponse

import java.nio.file.Path

internal suspend fun ProjectEngine.followOutput(
    started: RunResponse,
    printed: StringBuilder,
    live: RunLive,
    console: Path,
) {
    runner.follow(started.id).collect(OutputCollector(printed, live, console))
}
