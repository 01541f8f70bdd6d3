/*
 * Tests the `run` command on Playwright specs against a small HTTP app on a loopback port, reading
 * each JSON line the command prints and checking its single result event. `shop` serves a front
 * page, a sign-in that sets a cookie, and a private page that needs the cookie; other test files
 * reuse it, along with `events` and `result`. Each test instance starts its own app and stops it
 * after the test. Specs come from one template whose header and `goto` aim at that app. The tests
 * cover a saved spec, a draft read from input, and runs blocked for a host off this machine or a
 * port where nothing listens.
 */
package com.altatix.findbugs.run

import com.altatix.automator.spec.FreePort
import com.altatix.client.Json
import com.altatix.findbugs.bugs
import com.altatix.findbugs.folder
import com.altatix.findbugs.say
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import tools.jackson.databind.JsonNode

/**
 * A small app on 127.0.0.1: `/` shows "Fresh apples"; `/private` shows "Secret orders" only with
 * the cookie that signing in at `/login` sets, and sends everyone else to `/login`.
 */
internal fun shop(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // Without an executor the server handles each request on its single dispatcher thread; a
    // cached pool lets the browser's requests be answered side by side.
    executor = Executors.newCachedThreadPool()
    createContext("/") { exchange ->
        val path = exchange.requestURI.path
        // A missing Cookie header becomes an empty string, so a visitor without the cookie that
        // the sign-in POST sets is treated as signed out.
        val signedIn = exchange.requestHeaders.getFirst("Cookie").orEmpty().contains("sid=s3cret")
        // Branch order matters: the POST to `/login` is matched before the plain `/login` page,
        // and the signed-out `/private` before the signed-in one; every other path, `/` included,
        // gets the apples page.
        val (code, body) = when {
            path == "/login" && exchange.requestMethod == "POST" ->
                (302 to "").also { exchange.responseHeaders.add("Set-Cookie", "sid=s3cret; Path=/; HttpOnly") }
            path == "/login" -> 200 to "<form method=post action=/login><button>Sign in</button></form>"
            path == "/private" && !signedIn -> 302 to ""
            path == "/private" -> 200 to "<h1>Secret orders</h1>"
            else -> 200 to "<h1>Fresh apples</h1>"
        }
        // Every 302 gets a Location: the sign-in POST goes on to `/private`, and a signed-out
        // `/private` goes back to `/login`.
        if (code == 302) exchange.responseHeaders.add("Location", if (path == "/login") "/private" else "/login")
        exchange.responseHeaders.add("Content-Type", "text/html")
        val bytes = body.toByteArray()
        // The redirects have empty bodies and send -1, which tells the server there is no body; a
        // length of 0 would instead mean a chunked body of unknown length.
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        // Closing the body stream is what ends the exchange.
        exchange.responseBody.use { it.write(bytes) }
    }
    // Port 0 lets the system pick a free port, and the server is started before it is returned, so
    // callers can read `address.port` at once.
    start()
}

/** The events a run told, as JSON. */
internal fun events(lines: List<String>): List<JsonNode> = lines.map { Json.mapper.readTree(it) }

/** The run's result event. */
internal fun List<JsonNode>.result(): JsonNode = single { it.path("type").asString() == "result" }

class PlaywrightRunsTest {
    private val app = shop()
    /**
     * The trailing slash matters: the spec's `goto('/')` resolves against this base, and the
     * result's evidence page must equal this exact string.
     */
    private val url = "http://127.0.0.1:${app.address.port}/"

    @AfterTest
    fun stop() = app.stop(0)

    private fun spec(text: String) = """
        // url: $url
        import { test, expect } from '@playwright/test';

        test('the shop', async ({ page }) => {
          await page.goto('/');
          await expect(page.getByText('$text')).toBeVisible({ timeout: 2000 });
          await page.waitForTimeout(1000);
        });
    """.trimIndent()

    @Test
    fun `a saved spec passes while its screen is watched, and a draft fails at its line`() {
        val bugs = bugs()
        val root = folder(".playwright/shop.pw.ts" to spec("Fresh apples"))
        val saved = events(bugs.say(root, "run", ".", ".playwright/shop.pw.ts"))
        // The run event is the first thing the stream tells, before any screen frames.
        assertEquals(listOf("run"), saved.take(1).map { it.path("type").asString() })
        val passed = saved.result()
        assertEquals("PASSED", passed.path("status").asString(), passed.toString())
        val frames = saved.filter { it.path("type").asString() == "screen" }
        assertTrue(frames.isNotEmpty())
        // Screen frames are numbered from 1 with no gaps, so three frames must read 1, 2, 3.
        assertEquals((1..frames.size).toList(), frames.map { it.path("frame").asInt() })
        assertTrue(frames.last().path("picture").asString().endsWith("screen.jpg"))
        assertEquals(url, passed.path("evidence").path("page").asString())
        val run = passed.path("run").asString()
        // `result` reads the finished run back by the id its result event gave.
        assertContains(bugs.say(root, "result", ".", run).single(), "\"status\":\"PASSED\"")
        assertContains(Files.readString(Path.of(passed.path("evidence").path("log").asString())), "Test: the shop")

        val draft = events(bugs.say(root, "run", ".", "-", input = spec("Ripe pears"))).result()
        assertEquals("FAILED", draft.path("status").asString())
        assertEquals("draft.pw.ts", draft.path("flow").asString())
        assertTrue(draft.path("failures").single().asString().let { it.startsWith("the shop: ") && it.endsWith("(line 6)") })
    }

    @Test
    fun `a spec that opens another machine or a port nobody serves is blocked with the reason`() {
        val bugs = bugs()
        val root = folder()
        // Only the `goto` target changes; the `// url` header still names the local app.
        val outside = events(bugs.say(root, "run", ".", "-", input = spec("x").replace("page.goto('/')", "page.goto('https://example.com/')")))
        assertContains(outside.result().path("error").asString(), "This test opens https://example.com/, which is not on this machine.")
        // `FreePort` gives a port with no listener. Putting it in the `// url` header blocks the
        // run before it starts, and the evidence names the address it lacks.
        val port = FreePort.find()
        val nobody = events(bugs.say(root, "run", ".", "-", input = spec("x").replace(url, "http://127.0.0.1:$port/"))).result()
        assertEquals("BLOCKED", nobody.path("status").asString())
        assertContains(nobody.path("error").asString(), "Nothing answers at 127.0.0.1:$port")
        assertEquals("address:http:$port", nobody.path("evidence").path("lacks").asString())
    }
}
