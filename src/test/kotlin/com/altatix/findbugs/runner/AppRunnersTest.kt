/*
 * Tests `AppRunners` over a `Runner` that keeps its data in a fresh temporary folder. Runners are
 * found by id first, then by a single name matched without regard to case or surrounding spaces. A
 * group starts and stops its members, and it shows as running while any member runs. `save` stores
 * a configuration for the test's folder and returns the saved record, whose id and name the
 * assertions use.
 */
package com.altatix.findbugs.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.folder
import com.altatix.runner.Runner
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class AppRunnersTest {
    /**
     * Each test instance gets its own data folder and project folder, so saved runners never carry
     * over between tests.
     */
    private val runner = Runner(Files.createTempDirectory("find-bugs-data"))
    private val runners = AppRunners(runner)
    private val root = folder()

    private fun save(name: String, launch: RunConfigurationRequest.Launch) =
        runBlocking { runner.save(root, RunConfigurationRequest(name, launch)) }

    @Test
    fun `a runner is found by its id first, then by one name without case`() = runBlocking {
        assertContains(assertFailsWith<FindBugsException> { runners.one(root, "web") }.message, "This folder has no saved runner.")
        val web = save("Web", RunConfigurationRequest.Launch("shell", "sleep 30"))
        val api = save("api", RunConfigurationRequest.Launch("process", executable = "sleep", args = listOf("30")))
        save(web.id, RunConfigurationRequest.Launch("shell", "true"))
        assertEquals("Web", runners.one(root, web.id).name)
        // Surrounding spaces and letter case are both ignored when matching a name.
        assertEquals("Web", runners.one(root, " wEB ").name)
        assertEquals("sleep 30", runners.one(root, "API").command)
        val refused = assertFailsWith<FindBugsException> { runners.one(root, "db") }
        assertEquals(400, refused.status)
        assertEquals("No runner is named `db`. The folder's runners: `Web`, `api`, `${web.id}`.", refused.message)
        Unit
    }

    @Test
    fun `a group starts and stops its members and takes a live member's state`() = runBlocking {
        val web = save("web", RunConfigurationRequest.Launch("shell", "sleep 30"))
        val api = save("api", RunConfigurationRequest.Launch("shell", "sleep 30"))
        save("all", RunConfigurationRequest.Launch("group", members = listOf(web.id, api.id)))
        fun states() = runBlocking { runners.list(root).associate { it.name to it.state } }

        // Starting `api` alone returns just `api`, yet the group then reads running because one of
        // its members is live.
        assertEquals(listOf("api"), runners.start(root, "api").map { it.name })
        assertEquals(mapOf("web" to "stopped", "api" to "running", "all" to "running"), states())
        // Starting the group returns its members in their listed order, followed by the group
        // itself.
        assertEquals(listOf("web", "api", "all"), runners.start(root, "all").map { it.name })
        assertEquals(setOf("running"), states().values.toSet())
        assertEquals(setOf("stopped"), runners.stop(root, "all").map { it.state }.toSet())
        assertEquals(setOf("stopped"), states().values.toSet())
    }
}
