package com.altatix.findbugs.run

import com.altatix.client.response.RunResponse

/** True once the run with this id is listed and has ended. */
internal fun List<RunResponse>.hasEndedRun(
  id: String,
): Boolean = any { it.id == id && it.endedAt != null }
