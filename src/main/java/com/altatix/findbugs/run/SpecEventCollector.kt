/*
 * Turns a stream of SpecEvent values into indented console lines through say, and into results
 * stored in shared Ref holders and the failures list. Began records the title that later failure
 * lines are prefixed with. Ended maps the runner status onto CheckStatus. CouldNotRun sets only
 * the printed output and error and leaves status unchanged.
 */
package com.altatix.findbugs.run

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecStatus

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class SpecEventCollector(
    private val title: Ref.ObjectRef<String?>,
    private val say: suspend (String) -> Unit,
    private val opened: Ref.BooleanRef,
    private val lost: Ref.BooleanRef,
    private val failures: MutableList<String>,
    private val printed: Ref.ObjectRef<String?>,
    private val status: Ref.ObjectRef<CheckStatus>,
    private val error: Ref.ObjectRef<String?>,
) : FlowCollector<SpecEvent> {
    override suspend fun emit(event: SpecEvent) {
        when (event) {
            is SpecEvent.Began -> {
                title.element = event.title
                say("Test: ${event.title}")
            }
            is SpecEvent.StepBegan -> say("  Step: ${event.title}")
            is SpecEvent.StepEnded -> {
                if (event.error != null) say("  Step failed: ${event.title}")
            }
            is SpecEvent.ActionBegan -> {}
            is SpecEvent.ActionEnded -> {
                if (event.error == null) {
                    // opened reflects only the latest successful action: a Navigate action sets it
                    // to true and any other success resets it to false, while failed actions leave
                    // it as it was.
                    opened.element = event.title.startsWith("Navigate")
                    say("    ok      ${event.title} (${event.durationMs} ms)")
                } else {
                    say("    FAILED  ${event.title} (${event.durationMs} ms)")
                }
            }
            is SpecEvent.Failed -> {
                // lost latches: once a failure arrives while opened is true, it stays true for the
                // rest of the run.
                lost.element = lost.element || opened.element
                val line = if (event.line == null) "" else " (line ${event.line})"
                failures += "${title.element}: ${event.message}$line"
                say(event.message)
                event.snippet?.let { say(it) }
            }
            is SpecEvent.TestEnded -> {
                // For example, a status named TIMED_OUT prints as "timed out".
                val word = event.status.name.lowercase().replace('_', ' ')
                say("  $word in ${event.durationMs} ms")
            }
            is SpecEvent.Ended -> {
                printed.element = event.output
                status.element =
                    when (event.status) {
                        SpecStatus.PASSED -> CheckStatus.PASSED
                        SpecStatus.FAILED, SpecStatus.TIMED_OUT -> CheckStatus.FAILED
                        SpecStatus.SKIPPED, SpecStatus.INTERRUPTED -> CheckStatus.BLOCKED
                    }
                // Only skipped or interrupted runs set error here; INTERRUPTED, for example, gives
                // "The test was interrupted: nothing was checked."
                if (status.element == CheckStatus.BLOCKED) {
                    error.element = "The test was ${event.status.name.lowercase()}: nothing was checked."
                }
                // Ensures that a FAILED status carries at least one failure line even when no
                // Failed event arrived.
                if (status.element == CheckStatus.FAILED && failures.isEmpty()) {
                    failures += "${title.element}: the run failed; the console has what the runner printed."
                }
            }
            is SpecEvent.CouldNotRun -> {
                printed.element = event.output
                error.element = event.reason
            }
        }
    }
}
