package com.altatix.findbugs.run

import com.altatix.client.response.RunResponse

/** Stops the run and returns the run record. */
suspend fun MaestroChecks.stopRun(
  id: String,
): RunResponse = runner.stop(id)
