package com.altatix.findbugs.engine

import kotlinx.coroutines.Deferred

/**
 * Waits for the output collector to finish.
 */
internal suspend fun awaitOutput(output: Deferred<Unit>) {
    // Rethrows the collector's failure, or cancellation if it was cancelled.
    output.await()
}
