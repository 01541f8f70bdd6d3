package com.altatix.findbugs

import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.HuntEntry
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * The body of one run: start its checks and collect their events, then always finish with a
 * terminal event, the channel closed and the run forgotten.
 */
internal suspend fun CoroutineScope.findBugsRunBody(
    by: String,
    bugs: FindBugs,
    root: Path,
    test: TestRef,
    device: String?,
    watched: () -> Boolean,
    outcome: CompletableDeferred<CheckEvent>,
    told: Channel<CheckEvent>,
    named: List<String>,
) {
    // The collector fills this in once the run has an id. It stays null if the checks fail before
    // then, so nothing is stopped or removed.
    val id = Ref.ObjectRef<String?>()
    // A run by an agent carries the hunt it happened under. A run by the user carries none.
    val hunt = if (by == HuntEntry.AGENT) bugs.agentHunt(root) else null
    try {
        bugs.checks.start(root, test, device, watched).collect(
            RunEventCollector(id, bugs, this, outcome, root, test, named, by, hunt, told),
        )
    } finally {
        if (!outcome.isCompleted) {
            // NonCancellable lets the run still be abandoned while this coroutine is being cancelled.
            id.element?.let { called -> withContext(NonCancellable) { bugs.abandonRun(called) } }
            val done = CheckEvent(CheckEvent.STOPPED, id.element, test.label)
            // The run ended without reporting a result, killed from outside or thrown. Report one.
            outcome.complete(done)
            told.trySend(done)
            bugs.events.tryEmit(done)
        }
        id.element?.let { bugs.going.remove(it) }
        // Closed only after any terminal event is sent, so readers receive it before the closed
        // state.
        told.close()
        bugs.prune()
    }
}
