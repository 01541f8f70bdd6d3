/*
 * Follows a stream of log lines and marks each line of the given flow steps as pending, running or
 * finished. Start and finish entries from the CLI console listener are matched by depth, so only
 * the outermost command claims a step. Steps are taken in order from a start part, then a main
 * part, then a complete part. The status word of a finish entry may arrive on a later line; the
 * ending flag carries that across calls to line.
 */
package com.altatix.findbugs.step

class StepProgress(private val steps: FlowSteps) {
    private val lines = steps.lines
    /**
     * One status per step line, all PENDING until a command claims that step.
     */
    private val status = MutableList(lines.size) { StepStatus.PENDING }

    private var part = Part.START
    private var startNext = 0
    private var mainNext = 0
    private var completeNext = 0
    /**
     * Number of commands started but not yet finished; nested commands keep the step of the
     * outermost one.
     */
    private var open = 0
    /**
     * Step index of the outermost running command, or null when it claimed none.
     */
    private var current: Int? = null
    private var ending = false

    fun marks(): List<FlowStep> = lines.mapIndexed { index, line -> FlowStep(line, status[index]) }

    /**
     * Returns true when any mark changed. A finish still waiting for its word is closed as
     * COMPLETED as soon as another listener entry arrives.
     */
    fun line(text: String): Boolean {
        val bracket = ENTRY.find(text)
        if (bracket == null) {
            if (!ending) return false
            // The status word is either the whole line or its last space-separated word.
            val word = END_WORDS.firstOrNull { text == it.name || text.endsWith(" " + it.name) } ?: return false
            ending = false
            return finished(word)
        }
        // Runs before ending is cleared, so the waiting command is closed before this entry is
        // handled.
        val unfinished = ending && finished(StepStatus.COMPLETED)
        ending = false
        val message = bracket.groupValues[2]
        return if (bracket.groupValues[1] == "onCommandStart") {
            started(message.removeSuffix(" RUNNING")) || unfinished
        } else {
            val word = END_WORDS.firstOrNull { message.endsWith(" " + it.name) }
            if (word == null) {
                // No status word yet: it is expected on a following line
                ending = true
                unfinished
            } else {
                finished(word) || unfinished
            }
        }
    }

    /**
     * "Define variables" claims no step, and "Apply configuration" claims none but switches to the
     * main part. Once every main step is used, the next command falls through to the complete
     * part.
     */
    private fun started(description: String): Boolean {
        open++
        if (open > 1) return false
        val slot = when (part) {
            Part.START ->
                when (description) {
                    DEFINE_VARIABLES -> null
                    APPLY_CONFIGURATION -> {
                        part = Part.MAIN
                        null
                    }
                    else -> slot(Part.START)
                }
            Part.MAIN ->
                if (mainNext < steps.main.size) {
                    slot(Part.MAIN)
                } else {
                    part = Part.COMPLETE
                    slot(Part.COMPLETE)
                }
            Part.COMPLETE -> slot(Part.COMPLETE)
        }
        current = slot
        if (slot == null) return false
        status[slot] = StepStatus.RUNNING
        return true
    }

    /**
     * A finish with no open command is ignored. FAILED sends all later commands to the complete
     * part, skipping the remaining main steps.
     */
    private fun finished(outcome: StepStatus): Boolean {
        if (open == 0) return false
        open--
        if (open > 0) return false
        val slot = current
        current = null
        if (outcome == StepStatus.FAILED) part = Part.COMPLETE
        if (slot == null) return false
        status[slot] = outcome
        return true
    }

    /**
     * Counters advance even past the end of their part, so extra commands get null. Main and
     * complete indexes are offset past the earlier parts: with two start steps, the second main
     * command maps to 2 + 1 = 3.
     */
    private fun slot(of: Part): Int? =
        when (of) {
            Part.START -> startNext.also { startNext++ }.takeIf { it < steps.start.size }
            Part.MAIN -> mainNext.also { mainNext++ }.takeIf { it < steps.main.size }?.let { steps.start.size + it }
            Part.COMPLETE ->
                completeNext.also { completeNext++ }.takeIf { it < steps.complete.size }
                    ?.let { steps.start.size + steps.main.size + it }
        }

    private enum class Part { START, MAIN, COMPLETE }

    private companion object {
        /**
         * Group 1 is the listener method, and group 2 is the message after the colon.
         */
        val ENTRY = Regex("""^\d{2}:\d{2}:\d{2}\.\d{3} \[\s*\w+] \S*CliConsoleListener\.(onCommandStart|onCommandFinished): (.*)$""")
        val END_WORDS = listOf(StepStatus.COMPLETED, StepStatus.FAILED, StepStatus.WARNED, StepStatus.SKIPPED)
        const val DEFINE_VARIABLES = "Define variables"
        const val APPLY_CONFIGURATION = "Apply configuration"
    }
}
