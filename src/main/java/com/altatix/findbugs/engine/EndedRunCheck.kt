package com.altatix.findbugs.engine

import com.altatix.client.response.RunResponse

/**
 * Whether [runs] holds the run [id] and that run has an end time.
 */
internal fun endedRunCheck(
    runs: List<RunResponse>,
    id: String,
): Boolean = runs.any { it.id == id && it.endedAt != null }
