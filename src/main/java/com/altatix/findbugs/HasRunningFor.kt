package com.altatix.findbugs

import com.altatix.client.response.RunResponse
import com.altatix.findbugs.runner.RunnerProposal

// a run counts when it targets our proposed runner and has not ended yet
internal fun hasRunningFor(
    runs: List<RunResponse>,
    proposal: RunnerProposal,
): Boolean = runs.any { it.configurationId == proposal.runner.id && it.endedAt == null }
