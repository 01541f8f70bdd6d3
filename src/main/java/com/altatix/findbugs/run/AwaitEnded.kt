package com.altatix.findbugs.run

import com.altatix.client.response.RunResponse

/** Waits until the run has ended and returns it. */
suspend fun MaestroChecks.awaitEnded(
  id: String,
): RunResponse = ended(id)
