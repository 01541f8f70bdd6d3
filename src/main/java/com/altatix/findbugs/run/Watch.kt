package com.altatix.findbugs.run

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Watches beside the work of this scope: [block] runs as a child, which the scope cancels when the
 * work fails or is cancelled, and which the caller cancels when the work ends. A watcher that
 * fails ends quietly: the work goes on without it.
 */
fun CoroutineScope.watch(block: suspend CoroutineScope.() -> Unit): Job = launch {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // What was watched is only shown, never needed.
    }
}
