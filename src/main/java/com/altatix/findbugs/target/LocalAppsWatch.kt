package com.altatix.findbugs.target

import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Polls the local listeners and their runners, and emits the resolved apps whenever they change.
 *
 * A change opens a settle window. Until it has passed, the apps are resolved again on every tick, even if the
 * listeners and runners stay the same.
 */
internal suspend fun FlowCollector<List<LocalApp>>.watchLocalApps(
    runners: suspend () -> Map<Long, String>,
    root: Path?,
    hints: () -> List<String>,
    exclude: Set<Int>,
    every: Duration,
) {
    // Starting at null makes the first tick count as a change, so the first list is always
    // emitted, even when empty.
    var seen: Pair<*, *>? = null
    var told: List<LocalApp>? = null
    var settled = TimeSource.Monotonic.markNow()

    while (true) {
        val now = LocalApps.listeners() to runners()
        // Each change moves the deadline to SETTLE from now, so a burst of changes keeps the
        // window open.
        if (now != seen) settled = TimeSource.Monotonic.markNow() + LocalApps.SETTLE

        if (now != seen || settled.hasNotPassedNow()) {
            seen = now
            val apps = coroutineScope { localAppsFound(hints(), now.first, now.second, root, exclude) }
            // Re-resolving inside the window emits only when the result actually differs.
            if (apps != told) emit(apps)
            told = apps
        }

        delay(every)
    }
}
