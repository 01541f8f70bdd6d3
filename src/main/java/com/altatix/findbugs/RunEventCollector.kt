package com.altatix.findbugs

import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.run.RunStart

import java.nio.file.Path

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.job

// the collection block of a run: reads the run from the first run event, registers the Going
// owner, records the begin, rewrites each result through verdict(), emits it, mirrors it to the
// caller channel, and completes the verdict on the result
internal class RunEventCollector(
    private val id: Ref.ObjectRef<String?>,
    private val bugs: FindBugs,
    private val scope: CoroutineScope,
    private val outcome: CompletableDeferred<CheckEvent>,
    private val root: Path,
    private val test: TestRef,
    private val named: List<String>,
    private val by: String,
    private val hunt: String?,
    private val told: Channel<CheckEvent>,
) : FlowCollector<CheckEvent> {
    override suspend fun emit(value: CheckEvent) {
        val run = value.run
        // Only the first event carrying a run id claims it; later ids never re-register or begin
        // again.
        if (id.element == null && run != null) {
            id.element = run
            // Registered before the first emit, so the going entry already exists when listeners
            // see this event.
            bugs.going[run] = FindBugs.Going(scope.coroutineContext.job, outcome)
            if (value.type != CheckEvent.RESULT) {
                // a result event records no begin; any other first event starts the history row
                bugs.history.begin(
                    RunStart(
                        id = run,
                        root = bugs.key(root),
                        flow = test.label,
                        engine = bugs.engineOf(test),
                        startedAt = System.currentTimeMillis(),
                        checks = named,
                        by = by,
                        hunt = hunt,
                    ),
                )
            }
        }
        val shown = if (value.type == CheckEvent.RESULT) bugs.verdict(root, value, named, by, hunt, test) else value
        bugs.events.emit(shown)
        // trySend never suspends; if the channel cannot take the event, the caller simply misses
        // it.
        told.trySend(shown)
        // Only the first result settles the outcome; later complete calls return false.
        if (shown.type == CheckEvent.RESULT) outcome.complete(shown)
    }
}
