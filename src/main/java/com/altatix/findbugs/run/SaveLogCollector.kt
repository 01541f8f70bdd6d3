package com.altatix.findbugs.run

import com.altatix.client.response.RunOutputResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.FlowCollector

/**
 * Appends each runner output page to the log file, marking output gaps and dropped bytes,
 * then passes the page text and the log directory to [onOutput].
 */
internal class SaveLogCollector(
    private val onOutput: suspend (String, Path) -> Unit,
    private val file: Path,
) : FlowCollector<RunOutputResponse> {
    override suspend fun emit(page: RunOutputResponse) {
        val text = buildString {
            page.missing?.let { missing ->
                append("[Runner output gap: ").append(missing).append("]").append('\n')
            }
            page.events.forEach { event ->
                if (event.droppedBytes > 0) {
                    append("[Runner dropped ").append(event.droppedBytes).append(" bytes]")
                        .append('\n')
                }
                append(event.text)
            }
        }

        // APPEND without CREATE means the log file must already exist, or the write throws.
        // runInterruptible lets coroutine cancellation interrupt the blocking write.
        runInterruptible(Dispatchers.IO) { Files.writeString(file, text, StandardOpenOption.APPEND) }
        // This runs only after the write succeeds, so the callback never sees text that is missing
        // from the file.
        onOutput(text, file.parent)
    }
}
