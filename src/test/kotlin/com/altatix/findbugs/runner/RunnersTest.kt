/*
 * Tests the runner commands of `FindBugs`: `runners`, `start`, `halt`, `origins`, and proposals
 * with `propose`, `answer` and `proposals`. Each test instance takes a free port and a folder that
 * looks like a React app with an `index.html`. Its runner command serves that folder with Python's
 * `http.server` on the port. `saved` stores runners directly, each with the app's address.
 * `origin` polls `origins .` until the app on the port appears or goes away.
 */
package com.altatix.findbugs.runner

import com.altatix.automator.spec.FreePort
import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.findbugs.FindBugs
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.bugs
import com.altatix.findbugs.call
import com.altatix.findbugs.folder
import com.altatix.findbugs.say
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.JsonNode

class RunnersTest {
    private val port = FreePort.find()
    /**
     * The same port feeds both this command and the saved app address, so `origins` can tie the
     * listening port back to the runner.
     */
    private val serve = "python3 -m http.server $port --bind 127.0.0.1"
    private val root = folder("package.json" to """{"dependencies": {"react": "18.0.0"}}""", "index.html" to "<h1>Todo</h1>")

    private fun json(line: String): JsonNode = Json.mapper.readTree(line)

    /**
     * Runners are saved straight through `runner`, not through a command, so each test sets up
     * only what it checks.
     */
    private fun FindBugs.saved(name: String, launch: RunConfigurationRequest.Launch) =
        runBlocking { runner.save(root, RunConfigurationRequest(name, launch, "http://localhost:$port")) }

    /** The app on [port] as `origins .` shows it, waiting for it to come up (or go) until [up]. */
    private fun FindBugs.origin(up: Boolean): JsonNode? = runBlocking {
        // The poll lasts at most 40 × 250 ms, or 10 s, in either direction.
        repeat(40) {
            val app = json(say(root, "origins", ".").single()).firstOrNull { it.path("port").asInt() == port }
            // When waiting for the app to come up, the found app is returned; when waiting for it
            // to go, null is returned once it is gone.
            if ((app != null) == up) return@runBlocking app
            delay(250)
        }
        throw AssertionError("port $port never " + if (up) "answered" else "stopped answering")
    }

    @Test
    fun `runners lists the folder's runners with their command, state, address and toolchain`() {
        val bugs = bugs()
        assertEquals("[]", bugs.say(root, "runners", ".").single())
        val web = bugs.saved("web", RunConfigurationRequest.Launch("shell", serve))
        bugs.saved("all", RunConfigurationRequest.Launch("group", members = listOf(web.id)))
        val listed = json(bugs.say(root, "runners", ".").single())
        // The group is saved after `web`, so `web` is listed first: its own command, stopped, with
        // the saved app address.
        assertEquals(listOf("web", serve, "stopped", "http://localhost:$port"), listOf("name", "command", "state", "appUrl").map { listed[0].path(it).asString() })
        // A group's command column names the members it starts, and its toolchain is "group".
        assertEquals(listOf("starts together: web", "group"), listOf("command", "toolchain").map { listed[1].path(it).asString() })
    }

    @Test
    fun `start and halt a runner by name, and origins shows its app as ours while it runs`() {
        val bugs = bugs()
        assertContains(assertFailsWith<FindBugsException> { bugs.say(root, "start", ".", "web") }.message, "no saved runner")
        bugs.saved("web", RunConfigurationRequest.Launch("shell", serve))
        assertEquals("running", json(bugs.say(root, "start", ".", "WEB").single())[0].path("state").asString())
        val app = bugs.origin(up = true)!!
        // While `web` runs, its app is reported as served by that runner from this folder ("."),
        // with a page, and with a stack read from the `react` dependency in `package.json`.
        assertEquals(listOf("web", ".", "true", "true", "react"), listOf("runner", "folder", "here", "page", "stack").map { app.path(it).asString() })
        assertEquals("stopped", json(bugs.say(root, "halt", ".", "web").single())[0].path("state").asString())
        bugs.origin(up = false)
        // An unknown name is refused with a list of the folder's runners, here only `web`.
        assertContains(assertFailsWith<FindBugsException> { bugs.say(root, "halt", ".", "api") }.message, "The folder's runners: `web`.")
    }

    @Test
    fun `a proposal answered yes starts the runner, no is refused, and a saved runner started elsewhere answers it`() = runBlocking {
        val bugs = bugs()
        // `propose` blocks until someone answers, so it runs in the background. `runCatching`
        // returns a refusal as a failed result instead of cancelling the test.
        fun propose(vararg args: String, input: String = "") = async(Dispatchers.Default) {
            runCatching { ArrayList<String>().also { lines -> bugs.call(listOf("propose", ".") + args, root, input) { lines.add(it) } } }
        }
        suspend fun waiting(): String {
            // The test waits until a proposal is pending, then takes the id of the first one
            // listed.
            while (bugs.proposals().isEmpty()) delay(50)
            return json(bugs.say(root, "proposals").single())[0].path("id").asString()
        }

        // Answering yes to a new runner saves it and starts it, and the blocked call returns the
        // running runner.
        val draft = propose("-", input = """{"name": "web", "command": "$serve", "url": "http://localhost:$port"}""")
        bugs.say(root, "answer", waiting(), "yes")
        assertEquals("running", json(draft.await().getOrThrow().single())[0].path("state").asString())
        bugs.say(root, "halt", ".", "web")

        // Answering no fails the call with the person's refusal and saves nothing, so `web` stays
        // the only runner.
        val refused = propose("-", input = """{"name": "api", "command": "true"}""")
        bugs.say(root, "answer", waiting(), "no")
        assertContains(refused.await().exceptionOrNull()!!.message!!, "The person said no to the runner `api`.")
        assertEquals(listOf("web"), json(bugs.say(root, "runners", ".").single()).values().map { it.path("name").asString() })

        // A proposal of an already saved runner is answered by starting that runner through
        // another command. It returns running and leaves no pending proposals.
        val saved = propose("web")
        waiting()
        bugs.say(root, "start", ".", "web")
        assertEquals("running", json(saved.await().getOrThrow().single())[0].path("state").asString())
        assertEquals("[]", bugs.say(root, "proposals").single())
        bugs.say(root, "halt", ".", "web")
        Unit
    }
}
