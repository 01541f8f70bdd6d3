/*
 * Tests how `MaestroChecks` turns a Maestro run into a status and picks a device, and how
 * `MaestroReport` reads a JUnit-style XML report. `checks` builds `MaestroChecks` over a temporary
 * home whose `maestro` is a shell script, so each flow sets its own outcome: the flow's `#report `
 * lines become the report file, and its `#exit ` line becomes the exit code. An `InstalledApps`
 * stub answers from a map keyed by device id, where null stands for "not known" and a missing
 * device also gives null.
 */
package com.altatix.findbugs.run

import com.altatix.findbugs.folder
import com.altatix.findbugs.target.InstalledApps
import com.altatix.findbugs.target.TestDevice
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.runner.Runner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class MaestroRulesTest {
    /**
     * Checks over a home whose Maestro writes the `#report ` lines of the flow as its report (none when
     * there are none) and exits with its `#exit ` line; the devices' apps are [apps].
     */
    private fun checks(apps: Map<String, Boolean?> = emptyMap()): MaestroChecks {
        // The temporary home has Maestro at `.maestro/bin/maestro`.
        val home = Files.createTempDirectory("find-bugs-home")
        val cli = Files.createDirectories(home.resolve(".maestro/bin")).resolve("maestro")
        Files.writeString(
            cli,
            """
            #!/bin/sh
            while [ ${'$'}# -gt 1 ]; do [ "${'$'}1" = --output ] && out=${'$'}2; shift; done
            sed -n 's/^#report //p' "${'$'}1" > "${'$'}out"; [ -s "${'$'}out" ] || rm "${'$'}out"
            exit ${'$'}(sed -n 's/^#exit //p' "${'$'}1")
            """.trimIndent() + "\n",
        )
        cli.toFile().setExecutable(true)
        val data = Files.createTempDirectory("find-bugs-data")
        val installed = object : InstalledApps {
            override suspend fun has(device: TestDevice, appId: String) = apps[device.id]
        }
        // `user.home` points at the temporary home only while `MaestroChecks` is built. `finally`
        // restores it even if construction throws.
        val before = System.getProperty("user.home")
        System.setProperty("user.home", home.toString())
        return try { MaestroChecks(Runner(data), data, Path.of("target").toAbsolutePath(), null, installed) } finally {
            System.setProperty("user.home", before)
        }
    }

    /**
     * Wraps the given test cases in one suite, as a `#report ` line.
     */
    private fun report(vararg cases: String) = "#report <testsuites><testsuite>${cases.joinToString("")}</testsuite></testsuites>"

    @Test
    fun `the report's statuses and failures, each failure named by its case`() {
        val file = Files.createTempFile("report", ".xml")
        Files.writeString(
            file,
            """<testsuites><testsuite>
              <testcase name="login" status="SUCCESS"/>
              <testcase name="cart" status="ERROR"><failure>  Assertion is false  </failure></testcase>
              <testcase name="pay" status="ERROR"><failure message="Timed out"/></testcase>
              <testcase name="menu" status="ERROR"><failure/></testcase>
            </testsuite></testsuites>""",
        )
        val read = MaestroReport.read(file)
        assertEquals(listOf("SUCCESS", "ERROR", "ERROR", "ERROR"), read.statuses)
        // Each failure is prefixed with its case name. Body text is trimmed, a `message` attribute
        // is used when there is no body, and an empty failure reads "Flow failed.".
        assertEquals(listOf("cart: Assertion is false", "pay: Timed out", "menu: Flow failed."), read.failures)
        Files.writeString(file, "<testsuite/>")
        // A report without the `testsuites` root is refused with `IllegalArgumentException`.
        assertFailsWith<IllegalArgumentException> { MaestroReport.read(file) }
    }

    @Test
    fun `a clean report passes, failures fail, and a setup failure, no case or no report blocks`() = runBlocking {
        val checks = checks()
        val root = folder()
        // Joins the given lines into the flow's header and appends one `launchApp` step.
        suspend fun ran(device: String?, vararg lines: String) = checks.run(root, MaestroFlow.Draft(lines.joinToString("\n") + "\n- launchApp\n"), device)

        val passed = ran(null, "#exit 0", report("""<testcase name="f" status="SUCCESS"/>"""))
        assertEquals(CheckStatus.PASSED to null, passed.status to passed.error)
        val failed = ran(null, "#exit 1", report("""<testcase name="f" status="ERROR"><failure>Assertion is false: "x" is visible</failure></testcase>"""))
        assertEquals(CheckStatus.FAILED to listOf("f: Assertion is false: \"x\" is visible"), failed.status to failed.failures)
        // The same exit code and failure shape as the failed case, but with a not-installed
        // message, so it is BLOCKED with a setup reason rather than FAILED.
        val setup = ran("emulator-9", "#exit 1", report("""<testcase name="f" status="ERROR"><failure>Package com.x is not installed</failure></testcase>"""))
        assertEquals(CheckStatus.BLOCKED, setup.status)
        assertContains(setup.error!!, "`com.x` is not installed on the device.")
        // Exit 0 with no test cases in the report is still BLOCKED.
        val empty = ran(null, "#exit 0", report())
        assertEquals(CheckStatus.BLOCKED, empty.status)
        assertContains(empty.error!!, "The browser test could not start.")
        // No report at all is BLOCKED without a verdict.
        val none = ran("emulator-9", "#exit 1")
        assertEquals(CheckStatus.BLOCKED to "The test ended without a verdict. The console has what happened.", none.status to none.error)
    }

    @Test
    fun `the device a flow runs on`() = runBlocking {
        val root = folder()
        val phones = listOf("a", "b", "c").map { TestDevice(it, "Phone $it", TestDevice.ANDROID) }
        // `{ ready }` provides the list of ready devices, all three phones unless a test passes
        // another list.
        suspend fun on(checks: MaestroChecks, header: String, device: String? = null, ready: List<TestDevice> = phones) =
            checks.runWhereItBelongs(root, MaestroFlow.Draft("$header\n---\n- launchApp\n"), device, { ready })

        val hasC = checks(mapOf("a" to false, "b" to null, "c" to true))
        // With a as false, b as unknown and c as true, the device known to have the app (c) is
        // picked.
        assertEquals("c", on(hasC, "appId: com.x").device)
        // An `appId` that is a variable runs on the first ready device, a.
        assertEquals("a", on(hasC, "appId: \${APP}").device)
        // A flow with a `url` gets no device, even when a device is named.
        assertEquals(null, on(hasC, "url: http://localhost:9/\nappId: com.x", "a").device)
        // When no device is known to have the app, the unknown one (b) is picked over the one that
        // lacks it (a).
        assertEquals("b", on(checks(mapOf("a" to false, "b" to null)), "appId: com.x").device)

        val noneHas = checks(mapOf("a" to false, "b" to false, "c" to false))
        // The error lists the ready devices by name and platform.
        assertContains(on(noneHas, "appId: com.x").error!!, "`com.x` is not installed on any ready device (Phone a, Android, Phone b, Android")
        assertContains(on(noneHas, "appId: com.x", "b").error!!, "`com.x` is not installed on b.")
        // A named device that is not among the ready ones is trimmed and used as given.
        assertEquals("z", on(noneHas, "appId: com.x", " z ").device)
        assertContains(on(noneHas, "appId: com.x", ready = emptyList()).error!!, "No phone or simulator is ready.")
    }
}
