/*
 * Runs one spec attempt against url and turns its outcome into a single Attempt. A port and an
 * optional saved-auth file are prepared first. A watcher is started on that port, and the SpecRun
 * goes to CollectSpecs, which fills the shared Ref holders and the failures list. Only after
 * cleanup are the end-URL, timeout and setup-failure overrides applied to the status.
 */
package com.altatix.findbugs.run

import com.altatix.automator.spec.FreePort
import com.altatix.automator.spec.SpecRun
import com.altatix.findbugs.signin.LoopbackState
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs one attempt. The test runs in CollectSpecs under a five-minute limit;
 * the watcher is stopped and the before-state deleted even if the attempt
 * throws or is cut short. Then a single result is built from the pieces.
 */
internal suspend fun CoroutineScope.attemptOnce(
    checks: PlaywrightChecks,
    folder: Path,
    state: Path?,
    label: String,
    source: String,
    url: String,
    onScreen: suspend (String, Int) -> Unit,
    frames: AtomicInteger,
    say: suspend (String) -> Unit,
): PlaywrightChecks.Attempt {
    val port = runInterruptible(Dispatchers.IO) { FreePort.find() }
    val before = folder.resolve("state-before.json")
    val savedAuth = state?.let {
        runInterruptible(Dispatchers.IO) { LoopbackState.under(it, url, before) }
    }
    // after is null when no state is given, so captureState is then null too.
    val after = state?.let { folder.resolve("state-after.json") }
    val picture = folder.resolve("screen.jpg")
    val at = AtomicReference<String>()
    val failures = ArrayList<String>()

    // Starts as the last segment of label, e.g. "suite/login" gives "login"; CollectSpecs may
    // replace it.
    val title = Ref.ObjectRef<String?>().apply { element = label.substringAfterLast('/') }
    // Stays BLOCKED unless CollectSpecs reports a different status.
    val status = Ref.ObjectRef<CheckStatus>().apply { element = CheckStatus.BLOCKED }
    val detail = Ref.ObjectRef<String?>()
    val out = Ref.ObjectRef<String?>()
    val opened = Ref.BooleanRef()
    val held = Ref.BooleanRef()

    // The watcher is started before the spec runs, so at and frames can fill during the run; at is
    // the fallback end URL.
    val watching = watch { checks.watching(port, at, onScreen, picture, frames, folder) }
    val spec = SpecRun(
            source = source,
            baseURL = url,
            name = Path.of(label).fileName.toString(),
            storageState = savedAuth,
            resultsDir = folder.resolve("results"),
            port = port,
            headless = true,
            captureState = after,
    )
    // finished is null only when the five-minute limit ran out.
    val finished = try {
        withTimeoutOrNull(5.minutes) {
            CollectSpecs(checks, spec, title, say, opened, held, failures, out, status, detail)(this)
        }
    } finally {
        watching.cancel()
        // NonCancellable lets DeleteBefore still run when this coroutine was cancelled or timed
        // out.
        withContext(NonCancellable + Dispatchers.IO) { DeleteBefore(before)(this) }
    }

    val told = spec.endedAt
    val endedAt = told?.let {
        runInterruptible(Dispatchers.IO) {
            // Takes the first line that is neither blank nor about:blank; a read error yields
            // null, and the file is deleted either way.
            try { Files.readAllLines(it).firstOrNull { l -> l.isNotBlank() && l != "about:blank" } }
            catch (_: IOException) { null }
            finally { Files.deleteIfExists(it) }
        }
    }
    // A timeout replaces whatever status and detail CollectSpecs left.
    if (finished == null) {
        status.element = CheckStatus.BLOCKED
        detail.element = "The test did not finish in 5 minutes and was stopped."
    }
    // Only a FAILED run is checked; if SetupFailures finds a reason, the run is reported as
    // BLOCKED with that reason.
    val why = if (status.element == CheckStatus.FAILED) SetupFailures.reason(failures) else null
    if (why != null) { status.element = CheckStatus.BLOCKED; detail.element = why }

    // The end URL from the file wins over the watcher's value; the last flag needs held set and at
    // least one failure.
    return PlaywrightChecks.Attempt(status.element, detail.element, out.element.orEmpty(), failures,
            endedAt ?: at.get(), held.element && failures.isNotEmpty())
}
