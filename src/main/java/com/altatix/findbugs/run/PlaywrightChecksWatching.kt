package com.altatix.findbugs.run

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Streams preview frames: for each, record the address, write the picture, report it with the frame count. */
internal suspend fun PlaywrightChecks.watching(
    port: Int,
    at: AtomicReference<String>,
    onScreen: suspend (image: String, frame: Int) -> Unit,
    picture: Path,
    frames: AtomicInteger,
    folder: Path,
) {
    screen(port).collect { shown ->
        at.set(shown.url)
        // Blocking file writes run on the IO pool, and cancelling the collector interrupts them
        // instead of waiting for them to finish.
        runInterruptible(Dispatchers.IO) {
            val next = folder.resolve("screen.jpg.next")
            Files.write(next, shown.jpeg)
            // Written to a side file first, then moved over atomically, so the picture is never read half-written.
            Files.move(
                next,
                picture,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
        // The count rises only after the move, so each reported number matches a picture already
        // in place; the first frame reports 1.
        onScreen(picture.toString(), frames.incrementAndGet())
    }
}
