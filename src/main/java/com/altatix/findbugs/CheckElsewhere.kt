package com.altatix.findbugs

import com.altatix.findbugs.runner.RunnerProposal

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first

// wait for an in-flight run of exactly our proposed runner, then auto-confirm true.
// Skipped for a draft: only an existing named runner is watched.
internal suspend fun FindBugs.checkElsewhere(
    proposal: RunnerProposal,
    answer: CompletableDeferred<Boolean>,
) {
    if (proposal.draft != null) return
    // Suspends until some runs snapshot shows an unended run of this runner.
    runner.runs.first { runs -> hasRunningFor(runs, proposal) }
    // Has no effect if the answer was already settled.
    answer.complete(true)
}
