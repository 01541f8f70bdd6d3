package com.altatix.findbugs.engine

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunResponse

import java.nio.file.Path
import java.util.UUID

/** Starts an unsaved Runner run of [definition] in [root]. */
internal suspend fun ProjectEngine.startRun(root: Path, definition: RunConfigurationRequest): RunResponse =
    runner.startUnsaved(root, "find-bugs:tests:${UUID.randomUUID()}", definition)
