package com.altatix.findbugs.step

/** One flow step and its status. */
data class FlowStep(
    val line: Int,
    val status: StepStatus,
)
