package com.altatix.findbugs.run

import java.nio.file.Path

/** Saves the run's console log and returns its path. */
suspend fun MaestroChecks.saveOutput(
  id: String,
  console: Path,
  onOutput: suspend (String, Path) -> Unit,
): String = saveLog(id, console, onOutput)
