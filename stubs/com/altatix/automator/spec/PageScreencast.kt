// Replaces the maker's page screencast: Chromium's DevTools screencast of the page, over its debugging port.
package com.altatix.automator.spec

import java.util.Base64
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible

/**
 * The frames the page of the browser on DevTools [port] paints, each with the address it shows.
 * Waits for the browser and its page to appear, follows the next page when one closes, and ends
 * when the browser that answered is gone.
 */
class PageScreencast(private val port: Int) {
    class Frame(val url: String, val jpeg: ByteArray)

    fun frames(): Flow<Frame> = flow {
        var reached = false
        while (true) {
            val targets = runInterruptible(Dispatchers.IO) { DevTools.get(port, "/json/list") }
            if (targets == null && reached) return@flow
            reached = reached || targets != null
            val page = targets?.firstOrNull { it.text("type") == "page" && it.text("webSocketDebuggerUrl") != null }
            if (page == null) {
                delay(LOOK)
                continue
            }
            val devtools = try {
                DevTools.connect(page.text("webSocketDebuggerUrl")!!)
            } catch (_: IllegalStateException) {
                delay(LOOK)
                continue
            }
            devtools.use { cast(it, page.text("url").orEmpty()) }
        }
    }

    private suspend fun FlowCollector<Frame>.cast(devtools: DevTools, first: String) {
        var url = first
        try {
            devtools.call("Page.enable")
            devtools.call("Page.startScreencast", mapOf("format" to "jpeg", "quality" to 70))
            for (event in devtools.events) {
                val params = event.path("params")
                when (event.text("method")) {
                    "Page.frameNavigated" -> params.path("frame").takeIf { it.get("parentId") == null }?.text("url")?.let { url = it }
                    "Page.screencastFrame" -> {
                        emit(Frame(url, Base64.getDecoder().decode(params.text("data").orEmpty())))
                        devtools.call("Page.screencastFrameAck", mapOf("sessionId" to params.path("sessionId").asInt()))
                    }
                }
            }
        } catch (_: IllegalStateException) {
            // The page closed: the caller looks for the next one.
        }
    }

    private companion object {
        val LOOK = 200.milliseconds
    }
}
