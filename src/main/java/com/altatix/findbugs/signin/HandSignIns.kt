package com.altatix.findbugs.signin

import com.altatix.automator.web.SignInScreen
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.folderKey
import com.altatix.findbugs.suite.FlowTargets
import java.net.URI
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs signing in by hand.
 *
 * It keeps the requests still waiting on an answer and the browser windows still open; [keep]
 * hands the session a window holds to [Sessions].
 */
internal class HandSignIns(
    private val sessions: Sessions,
    private val tell: suspend (CheckEvent) -> Unit,
    private val patience: Duration = 10.minutes,
) {
    /**
     * Requests waiting on an answer, by request id. Each one is removed when its ask returns,
     * however it ends.
     */
    private val asked = ConcurrentHashMap<String, Waiting>()

    /**
     * Open windows, keyed by folder and name (see key), so each folder and name holds one window
     * at most.
     */
    private val open = ConcurrentHashMap<String, Open>()

    /** The requests an operator is still to answer. */
    fun requests(): List<SignInRequest> = asked.values.map { it.request }

    /**
     * Ask a person to sign in as [name] at [url], and wait for the answer.
     *
     * The request is told and this call waits until it is answered, declined, or [patience]
     * runs out.
     */
    suspend fun ask(
        root: Path,
        name: String,
        url: String,
    ): SignInKept {
        val account = checked(name)
        val address = url.trim()
        if (!FlowTargets.local(address)) {
            throw FindBugsException(
                400,
                "A sign-in by hand opens the app on this machine: give its address on " +
                    "localhost or 127.0.0.1, as `origins` or `runners` printed it.",
            )
        }
        val request = SignInRequest(id = UUID.randomUUID().toString(), name = account, url = address)
        val answer = CompletableDeferred<Boolean>()
        // The folder is kept with the request so that keep can answer every waiting request made
        // on the same folder.
        val folder = runInterruptible(Dispatchers.IO) { folderKey(root) }
        asked[request.id] = Waiting(request = request, folder = folder, answer = answer)
        try {
            // Told inside the try, so a request whose telling fails or is cancelled is removed too.
            tell(CheckEvent(type = CheckEvent.SIGN_IN, signIn = request))
            // A null here means patience ran out. It is told apart from false, which means
            // declined.
            val signedIn = withTimeoutOrNull(patience) { answer.await() }
            when (signedIn) {
                true -> Unit
                false ->
                    throw FindBugsException(
                        403,
                        "The person chose not to sign in as `$account`. Say what you could not " +
                            "test without it.",
                    )
                null ->
                    throw FindBugsException(
                        408,
                        "Nobody signed in as `$account`. Say that the sign-in is needed and what " +
                            "it stops you from testing.",
                    )
            }
            // The session is named from the account alone, the same one that keep stores under.
            return SignInKept(name = account, session = ByHand.session(account))
        } finally {
            // Answered, declined or timed out: the request is gone either way.
            asked.remove(request.id)
            // This is told even on timeout or cancellation, so listeners can drop the request.
            tell(CheckEvent(type = CheckEvent.ANSWERED, id = request.id))
        }
    }

    /** Remember that a browser is open at [url]. */
    suspend fun opened(root: Path, name: String, url: String, window: SignInWindow) {
        val account = checked(name)
        val key = key(root, account)
        // Opening the same sign-in twice keeps the last window.
        open[key] = Open(url = url.trim(), window = window)
    }

    /** Remember that the browser is shut. */
    suspend fun closed(root: Path, name: String, window: SignInWindow) {
        // The name is not checked here. Opened only stores checked names, so a name that fails the
        // check finds no entry.
        val account = name.trim()
        val key = key(root, account)
        // Only the window that has now closed may close the entry: another could be open by now
        // under the same key.
        open[key]?.takeIf { it.window === window }?.let { open.remove(key, it) }
    }

    /** The operator is done: take what the window holds, keep it under [name], and answer. */
    suspend fun keep(
        root: Path,
        name: String,
    ): SignInKept {
        val account = checked(name)
        val folder = runInterruptible(Dispatchers.IO) { folderKey(root) }
        val opened =
            open[key(folder, account)]
                ?: throw FindBugsException(
                    409,
                    "No browser is open to keep a sign-in from. Open the sign-in, sign in, " +
                        "then keep it.",
                )
        // The draft is discarded on every way out, kept or not.
        val draft = runInterruptible(Dispatchers.IO) { sessions.draft() }
        try {
            val signedInAt =
                try {
                    // The window is saved only once a page of the app, not its sign-in page, is
                    // found. A window not yet signed in saves nothing.
                    signedInAt(opened.window.pages()).also { opened.window.save(draft) }
                } catch (_: IllegalStateException) {
                    // The window closed while it was read.
                    throw FindBugsException(
                        409,
                        "The sign-in window closed before it was kept. Open the sign-in again, sign in, " +
                            "then keep it.",
                    )
                }
            runInterruptible(Dispatchers.IO) {
                // Spread the state from the page the window signed in at to the address it was
                // opened at.
                LoopbackState.spread(draft, signedInAt, listOf(opened.url))
                sessions.keep(folder, ByHand.session(account), draft)
            }
        } finally {
            withContext(NonCancellable + Dispatchers.IO) { sessions.discard(draft) }
        }
        // Every waiting request on the same folder and name is answered together.
        asked.values.filter { it.folder == folder && it.request.name == account }.forEach { it.answer.complete(true) }
        return SignInKept(name = account, session = ByHand.session(account))
    }

    /**
     * The first page of the app a window is at that is not its sign-in page, read from the URLs
     * the window is sitting at.
     */
    @Suppress("detekt:LongMethod")
    private fun signedInAt(pages: List<String>): String {
        val here = pages.filter(FlowTargets::local)
        if (here.isEmpty()) {
            // This is only used in the message: the host of the first page that parses.
            val away = pages.firstNotNullOfOrNull { runCatching { URI(it).host }.getOrNull() }
            val where = if (away != null) " (it is at $away)" else ""
            throw FindBugsException(
                409,
                "The sign-in window is not at your app yet$where. Finish signing in until the " +
                    "app shows, then keep it.",
            )
        }
        return here.firstOrNull { page ->
            val path = runCatching { URI(page).rawPath }.getOrNull().orEmpty()
            !SignInScreen.isRoute(path.ifEmpty { "/" })
        } ?: throw FindBugsException(
            409,
            "The app still shows its sign-in page (${here.first()}). Finish signing in, then keep it.",
        )
    }

    /** Decline one request. */
    fun decline(id: String): Boolean {
        val waiting = asked[id] ?: return false
        // This is false when the request was already answered, so true means this call declined
        // it.
        return waiting.answer.complete(false)
    }

    private fun checked(name: String): String {
        val account = name.trim()
        if (!ByHand.valid(account)) {
            throw FindBugsException(
                400,
                "A sign-in's name is letters, digits, `-` and `_`, forty at most: " +
                    "`admin`, `member-2`.",
            )
        }
        return account
    }

    private suspend fun key(
        root: Path,
        name: String,
    ): String = key(runInterruptible(Dispatchers.IO) { folderKey(root) }, name)

    /**
     * Folder and name are joined by a newline.
     */
    private fun key(
        folder: String,
        name: String,
    ): String = "$folder\n$name"

    private class Waiting(
        val request: SignInRequest,
        val folder: String,
        val answer: CompletableDeferred<Boolean>,
    )

    private class Open(
        val url: String,
        val window: SignInWindow,
    )
}
