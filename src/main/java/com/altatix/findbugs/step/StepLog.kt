package com.altatix.findbugs.step

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.name

/** Follows a flow's maestro.log, reading only what was appended since the last look. */
class StepLog(
    steps: FlowSteps,
) {
    private val progress = StepProgress(steps)

    /** Where the flow stands, in run order. */
    fun marks(): List<FlowStep> = progress.marks()

    private var file: Path? = null
    /**
     * Byte position just past the last complete line already passed to progress.
     */
    private var offset = 0L

    /** Reads whatever has been appended since the last look. Reports whether anything new arrived. */
    fun look(folder: Path): Boolean {
        // The path is kept once found. Until the log exists, every look reports nothing new.
        val log = file ?: (find(folder)?.also { file = it }) ?: return false
        val added = try {
            read(log)
        } catch (_: IOException) {
            // The offset only moves after a full read, so a failed read retries the same bytes
            // next look.
            return false
        }
        var changed = false
        added.lineSequence().forEach {
            if (progress.line(it)) changed = true
        }
        return changed
    }

    private fun read(log: Path): String {
        val bytes = ByteArrayOutputStream()
        FileChannel.open(log, StandardOpenOption.READ).use { channel ->
            val buffer = ByteBuffer.allocate(CHUNK)
            var at = offset
            while (true) {
                buffer.clear()
                val read = channel.read(buffer, at)
                if (read <= 0) break
                bytes.write(buffer.array(), 0, read)
                at += read
            }
        }
        val all = bytes.toByteArray()
        val end = all.indexOfLast { it == NEWLINE }
        // A line cut short by the end of the file waits for the pass that completes it rather than being read broken.
        if (end < 0) return ""
        // Cutting at a newline byte never splits a UTF-8 character. With 100 new bytes and the
        // last newline at index 89, the offset grows by 90 and the 10 after it wait.
        offset += end + 1
        return String(all, 0, end, Charsets.UTF_8)
    }

    /**
     * Searches up to four levels down. The first maestro.log directly inside a folder named logs
     * wins.
     */
    private fun find(folder: Path): Path? =
        try {
            Files
                .find(folder, DEPTH, { path, attributes -> attributes.isRegularFile && path.name == LOG && path.parent?.name == LOGS })
                .use { it.findFirst().orElse(null) }
        } catch (_: IOException) {
            null
        }

    private companion object {
        const val LOG = "maestro.log"
        const val LOGS = "logs"

        const val DEPTH = 4

        const val CHUNK = 64 * 1024

        const val NEWLINE = '\n'.code.toByte()
    }
}
