// Replaces the maker's mobile pilot module: finds the Maestro CLI, and installs the stand-in for it (stubs/maestro/maestro).
package com.altatix.mobilepilot

import com.altatix.runner.RunnerException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds Maestro: the [setting] (`FIND_BUGS_MAESTRO`, a path to the CLI), then `~/.maestro/bin/maestro` where
 * Maestro installs itself, then `maestro` on the PATH. [install] copies the stand-in of the distribution
 * (`stubs/maestro/maestro` in it or beside it) to `~/.maestro/bin/maestro`.
 */
class MaestroInstall(
    /** The folder of the service's jar by default. */
    private val distribution: Path = Path.of(MaestroInstall::class.java.protectionDomain.codeSource.location.toURI()).parent,
    private val setting: String? = System.getenv("FIND_BUGS_MAESTRO"),
    private val home: Path = Path.of(System.getProperty("user.home")),
) {
    val label = "the Maestro CLI"

    fun installed(): Boolean = find() != null

    /** The Maestro CLI to run, or null when there is none. */
    fun find(): Path? {
        val path = System.getenv("PATH").orEmpty().split(':').filter { it.isNotEmpty() }.map { Path.of(it, "maestro") }
        return (listOfNotNull(setting?.takeIf { it.isNotBlank() }?.let { Path.of(it) }, installed) + path)
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }

    suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
        val source = withContext(Dispatchers.IO) {
            listOf(distribution, distribution.toAbsolutePath().normalize().parent ?: distribution)
                .map { it.resolve(STAND_IN) }.firstOrNull { Files.isRegularFile(it) }
        } ?: throw RunnerException(503, "No Maestro to install: $STAND_IN is not in $distribution or beside it.")
        val size = withContext(Dispatchers.IO) { Files.size(source) }
        onProgress(InstallProgress("Copying $source to $installed", 0, size))
        try {
            withContext(Dispatchers.IO) {
                Files.createDirectories(installed.parent)
                Files.copy(source, installed, StandardCopyOption.REPLACE_EXISTING)
                installed.toFile().setExecutable(true)
            }
        } catch (e: IOException) {
            throw RunnerException(500, "Could not install Maestro at $installed: ${e.message}")
        }
        onProgress(InstallProgress("Installed $installed", size, size))
    }

    private val installed: Path get() = home.resolve(".maestro/bin/maestro")

    private companion object {
        const val STAND_IN = "stubs/maestro/maestro"
    }
}
