package com.altatix.findbugs.target

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Asks the device's own package database, through whichever command line tool holds it. */
class LocalInstalledApps(
    private val processes: Processes = LocalProcesses(),
    private val xcrun: String = "/usr/bin/xcrun",
) : InstalledApps {

    /**
     * True or false only when the tool answers clearly; null means unknown.
     */
    override suspend fun has(device: TestDevice, appId: String): Boolean? {
        // Identifiers outside a conservative alphabet are not asked about at all.
        if (!APP_ID.matches(appId)) return null
        return if (device.platform == TestDevice.IOS) simulator(device.id, appId) else android(device.id, appId)
    }

    private suspend fun android(serial: String, appId: String): Boolean? {
        // Resolving adb runs on the IO dispatcher and can be interrupted on cancellation.
        val adb = runInterruptible(Dispatchers.IO) { LocalTargets.adb() }
        val result = ask(listOf(adb, "-s", serial, "shell", "pm", "path", appId)) ?: return null

        // `pm path` prints a `package:` line when the package is installed and prints nothing otherwise.
        val paths = result.output.lineSequence().any { it.startsWith("package:") }
        return when {
            paths -> true
            // An unknown package is answered as absent. Anything else, a dead device, a missing shell, is
            // left unknown.
            result.exitCode == 1 && result.output.isBlank() -> false
            else -> null
        }
    }

    private suspend fun simulator(udid: String, appId: String): Boolean? {
        // A missing application shows up in the output as status two or as a missing file.
        val result = ask(listOf(xcrun, "simctl", "get_app_container", udid, appId)) ?: return null
        return when {
            result.ok -> true
            result.output.contains("code=2") || result.output.contains("No such file or directory") -> false
            else -> null
        }
    }

    /**
     * Cancellation is rethrown so the caller stops; a ProcessFailure becomes null, an unknown
     * answer.
     */
    private suspend fun ask(command: List<String>): ProcessResult? = try {
        // Stderr is merged so error text reaches output, where the "code=2" and missing file
        // checks look for it.
        processes.run(ProcessSpec(command, mergeStderr = true), WAIT)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ProcessFailure) {
        null
    }

    private companion object {
        val WAIT = 5.seconds

        // A conservative alphabet that keeps shell metacharacters out.
        val APP_ID = Regex("[A-Za-z0-9_][A-Za-z0-9._-]{0,254}")
    }
}
