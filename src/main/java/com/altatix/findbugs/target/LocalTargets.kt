/*
 * Finds local Android devices through adb and booted iOS simulators through simctl, and lists
 * local app origins through LocalApps. Both device queries run at once and go through capture,
 * which gives a command three seconds and turns a failed run, a timeout or a nonzero exit into
 * null. A null output then becomes an empty device list. The adb path resolved here is also used
 * by other callers in the package.
 */
package com.altatix.findbugs.target

import com.altatix.client.Json
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

private val PROCESSES: Processes = LocalProcesses()

object LocalTargets {

    /** Locally visible devices. Absent on a machine with no adb/simctl, never a fabricated device. */
    suspend fun devices(): List<TestDevice> = coroutineScope {
        // Both lookups run concurrently inside the scope, and Android devices come first in the
        // combined list.
        val android = async { androidDevices() }
        val ios = async { iosDevices() }
        android.await() + ios.await()
    }

    /** Local origins found by [LocalApps], mapped to their URLs. */
    suspend fun origins(
        hints: List<String> = emptyList(),
        excludePort: Int? = null,
        root: Path? = null,
        runners: Map<Long, String> = emptyMap(),
    ): List<String> {
        // A null port gives an empty set, so no port is excluded.
        val excluded = setOfNotNull(excludePort)
        return LocalApps.find(root, hints, excluded, runners).map { it.url }
    }

    internal fun adb(): String {
        val home = Path.of(System.getProperty("user.home"))
        // Order matters: the first root whose platform-tools holds an executable adb wins.
        val sdkRoots = buildList {
            // environment-provided SDK roots first, then common install locations
            System.getenv("ANDROID_HOME")?.let { add(Path.of(it)) }
            System.getenv("ANDROID_SDK_ROOT")?.let { add(Path.of(it)) }
            add(home.resolve("Library/Android/sdk"))
            add(home.resolve("Android/Sdk"))
            add(home.resolve("AppData/Local/Android/Sdk"))
        }
        val executable = if (System.getProperty("os.name").startsWith("Windows")) "adb.exe" else "adb"
        val sdk = sdkRoots
            .map { it.resolve("platform-tools").resolve(executable) }
            .firstOrNull { Files.isExecutable(it) }
        // With no SDK found, the bare name is left for the process runner to resolve.
        return sdk?.toString() ?: executable
    }

    private suspend fun androidDevices(): List<TestDevice> {
        // adb() probes the file system, so it runs on the IO dispatcher.
        val adb = runInterruptible(Dispatchers.IO) { adb() }
        val out = capture(listOf(adb, "devices", "-l")).orEmpty()
        return out.lineSequence().mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"))
            // For "emulator-5554 device model:Pixel_7", parts[1] is "device" and the model becomes
            // "Pixel 7"; the header "List of devices attached" has "of" there and is dropped.
            if (parts.getOrNull(1) != "device") return@mapNotNull null // offline/unauth excluded
            val serial = parts.first()
            val model = parts.firstOrNull { it.startsWith("model:") }?.substringAfter(':')?.replace('_', ' ')
            TestDevice(serial, model ?: serial, TestDevice.ANDROID)
        }.toList()
    }

    private suspend fun iosDevices(): List<TestDevice> {
        // simctl exists only on macOS.
        if (!System.getProperty("os.name").startsWith("Mac")) return emptyList()
        val json = capture(listOf("/usr/bin/xcrun", "simctl", "list", "devices", "booted", "-j")) ?: return emptyList()
        // Malformed or unexpected JSON yields no simulators rather than an error.
        return runCatching {
            Json.mapper.readTree(json).path("devices").properties().flatMap { (_, devices) ->
                devices.mapNotNull<JsonNode, TestDevice> { device ->
                    val udid = device.path("udid").asString()
                    if (udid.isBlank() || device.path("state").asString() != "Booted") return@mapNotNull null
                    // A missing name falls back to the udid.
                    TestDevice(udid, device.path("name").asString(udid), TestDevice.IOS)
                }
            }
        }.getOrDefault(emptyList())
    }

    // a hung adb/simctl must not wedge device discovery
    private suspend fun capture(args: List<String>): String? = try {
        val result = PROCESSES.run(ProcessSpec(args), 3.seconds)
        // A nonzero exit is treated like a failed run.
        result.output.takeIf { result.ok }
    } catch (failure: ProcessFailure) {
        null
    }
}
