/*
 * Drives StepProgress one log line at a time over a parsed flow, and after each line checks
 * whether it reported a change and the status of every step mark. The flow has one onFlowStart
 * hook step and four main steps, so there are five marks with the hook mark first. Lines for
 * commands the flow file does not list, commands nested inside runFlow, non-log text and commands
 * after a failure leave every mark as it was.
 */
package com.altatix.findbugs.step

import com.altatix.findbugs.step.StepStatus.COMPLETED
import com.altatix.findbugs.step.StepStatus.FAILED
import com.altatix.findbugs.step.StepStatus.PENDING
import com.altatix.findbugs.step.StepStatus.RUNNING
import kotlin.test.Test
import kotlin.test.assertEquals

class StepProgressTest {
    /**
     * Builds the line the console listener logs when a command starts; end builds the finishing
     * line, whose status word the caller appends or leaves off.
     */
    private fun start(what: String) = "10:00:00.000 [ INFO] maestro.cli.runner.CliConsoleListener.onCommandStart: $what RUNNING"

    private fun end(what: String) = "10:00:00.000 [ INFO] maestro.cli.runner.CliConsoleListener.onCommandFinished: $what"

    @Test
    fun `log lines move the hook and main steps, nested commands, failures and late status words`() {
        val steps = FlowSteps.parse("onFlowStart:\n  - clearState\nappId: x\n---\n- launchApp\n- runFlow: a.yaml\n- tapOn: Go\n- back\n")!!
        assertEquals(FlowSteps(listOf(2), listOf(5, 6, 7, 8)), steps)
        val progress = StepProgress(steps)
        // Feeds one line, then checks the change flag and all five statuses in order; the line
        // itself is the assertion message, so a failure names the line that went wrong.
        fun after(line: String, changed: Boolean, vararg marks: StepStatus) {
            assertEquals(changed, progress.line(line), line)
            assertEquals(marks.toList(), progress.marks().map { it.status }, line)
        }
        // Define variables and Apply configuration are not steps of the file, so neither their
        // start nor their finish moves a mark.
        after(start("Define variables"), false, PENDING, PENDING, PENDING, PENDING, PENDING)
        after(end("Define variables COMPLETED"), false, PENDING, PENDING, PENDING, PENDING, PENDING)
        after(start("Clear state"), true, RUNNING, PENDING, PENDING, PENDING, PENDING)
        after(end("Clear state COMPLETED"), true, COMPLETED, PENDING, PENDING, PENDING, PENDING)
        after(start("Apply configuration"), false, COMPLETED, PENDING, PENDING, PENDING, PENDING)
        after(end("Apply configuration COMPLETED"), false, COMPLETED, PENDING, PENDING, PENDING, PENDING)
        after(start("Launch app"), true, COMPLETED, RUNNING, PENDING, PENDING, PENDING)
        after(end("Launch app COMPLETED"), true, COMPLETED, COMPLETED, PENDING, PENDING, PENDING)
        after(start("Run flow a.yaml"), true, COMPLETED, COMPLETED, RUNNING, PENDING, PENDING)
        // Tap on OK runs inside a.yaml, so the runFlow mark stays RUNNING through it, and also
        // after Run flow a.yaml finishes without a status word.
        after(start("Tap on OK"), false, COMPLETED, COMPLETED, RUNNING, PENDING, PENDING)
        after(end("Tap on OK COMPLETED"), false, COMPLETED, COMPLETED, RUNNING, PENDING, PENDING)
        after(end("Run flow a.yaml"), false, COMPLETED, COMPLETED, RUNNING, PENDING, PENDING)
        after("not a log entry", false, COMPLETED, COMPLETED, RUNNING, PENDING, PENDING)
        // Starting the next main command is what closes the runFlow mark as COMPLETED.
        after(start("Tap on Go"), true, COMPLETED, COMPLETED, COMPLETED, RUNNING, PENDING)
        // A finish line with no status word leaves Tap on Go running; the bare FAILED line after
        // it is what fails the mark.
        after(end("Tap on Go"), false, COMPLETED, COMPLETED, COMPLETED, RUNNING, PENDING)
        after("Element not found FAILED", true, COMPLETED, COMPLETED, COMPLETED, FAILED, PENDING)
        // Once a step has failed, later commands and their COMPLETED words change nothing.
        after(start("Stop app"), false, COMPLETED, COMPLETED, COMPLETED, FAILED, PENDING)
        after(end("Stop app COMPLETED"), false, COMPLETED, COMPLETED, COMPLETED, FAILED, PENDING)
    }
}
