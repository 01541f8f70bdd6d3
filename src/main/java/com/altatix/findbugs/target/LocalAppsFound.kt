package com.altatix.findbugs.target

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore

/** Probes the listening and hinted ports on this machine and assembles the local apps behind them. */
internal suspend fun CoroutineScope.localAppsFound(
    hints: List<String>,
    listeners: List<LocalApps.Listener>,
    runners: Map<Long, String>,
    root: Path?,
    exclude: Set<Int>,
): List<LocalApp> {
    // Hinted ports that no known listener covers are probed on localhost without a pid.
    val hinted =
        hints.mapNotNull(LocalApps::port).filterNot { port -> listeners.any { it.port == port } }.map { port
            ->
            LocalApps.Listener(null, "127.0.0.1", port)
        }
    // Listeners are grouped by port so each port is probed once with all its addresses. Known
    // listeners come before hints, so if more than 64 ports remain, hinted ones are dropped first.
    val byPort = (listeners + hinted).filter { it.port !in exclude }.groupBy { it.port }.entries.take(LocalApps.MOST)
    // At most 12 ports are probed at the same time.
    val slots = Semaphore(LocalApps.AT_ONCE)
    val answering = byPort.map { (port, at) -> async { LocalApps.answering(slots, at, port) } }.awaitAll().filterNotNull()
    // Hinted listeners have no pid, so they add nothing here.
    val pids = answering.mapNotNull { (listener, _) -> listener.pid }.distinct()
    val folders = LocalApps.cwds(pids)
    // Blocking lookups run on the IO dispatcher and are interrupted on cancellation.
    val known = runInterruptible(Dispatchers.IO) { pids.associateWith(LocalApps::described) }
    // Ports whose answer mentions html.
    val pages = answering.filter { (_, protocol) -> LocalApps.HTML in protocol }.map { (listener, _) -> listener.port }.toSet()
    // The stack of each pid is derived from its program and its working directory.
    val stacks =
        runInterruptible(Dispatchers.IO) {
            // A working directory that is not a valid path becomes null instead of failing, and
            // pids with no derivable stack are left out.
            pids
                .mapNotNull { pid -> AppStack.of(known[pid]?.program, folders[pid]?.let { runCatching { Path.of(it) }.getOrNull() }, root)?.let { pid to it } }
                .toMap()
        }
    return LocalApps.assemble(
        answering.map { (listener, _) -> listener },
        known,
        folders,
        runners,
        root,
        System.getProperty("user.home"),
        pages,
        stacks,
    )
}
