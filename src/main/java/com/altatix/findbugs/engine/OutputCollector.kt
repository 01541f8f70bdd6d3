/*
 * Turns each Runner output page into text, with marker lines for a gap or dropped bytes, then
 * appends it to printed, the console file and live, in that order.
 */
package com.altatix.findbugs.engine

import com.altatix.client.response.RunOutputResponse

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.FlowCollector

internal class OutputCollector(private val printed: StringBuilder, private val live: RunLive,
    private val console: Path) : FlowCollector<RunOutputResponse> {
    override suspend fun emit(page: RunOutputResponse) {
        val text = buildString {
            page.missing?.let { appendLine("[Runner output gap: $it]") }
            page.events.forEach { event ->
                if (event.droppedBytes > 0) appendLine("[Runner dropped ${event.droppedBytes} bytes]")
                append(event.text)
            }
        }
        // A page with no gap, no drops and empty event text adds nothing anywhere.
        if (text.isEmpty()) return
        printed.append(text)
        // The blocking file append runs on the IO dispatcher and can be interrupted on cancellation.
        runInterruptible(Dispatchers.IO) {
            // APPEND without CREATE requires the console file to exist already.
            Files.writeString(console, text, StandardOpenOption.APPEND)
        }
        live.output(text)
    }
}
