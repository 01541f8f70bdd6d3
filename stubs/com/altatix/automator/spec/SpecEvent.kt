// Replaces the maker's spec events: what a running Playwright spec reports, in order.
package com.altatix.automator.spec

sealed interface SpecEvent {
    /** A test began. */
    data class Began(val title: String) : SpecEvent

    /** A `test.step` of the test began or ended; [error] is its message when it failed. */
    data class StepBegan(val title: String) : SpecEvent
    data class StepEnded(val title: String, val error: String?) : SpecEvent

    /** A page action (`page.goto`, `click`, an `expect`) began or ended. */
    data class ActionBegan(val title: String) : SpecEvent
    data class ActionEnded(val title: String, val error: String?, val durationMs: Long) : SpecEvent

    /** An error, with the spec's line and the code around it when known. */
    data class Failed(val message: String, val line: Int?, val snippet: String?) : SpecEvent

    /** A test ended. */
    data class TestEnded(val status: SpecStatus, val durationMs: Long) : SpecEvent

    /** The run ended; [output] is what it printed besides its events. */
    data class Ended(val status: SpecStatus, val output: String?) : SpecEvent

    /** The run could not happen or stopped without an end: [reason] says why. */
    data class CouldNotRun(val reason: String?, val output: String?) : SpecEvent
}
