/*
 * End-to-end runs through `say`: Maestro setup and install into a temporary home, web flows
 * against a local shop server, mobile flows on the emulator emulator-5554, and the device list. A
 * run's output is read as a list of JSON events, and `result` picks the final result event. A run
 * that is blocked before it starts yields a single event.
 */
package com.altatix.findbugs.run

import com.altatix.automator.spec.FreePort
import com.altatix.findbugs.FindBugs
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.bugs
import com.altatix.findbugs.folder
import com.altatix.findbugs.say
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The service with a home of its own, where `install maestro` puts Maestro. */
internal fun homedBugs(): FindBugs {
    // `user.home` points at a new temporary directory only while the service is built, and is
    // restored even if building throws.
    val home = System.getProperty("user.home")
    System.setProperty("user.home", Files.createTempDirectory("find-bugs-home").toString())
    return try { bugs() } finally { System.setProperty("user.home", home) }
}

/** [homedBugs] with Maestro installed. */
internal fun maestroBugs(): FindBugs = homedBugs().also { it.say(folder(), "install", "maestro") }

class MaestroRunsTest {
    /**
     * A local shop server, stopped after each test.
     */
    private val app = shop()
    private val url = "http://127.0.0.1:${app.address.port}/"

    @AfterTest
    fun stop() = app.stop(0)

    /**
     * A web flow: opens the url, expects the text to be visible, and saves a screenshot named
     * "shown".
     */
    private fun flow(url: String, text: String) = "url: $url\n---\n- launchApp\n- assertVisible: \"$text\"\n- takeScreenshot: shown\n"

    @Test
    fun `setup names Maestro until install puts it in place, and other ids are refused`() {
        val bugs = homedBugs()
        val here = folder()
        assertContains(bugs.say(here, "setup", "maestro").single(), "\"id\":\"maestro\"")
        val installed = bugs.say(here, "install", "maestro")
        // The first reply line reports `"done":0`. By the last line, Maestro is no longer listed
        // as needing setup.
        assertContains(installed.first(), "\"done\":0")
        assertTrue("\"id\":\"maestro\"" !in installed.last(), installed.last())
        assertTrue("\"id\":\"maestro\"" !in bugs.say(here, "setup").single())
        // Installing any id other than maestro is refused with 400.
        assertEquals(400, assertFailsWith<FindBugsException> { bugs.say(here, "install", "node") }.status)
    }

    @Test
    fun `a web flow passes step by step, fails on missing text, and is blocked off this machine or with nothing serving`() {
        val bugs = maestroBugs()
        val root = folder("flows/shop.yaml" to flow(url, "Fresh apples"))
        val passed = events(bugs.say(root, "run", ".", "flows/shop.yaml"))
        // A run's events begin with "run" and then "steps".
        assertEquals(listOf("run", "steps"), passed.take(2).map { it.path("type").asString() })
        assertTrue(passed.any { it.path("type").asString() == "output" })
        val result = passed.result()
        assertEquals("PASSED", result.path("status").asString(), result.toString())
        // Every recorded step is COMPLETED.
        assertEquals(listOf("COMPLETED"), result.path("evidence").path("steps").values().map { it.path("status").asString() }.distinct())
        assertTrue(result.path("pictures").single().asString().endsWith("shown.png"))

        val failed = events(bugs.say(root, "run", ".", "-", input = flow(url, "Rotten pears"))).result()
        assertEquals("FAILED", failed.path("status").asString())
        assertContains(failed.path("failures").single().asString(), "\"Rotten pears\"")
        // A flow sent as input is named draft.yaml.
        assertEquals("draft.yaml", failed.path("flow").asString())

        // A url that is not on this machine is blocked before running.
        val outside = events(bugs.say(root, "run", ".", "-", input = flow("https://example.com/", "Example"))).single()
        assertEquals("BLOCKED", outside.path("status").asString())
        assertContains(outside.path("error").asString(), "https://example.com/, which is not on this machine")

        // A free port, so nothing answers there.
        val port = FreePort.find()
        val nobody = events(bugs.say(root, "run", ".", "-", input = flow("http://127.0.0.1:$port/", "Hi"))).single()
        assertEquals("BLOCKED", nobody.path("status").asString())
        assertContains(nobody.path("error").asString(), "Nothing answers at 127.0.0.1:$port")
    }

    @Test
    fun `a mobile flow runs on the emulator that has its app, with its screen, and is blocked naming a missing app`() {
        val bugs = maestroBugs()
        val steps = "---\n- launchApp\n- assertVisible: \"No notes yet\"\n"
        val root = folder("notes.yaml" to "appId: com.example.notes\n$steps- takeScreenshot: notes\n", "gone.yaml" to "appId: com.example.gone\n$steps")
        val ran = events(bugs.say(root, "run", ".", "notes.yaml"))
        // The first event names the device the flow runs on.
        assertEquals("emulator-5554", ran.first().path("device").asString())
        assertEquals("PASSED", ran.result().path("status").asString(), ran.result().toString())
        // A mobile run emits a "screen" event whose picture is screen.jpg.
        assertTrue(ran.any { it.path("type").asString() == "screen" && it.path("picture").asString().endsWith("screen.jpg") })

        val anywhere = events(bugs.say(root, "run", ".", "gone.yaml")).single()
        assertEquals("BLOCKED", anywhere.path("status").asString())
        assertContains(anywhere.path("error").asString(), "`com.example.gone` is not installed on any ready device")
        // Naming the device changes the message from "any ready device" to that device.
        val there = events(bugs.say(root, "run", ".", "gone.yaml", "--device", "emulator-5554")).single()
        assertContains(there.path("error").asString(), "`com.example.gone` is not installed on emulator-5554")
    }

    @Test
    fun `devices lists the ready emulator with its platform`() {
        assertEquals(
            """[{"id":"emulator-5554","name":"Android Emulator","platform":"Android"}]""",
            bugs().say(folder(), "devices").single(),
        )
    }
}
