/*
 * Tests sign-ins and the handling of browser state on loopback addresses. An agent's `sign-in`
 * call blocks until the person declines it, or signs in through a window opened with `window` and
 * then saved with `keep`. A spec whose header names that session then runs signed in. `waiting`
 * polls the pending requests, `windows` finds the browsers this test process started, and
 * `signInThroughWindow` submits the shop's sign-in form through DevTools. The last test checks how
 * `LoopbackState` normalizes origins and copies or spreads a saved state across the loopback names
 * of an app.
 */
package com.altatix.findbugs.signin

import com.altatix.automator.spec.DevTools
import com.altatix.automator.spec.text
import com.altatix.client.Json
import com.altatix.findbugs.FindBugs
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.bugs
import com.altatix.findbugs.folder
import com.altatix.findbugs.run.events
import com.altatix.findbugs.run.result
import com.altatix.findbugs.run.shop
import com.altatix.findbugs.say
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class SignInsTest {
    /** The id of the request waiting for [name], once the agent's call has asked. */
    private suspend fun waiting(bugs: FindBugs, root: Path, name: String): String {
        // The poll lasts at most 100 × 100 ms, or 10 s, and fails if no request for that name
        // appears.
        repeat(100) {
            Json.mapper.readTree(bugs.say(root, "sign-ins").single()).firstOrNull { it.path("name").asString() == name }
                ?.let { return it.path("id").asString() }
            delay(100)
        }
        error("Nobody asked to sign in as $name.")
    }

    @Test
    fun `the agent's sign-in waits for the person, who may decline it`() = runBlocking {
        val bugs = bugs()
        val root = folder()
        bugs.say(root, "plan", ".", "-", input = """{"checks": [{"id": "1", "change": "members", "level": "UI", "why": "only the screen shows it"}]}""")
        // The call blocks until it is answered, so it runs on the IO dispatcher. `runCatching`
        // keeps the decline's exception for the later checks.
        val asked = async(Dispatchers.IO) { runCatching { bugs.say(root, "sign-in", ".", "member", "http://127.0.0.1:5200/") } }
        val id = waiting(bugs, root, "member")
        // No window has been opened yet, so there is nothing to keep and the call gives 409.
        val noWindow = assertFailsWith<FindBugsException> { bugs.say(root, "keep", ".", "member") }
        assertEquals(409, noWindow.status)
        assertContains(noWindow.message, "No browser is open to keep a sign-in from.")
        assertEquals(listOf("Declined."), bugs.say(root, "decline", id))
        val declined = asked.await().exceptionOrNull() as FindBugsException
        assertEquals(403, declined.status)
        assertContains(declined.message, "The person chose not to sign in as `member`.")
        // The decline is also written into the hunt as an "asked" entry with the answer "no".
        val entry = Json.mapper.readTree(bugs.say(root, "hunt", ".").single()).path("entries").single { it.path("type").asString() == "asked" }
        assertEquals(listOf("sign-in", "member", "no"), listOf("what", "name", "answer").map { entry.path(it).asString() })
        // A URL off this machine gives 400, and so does a name that starts with a dash.
        assertEquals(400, assertFailsWith<FindBugsException> { bugs.say(root, "sign-in", ".", "member", "https://example.com/") }.status)
        assertEquals(400, assertFailsWith<FindBugsException> { bugs.say(root, "sign-in", ".", "-x", "http://localhost/") }.status)
    }

    /** The sign-in windows' browsers, each with its profile folder. */
    private fun windows(): Map<ProcessHandle, String> = ProcessHandle.current().descendants().toList().mapNotNull { process ->
        process.info().arguments().orElse(emptyArray()).firstOrNull { it.startsWith("--user-data-dir=") && "sign-in-" in it }
            ?.let { process to it.substringAfter('=') }
    }.toMap()

    /** The person signs in: the sign-in window's page submits the app's sign-in form. */
    private suspend fun signInThroughWindow() {
        val profile = windows().values.first()
        // The browser writes its debugging port as the first line of `DevToolsActivePort` in its
        // profile folder.
        val port = Files.readAllLines(Path.of(profile, "DevToolsActivePort")).first().trim().toInt()
        val page = DevTools.get(port, "/json/list")!!.first { it.text("type") == "page" }
        DevTools.connect(page.text("webSocketDebuggerUrl")!!).use {
            // The `&&` guard submits only when the page has a form, so a page without one is left
            // alone.
            it.call("Runtime.evaluate", mapOf("expression" to "document.forms[0] && document.forms[0].submit()"))
        }
    }

    @Test
    fun `a person signs in through the window, and a spec runs with the kept session`() = runBlocking {
        val app = shop()
        try {
            val port = app.address.port
            val spec = """
                // url: http://localhost:$port/private
                // session: by-hand:admin
                import { test, expect } from '@playwright/test';

                test('orders', async ({ page }) => {
                  await page.goto('/private');
                  await expect(page.getByText('Secret orders')).toBeVisible({ timeout: 2000 });
                });
            """.trimIndent()
            val bugs = bugs()
            val root = folder(".playwright/orders.pw.ts" to spec)
            val asked = async(Dispatchers.IO) { bugs.say(root, "sign-in", ".", "admin", "http://127.0.0.1:$port/private") }
            waiting(bugs, root, "admin")
            assertContains(bugs.say(root, "window", ".", "admin", "http://127.0.0.1:$port/private").single(), "A window is open")
            var kept: List<String>? = null
            // Up to 60 tries, 500 ms apart, for about 30 s. Each try submits the form and then
            // tries `keep`. A 409 means the session is not there yet, so the loop tries again.
            // Once `kept` is set, the remaining tries do nothing.
            repeat(60) {
                if (kept == null) {
                    delay(500)
                    signInThroughWindow()
                    kept = try { bugs.say(root, "keep", ".", "admin") } catch (e: FindBugsException) { assertEquals(409, e.status); null }
                }
            }
            assertContains(kept!!.single(), "\"session\":\"by-hand:admin\"")
            // The waiting `sign-in` call returns once the session is kept, and it names the same
            // session.
            assertContains(asked.await().single(), "\"session\":\"by-hand:admin\"")

            val signedIn = events(bugs.say(root, "run", ".", ".playwright/orders.pw.ts")).result()
            assertEquals("PASSED", signedIn.path("status").asString(), signedIn.toString())
            assertEquals("by-hand:admin", signedIn.path("evidence").path("session").asString())
            val without = events(bugs.say(root, "run", ".", "-", input = spec.replace("// session: by-hand:admin\n", ""))).result()
            assertEquals("FAILED", without.path("status").asString())
            val flow = Json.mapper.readTree(bugs.say(root, "flows", ".").single()).single()
            assertEquals("admin", flow.path("signIn").asString())
            // The flow needs both its app's address and the admin sign-in, in that order.
            assertEquals(listOf("address:http:$port", "sign-in:admin"), flow.path("needs").toList().map { it.asString() })
        } finally {
            // The app is stopped and the sign-in browsers are ended even when an assertion fails.
            app.stop(0)
            windows().keys.forEach { it.destroy() }
        }
    }

    /**
     * Each state file goes in its own temporary folder, so the sibling `copy.json` and
     * `missing.json` paths do not clash with other states.
     */
    private fun state(text: String): Path = Files.createTempDirectory("state").resolve("state.json").also { Files.writeString(it, text) }

    private fun json(file: Path) = Json.mapper.readTree(Files.readString(file))

    @Test
    fun `a loopback origin, a state tied to another loopback name, and a state spread over the app's names`() {
        // `origin` lowercases the scheme and host and drops the path. It drops the default ports
        // (80 for http, 443 for https) and keeps other ports, including after a bracketed IPv6
        // host. A host off this machine, or a scheme other than http or https, gives null.
        assertEquals("http://localhost", LoopbackState.origin("HTTP://LOCALHOST:80/shop"))
        assertEquals("http://[::1]:5200", LoopbackState.origin("http://[::1]:5200/"))
        assertEquals("https://127.0.0.1", LoopbackState.origin("https://127.0.0.1:443"))
        assertNull(LoopbackState.origin("http://example.com:5200/"))
        assertNull(LoopbackState.origin("ftp://localhost/"))

        val kept = state(
            """{"cookies": [{"name": "sid", "value": "new", "domain": "127.0.0.1", "path": "/"},
                {"name": "sid", "value": "own", "domain": ".localhost", "path": "/"},
                {"name": "theme", "value": "dark", "domain": "127.0.0.1"}],
              "origins": [{"origin": "http://127.0.0.1:5200", "localStorage": [{"name": "token", "value": "t"}]}]}""",
        )
        val copy = kept.resolveSibling("copy.json")
        // For a URL off this machine, `under` returns the original file and writes nothing.
        assertEquals(kept, LoopbackState.under(kept, "http://example.com:5200/", copy))
        assertEquals(copy, LoopbackState.under(kept, "http://localhost:5200/app", copy))
        val under = json(copy)
        assertEquals("t", under.path("origins").single { it.path("origin").asString() == "http://localhost:5200" }.path("localStorage")[0].path("value").asString())
        val onLocalhost = under.path("cookies").filter { it.path("domain").asString().removePrefix(".") == "localhost" }
        assertEquals(listOf("sid" to "own", "theme" to "dark"), onLocalhost.map { it.path("name").asString() to it.path("value").asString() })
        val plain = state("""{"cookies": [], "origins": [{"origin": "http://127.0.0.1:5200"}]}""")
        // When the state already belongs to the requested origin, `under` returns the file itself
        // and writes no copy.
        assertEquals(plain, LoopbackState.under(plain, "http://127.0.0.1:5200/", plain.resolveSibling("copy.json")))
        assertFalse(Files.exists(plain.resolveSibling("copy.json")))

        // Spreading to a URL off this machine changes nothing and returns an empty list.
        assertEquals(emptyList(), LoopbackState.spread(kept, "https://example.com/"))
        val missing = kept.resolveSibling("missing.json")
        // A missing state file is passed through as its own path by `under`, and `spread` returns
        // an empty list for it.
        assertEquals(missing, LoopbackState.under(missing, "http://localhost:5200/", copy))
        assertEquals(emptyList(), LoopbackState.spread(missing, "http://127.0.0.1:5200/"))
        // `spread` rewrites `kept` in place. It adds only the app's names on the same port as the
        // signed-in origin, so port 9999 is left out, and it returns the resulting origins.
        assertEquals(
            listOf("http://127.0.0.1:5200", "http://localhost:5200"),
            LoopbackState.spread(kept, "http://127.0.0.1:5200/login", listOf("http://localhost:5200/", "http://localhost:9999/")),
        )
        val spread = json(kept)
        assertEquals(listOf("http://127.0.0.1:5200", "http://localhost:5200"), spread.path("origins").toList().map { it.path("origin").asString() })
        val sids = spread.path("cookies").filter { it.path("name").asString() == "sid" }.map { it.path("domain").asString() to it.path("value").asString() }
        assertEquals(listOf("127.0.0.1" to "new", "localhost" to "new"), sids)
    }
}
