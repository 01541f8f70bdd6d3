package com.altatix.findbugs.run

import kotlinx.coroutines.Deferred

/** Awaits the path the log was saved to. */
suspend fun logPathOf(
  output: Deferred<String>,
): String = output.await()
