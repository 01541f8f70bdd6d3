package com.altatix.findbugs.run

/** Saves the run's evidence. */
suspend fun MaestroChecks.saveEvidence(
  evidence: RunEvidence,
) {
  // Errors from history.save are not caught here; they reach the caller.
  history.save(evidence)
}
