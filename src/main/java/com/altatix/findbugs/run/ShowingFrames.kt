package com.altatix.findbugs.run

import com.altatix.findbugs.screen.LiveScreen
import java.nio.file.Path
import kotlin.jvm.internal.Ref

/**
 * Collects the live screen's frames, handing each one on through [onScreen] while the collector
 * keeps a shared running frame count.
 */
internal suspend fun showFrames(live: LiveScreen, onScreen: suspend (shown: String, number: Int) -> Unit, screen: Path, folder: Path) {
    // The boxed Int starts at zero and lets the collector keep one frame count across all frames.
    val number = Ref.IntRef()
    live.frames().collect(FrameSink(onScreen, screen, number, folder))
}
