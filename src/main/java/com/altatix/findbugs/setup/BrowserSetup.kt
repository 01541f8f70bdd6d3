package com.altatix.findbugs.setup

import com.altatix.client.Json
import com.altatix.findbugs.FindBugsException
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlin.io.path.name
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/**
 * The browser-and-driver question of this machine, answered by the driver manager Selenium ships:
 * which Chrome the tools will drive, and which ChromeDriver matches it.
 *
 * Two calls for the same two questions. [state] asks offline and never touches the network: a
 * driver already on hand answers it, and without one the answer has no driver rather than a
 * download. [install] lets the manager fetch a driver, and fails when none results. A null answer
 * means the manager could not be found, started or understood, or did not answer in time.
 */
internal class BrowserSetup(
    private val data: Path,
    private val distribution: Path,
    private val processes: Processes = LocalProcesses(),
) {
    /** What this machine already holds, asked of Selenium Manager without reaching the network. */
    suspend fun state(): BrowserState? = ask(listOf("--offline"), timeoutSeconds = 15)

    /** [state], after putting a matching driver on hand when the cache does not already hold one. */
    suspend fun install(): BrowserState? =
        ask(listOf("--avoid-browser-download"), timeoutSeconds = 180).also {
            // install never hands back a null or driverless answer. A manager that is missing,
            // hung or unreadable also ends in this 502.
            if (it?.driver == null) {
                throw FindBugsException(
                    502,
                    "A ChromeDriver for this machine's Chrome could not be fetched. " +
                        "Check the network and try again.",
                )
            }
        }

    /**
     * Runs the driver manager for Chrome with JSON output and without stats, plus the given
     * options, and reads the browser and driver paths from its answer.
     */
    private suspend fun ask(options: List<String>, timeoutSeconds: Long): BrowserState? {
        val manager = runInterruptible(Dispatchers.IO) { manager() } ?: return null
        val command = buildList {
            add(manager.toString())
            addAll(listOf("--browser", "chrome", "--output", "json", "--avoid-stats"))
            addAll(options)
        }
        val output = try {
            processes.run(ProcessSpec(command), timeoutSeconds.toDuration(DurationUnit.SECONDS)).output
        } catch (failed: ProcessFailure.NotStarted) {
            System.err.println("The driver manager could not be started ($failed)")
            return null
        } catch (timedOut: ProcessFailure.TimedOut) {
            // A timeout is reported only as the null answer, with no message.
            return null
        }
        return try {
            // path() yields a missing node rather than null, so an absent "result" gives a state
            // with both paths null.
            val result = Json.mapper.readTree(output).path("result")
            // Both paths are probes of the filesystem, so off the callers' threads.
            runInterruptible(Dispatchers.IO) {
                BrowserState(
                    browser = result.regularFilePath("browser_path"),
                    driver = result.regularFilePath("driver_path"),
                )
            }
        } catch (e: JacksonException) {
            System.err.println("The driver manager answered something unexpected ($e)")
            null
        }
    }

    /**
     * Selenium Manager ships as a jar carrying one native binary per platform; the jar is found by
     * listing the distribution's `lib` folder. The binary is unpacked once under the data folder
     * and made executable.
     */
    private fun manager(): Path? {
        val lib = distribution.resolve("lib")
        if (!Files.isDirectory(lib)) return null
        val jar = try {
            // When several manager jars are present, whichever the listing yields first is used.
            Files.list(lib).use { files -> files.filter { it.isManagerJar() }.findFirst().orElse(null) }
        } catch (e: IOException) {
            null
        } ?: return null
        val os = System.getProperty("os.name").lowercase()
        val arch = System.getProperty("os.arch").lowercase()
        val arm = arch == "aarch64" || arch == "arm64"
        // Anything not matched as mac or windows is taken for Linux. Only Linux picks a binary by
        // architecture.
        val (dir, binary) = when {
            "mac" in os -> "macos" to "selenium-manager"
            "win" in os -> "windows" to "selenium-manager.exe"
            else -> (if (arm) "linux-arm64" else "linux-x86_64") to "selenium-manager"
        }
        // The folder is named after the jar, so selenium-manager-a.jar unpacks to
        // bin/selenium-manager-a/, and a different jar gets its own copy.
        val unpacked = data.resolve("bin").resolve(jar.name.removeSuffix(".jar")).resolve(binary)
        // Only an executable copy is reused. A file left non-executable is extracted again over
        // itself.
        if (Files.isExecutable(unpacked)) return unpacked
        return try {
            ZipFile(jar.toFile()).use { zip ->
                val entry = zip.getEntry("org/openqa/selenium/manager/$dir/$binary") ?: return null
                Files.createDirectories(unpacked.parent)
                zip.getInputStream(entry).use { input ->
                    Files.copy(input, unpacked, StandardCopyOption.REPLACE_EXISTING)
                }
                // Only the owner gets execute permission. The result is not checked, so a failure
                // shows up later as a start failure.
                unpacked.toFile().setExecutable(true, true)
                unpacked
            }
        } catch (failed: IOException) {
            System.err.println("The driver manager could not be unpacked ($failed)")
            null
        }
    }

    /**
     * A missing, blank or whitespace-only field, or a path that is not a regular file, becomes
     * null.
     */
    private fun JsonNode.regularFilePath(field: String): String? =
        path(field).asString("").trim()
            .takeIf { it.isNotEmpty() && Files.isRegularFile(Path.of(it)) }

    private fun Path.isManagerJar(): Boolean =
        name.startsWith("selenium-manager-") && name.endsWith(".jar")
}
