package com.altatix.findbugs.run

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runInterruptible

/** Writes each frame to the screen file and reports it. */
internal class FrameSink(
  private val onScreen: suspend (String, Int) -> Unit, //(screen path, frame count) after each write.
  private val screen: Path, // Final screen file path.
  private val frames: Ref.IntRef, // Running frame count.
  private val folder: Path, // Folder for the temporary next file.
) : FlowCollector<ByteArray> {
  override suspend fun emit(jpeg: ByteArray) {
    // runInterruptible lets cancellation interrupt the blocking file calls on the IO pool.
    runInterruptible(Dispatchers.IO) {
      // Write to a side file, then move it over the screen file.
      val next = folder.resolve("screen.jpg.next")

      Files.write(next, jpeg)

      // The atomic move means readers see the old frame or the new one, never a partial file; it
      // throws if the move can't be atomic.
      Files.move(next, screen, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    // Counted only after the move succeeds, so a failed write is neither counted nor reported.
    frames.element += 1

    onScreen(screen.toString(), frames.element)
  }
}
