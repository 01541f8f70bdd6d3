// Stands in for the browser window a person signs in through: Debian's Chromium, read over its DevTools port.
package com.altatix.automator.web

import com.altatix.automator.spec.DevTools
import com.altatix.automator.spec.text
import com.altatix.findbugs.signin.SignInWindow
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.node.ObjectNode

/**
 * A Chromium window opened at an address with its own profile and a DevTools port; headless
 * unless a display is set. Its pages and storage state are read over that port.
 */
class ChromiumWindow private constructor(private val browser: Process, private val port: Int) : SignInWindow {

    /** The addresses of the window's pages; IllegalStateException once the window has closed. */
    override suspend fun pages(): List<String> =
        targets().filter { it.text("type") == "page" }.mapNotNull { it.text("url") }

    /**
     * Writes the window's cookies and each page origin's local storage to [file] as a Playwright
     * storage state, readable by its owner only.
     */
    override suspend fun save(file: Path) {
        val version = runInterruptible(Dispatchers.IO) { DevTools.get(port, "/json/version") } ?: throw closed()
        val cookies = DevTools.connect(version.text("webSocketDebuggerUrl") ?: throw closed()).use { it.call("Storage.getCookies") }
        val state = DevTools.MAPPER.createObjectNode()
        val saved = state.putArray("cookies")
        cookies.path("cookies").forEach { c ->
            saved.addObject().put("name", c.text("name")).put("value", c.text("value")).put("domain", c.text("domain"))
                .put("path", c.text("path")).put("expires", if (c.path("session").asBoolean(false)) -1.0 else c.path("expires").asDouble(-1.0))
                .put("httpOnly", c.path("httpOnly").asBoolean(false)).put("secure", c.path("secure").asBoolean(false))
                .put("sameSite", c.text("sameSite") ?: "Lax")
        }
        val origins = state.putArray("origins")
        for (page in targets().filter { it.text("type") == "page" && it.text("url")?.startsWith("http") == true }) {
            val socket = page.text("webSocketDebuggerUrl") ?: continue
            val stored = DevTools.connect(socket).use {
                it.call("Runtime.evaluate", mapOf("expression" to STORAGE, "returnByValue" to true))
            }.path("result").text("value")?.let { DevTools.MAPPER.readTree(it) as? ObjectNode } ?: continue
            if (origins.none { it.text("origin") == stored.text("origin") }) origins.add(stored)
        }
        runInterruptible(Dispatchers.IO) {
            Files.createDirectories(file.toAbsolutePath().parent)
            val draft = Files.createTempFile(file.toAbsolutePath().parent, "state-", ".json")
            runCatching { Files.setPosixFilePermissions(draft, PosixFilePermissions.fromString("rw-------")) }
            Files.write(draft, DevTools.MAPPER.writeValueAsBytes(state))
            Files.move(draft, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Closes the window. */
    fun close() {
        browser.destroy()
    }

    private suspend fun targets() =
        runInterruptible(Dispatchers.IO) { DevTools.get(port, "/json/list") }?.toList() ?: throw closed()

    private fun closed() = IllegalStateException("The sign-in window has closed.")

    companion object {
        private const val CHROMIUM = "/usr/bin/chromium"

        /** The page's origin and local storage, in the form of a storage state's `origins` entry. */
        private const val STORAGE =
            "JSON.stringify({ origin: location.origin, localStorage: Object.keys(localStorage).map((name) => ({ name, value: localStorage.getItem(name) })) })"

        /** Opens a window at [url]; [onClosed] is called once the person closes it. */
        suspend fun open(url: String, onClosed: suspend () -> Unit): ChromiumWindow {
            val profile = runInterruptible(Dispatchers.IO) { Files.createTempDirectory("sign-in-") }
            val command = listOfNotNull(
                CHROMIUM, "--remote-debugging-port=0", "--user-data-dir=$profile", "--no-first-run",
                "--no-default-browser-check", "--headless=new".takeIf { System.getenv("DISPLAY").isNullOrEmpty() },
                "--no-sandbox".takeIf { System.getProperty("user.name") == "root" }, url,
            )
            val browser = try {
                runInterruptible(Dispatchers.IO) { ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start() }
            } catch (e: IOException) {
                throw IllegalStateException("Chromium could not start at $CHROMIUM: ${e.message}. Install Debian's `chromium` package.", e)
            }
            CoroutineScope(Dispatchers.IO).launch {
                browser.onExit().await()
                runCatching { profile.toFile().deleteRecursively() }
                onClosed()
            }
            val active = profile.resolve("DevToolsActivePort")
            val port = withTimeoutOrNull(30.seconds) {
                var found: Int? = null
                while (found == null && browser.isAlive) {
                    found = runInterruptible(Dispatchers.IO) { runCatching { Files.readAllLines(active).firstOrNull() }.getOrNull() }
                        ?.trim()?.toIntOrNull()
                    if (found == null) delay(100.milliseconds)
                }
                found
            }
            if (port == null) {
                browser.destroy()
                throw IllegalStateException("Chromium did not open its DevTools port.")
            }
            return ChromiumWindow(browser, port)
        }
    }
}
