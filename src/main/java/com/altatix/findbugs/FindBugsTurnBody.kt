package com.altatix.findbugs

import com.altatix.findbugs.hunt.HuntEnd
import com.altatix.findbugs.hunt.HuntEntry
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Wait for a turn to end, then end its hunt as whatever the wait said and free the folder for the
 * next turn to take.
 */
internal suspend fun CoroutineScope.findBugsTurnBody(
    ended: suspend () -> HuntEnd,
    bugs: FindBugs,
    folder: String,
    root: Path,
    huntName: String,
) {
    // A wait that failed ends the hunt as interrupted; a cancelled one is passed on.
    val end = try {
        ended()
    } catch (occurred: CancellationException) {
        // Coroutine cancellation is this same Java type, so this catch is what catches it.
        throw occurred
    } catch (ignored: Exception) {
        HuntEnd(HuntEntry.INTERRUPTED)
    } finally {
        // Done in finally, so the folder is freed even when the wait is cancelled.
        bugs.working.computeIfPresent(folder) { _, set -> removeHunt(set, huntName) }
    }
    try {
        // With no hunts kept, there is nothing to end and no event is emitted.
        val hunt = bugs.hunts?.end(root, huntName, end.how, end.why) ?: return
        bugs.events.emit(CheckEvent(CheckEvent.HUNT, hunt = hunt))
    } catch (occurred: CancellationException) {
        throw occurred
    } catch (ignored: Exception) {
        // Other failures to end the hunt are ignored.
    }
}

/** Remove a hunt from the set working on a folder, dropping the entry once nothing is working on it. */
private fun removeHunt(set: Set<String>, huntName: String): Set<String>? =
    (set - huntName).takeIf { it.isNotEmpty() }
