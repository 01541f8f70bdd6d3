// Replaces the maker's mobile pilot module: starts `maestro test` through the runner, reporting into the run's folder.
package com.altatix.mobilepilot

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.runner.Runner
import com.altatix.runner.RunnerException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts Maestro flows through [runner]. Each run gets its own folder `<data>/runs/<run id>/`, where Maestro
 * runs and writes `report.xml` (JUnit), `logs/maestro.log` and its screenshots; a draft is written there first.
 */
class MaestroPilot(
    private val runner: Runner,
    data: Path,
    distribution: Path,
    private val maestro: MaestroInstall = MaestroInstall(distribution),
) {
    private val runs = data.toAbsolutePath().normalize().resolve("runs")

    /** Starts [flow] on [device], or in the browser when there is none. */
    suspend fun start(root: Path, flow: MaestroFlow, device: String?): MaestroRun {
        val id = UUID.randomUUID().toString()
        val folder = runs.resolve(id)
        val (cli, file) = withContext(Dispatchers.IO) {
            val cli = maestro.find()
                ?: throw RunnerException(503, "Maestro is not installed. Install it (`install maestro`), then run again.")
            Files.createDirectories(folder)
            cli to when (flow) {
                is MaestroFlow.File -> root.resolve(flow.path).toAbsolutePath().normalize()
                is MaestroFlow.Draft -> folder.resolve("draft.yaml").also { Files.writeString(it, flow.yaml) }
            }
        }
        val report = folder.resolve("report.xml")
        // The device is a global option of the CLI, before the command.
        val args = device?.let { listOf("--device", it) }.orEmpty() +
            listOf("test", "--format", "junit", "--output", report.toString(), "--debug-output", folder.toString(), file.toString())
        val launch = RunConfigurationRequest.Launch("process", executable = cli.toString(), args = args, cwd = folder.toString())
        val run = runner.startUnsaved(root, "maestro test ${file.fileName}", RunConfigurationRequest("maestro test", launch), id)
        return MaestroRun(run, report)
    }
}
