package com.altatix.findbugs.run

import com.altatix.mobilepilot.MaestroRun

/** Returns the run's pid, or the one from runner.run when the started run has none. */
suspend fun MaestroChecks.showingPid(
  started: MaestroRun,
): Long? {
  val pid = started.run.pid

  if (pid != null) {
    return pid
  }

  val id = started.run.id

  // Looks the run up again by id; this pid may still be null.
  return runner.run(id).pid
}
