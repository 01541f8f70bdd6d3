package com.altatix.findbugs.runner

import com.altatix.client.response.RunConfigurationResponse
import com.altatix.findbugs.FindBugsException
import com.altatix.runner.Runner
import java.nio.file.Path

class AppRunners(
    private val runner: Runner,
) {

    /** Every saved runner for a folder, described. */
    suspend fun list(root: Path): List<AppRunner> {
        val saved = runner.configurations(root)
        return saved.map { described(it, saved) }
    }

    /** One runner, described. Throws [FindBugsException] if it is not here. */
    suspend fun one(root: Path, named: String): AppRunner {
        val (it, saved) = find(root, named)
        return described(it, saved)
    }

    /**
     * Start a runner by its id. A group fans out, and the touched runners are returned so all of
     * them can be shown coming up.
     */
    suspend fun start(root: Path, named: String): List<AppRunner> {
        val (it, saved) = find(root, named)
        // The returned states are read from runner.runs as it stands when startAll returns.
        runner.startAll(it.id)
        return touched(it, saved)
    }

    /** Stop a runner (or the children of a group), described afterward. */
    suspend fun stop(root: Path, named: String): List<AppRunner> {
        val (it, saved) = find(root, named)
        runner.stopAll(it.id)
        return touched(it, saved)
    }

    /**
     * Match a name loosely: an exact id of a runner in this folder first, then a single
     * case-insensitive name match.
     */
    private suspend fun find(
        root: Path,
        named: String,
    ): Pair<RunConfigurationResponse, List<RunConfigurationResponse>> {
        val saved = runner.configurations(root)
        // Surrounding spaces are dropped before both the id and the name checks.
        val asked = named.trim()
        // An exact id wins even when another runner's name also matches it. A name shared by two
        // runners, ignoring case, matches nothing and falls through to the 400 error, whose
        // message lists every name so the caller can choose.
        val found =
            saved.firstOrNull { it.id == asked }
                ?: saved.singleOrNull { it.definition.name.equals(asked, ignoreCase = true) }
            ?: throw FindBugsException(
                400,
                if (saved.isEmpty()) {
                    "This folder has no saved runner. Start the app the way the project does."
                } else {
                    "No runner is named `$asked`. The folder's runners: " +
                        saved.joinToString { "`${it.definition.name}`" } +
                        "."
                },
            )
        return found to saved
    }

    /** The target and, for a group, its member runners, described. */
    private fun touched(
        target: RunConfigurationResponse,
        saved: List<RunConfigurationResponse>,
    ): List<AppRunner> {
        val ids = setOf(target.id) + target.definition.launch.members
        // Filtering saved keeps the folder's order and drops member ids not saved here.
        return saved.filter { it.id in ids }.map { described(it, saved) }
    }

    private fun described(
        configuration: RunConfigurationResponse,
        saved: List<RunConfigurationResponse>,
    ): AppRunner {
        val launch = configuration.definition.launch
        // Only runs with no endedAt count as live.
        val active = runner.runs.value.filter { it.endedAt == null }
        val own = active.firstOrNull { it.configurationId == configuration.id }
        val members =
            if (launch.mode == GROUP) saved.filter { it.id in launch.members } else emptyList()
        // A null executable is dropped, so "npm" with args ["run", "dev"] gives "npm run dev".
        val command =
            when {
                launch.mode == GROUP -> "starts together: " + members.joinToString { it.definition.name }
                launch.mode == "shell" -> launch.command.orEmpty()
                else -> (listOfNotNull(launch.executable) + launch.args).joinToString(" ")
            }
        // A runner with no live run of its own takes the state of the first live member run, else
        // STOPPED. The live run's appUrl also beats the saved one.
        return AppRunner(
            id = configuration.id,
            name = configuration.definition.name,
            command = command,
            state = own?.state ?: active.firstOrNull { run -> members.any { it.id == run.configurationId } }?.state ?: STOPPED,
            appUrl = own?.appUrl ?: configuration.definition.appUrl,
            toolchain = if (launch.mode == GROUP) GROUP else configuration.definition.toolchain,
        )
    }

    companion object {
        const val STOPPED = "stopped"
        const val GROUP = "group"
    }
}
