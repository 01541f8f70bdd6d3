package com.altatix.findbugs.run

import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroRun
import java.nio.file.Path

/** Starts the Maestro flow on the given device. */
private suspend fun startRun(checks: MaestroChecks, root: Path, flow: MaestroFlow, device: String): MaestroRun =
    checks.pilot.start(root, flow, device)
