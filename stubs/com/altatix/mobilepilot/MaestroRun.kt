// Replaces the maker's mobile pilot module: a started Maestro run.
package com.altatix.mobilepilot

import com.altatix.client.response.RunResponse
import java.nio.file.Path

/** The runner's [run] of `maestro test` and where its JUnit [report] lands; the report's folder is the run's folder. */
data class MaestroRun(val run: RunResponse, val report: Path)
