package com.altatix.findbugs.setup

import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.WebEngine
import com.altatix.mobilepilot.InstallProgress
import com.altatix.mobilepilot.MaestroInstall
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.runner.RunnerException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Looks for what runs tests and installs it when asked. [needs] says which of it
 * is missing, in plain words. [install] sets up the one thing named: Maestro is
 * downloaded, and ChromeDriver is fetched to match the Chrome on this machine.
 */
class SetupCheck internal constructor(
    private val browser: BrowserSetup,
    private val maestro: MaestroInstall,
    /** Shows a running install as background work. */
    private val notifier: Notifier = Notifier.NONE,
) {
    /**
     * What is missing for the given web engine. Maestro is checked first; when it is
     * missing, that is the only answer. Otherwise Chrome is checked, and ChromeDriver
     * too unless the engine is Playwright. When the browser state cannot be read,
     * nothing more is reported.
     */
    suspend fun needs(web: WebEngine = WebEngine.MAESTRO): List<SetupNeed> {
        // installed() may block, so it runs on the IO dispatcher; cancelling the caller interrupts
        // it.
        if (!runInterruptible(Dispatchers.IO) { maestro.installed() }) {
            val what = if (web == WebEngine.PLAYWRIGHT) "Mobile tests need Maestro" else "Tests need Maestro"
            val way =
                if (web == WebEngine.PLAYWRIGHT) {
                    "It runs tests on a phone or simulator; web tests written with Playwright run without it. "
                } else {
                    "It runs mobile tests and Maestro web tests. "
                }
            return listOf(
                SetupNeed(SetupNeed.MAESTRO, what, "${way}Install downloads ${maestro.label} (about 350 MB) from its release on GitHub, once.", installable = true),
            )
        }
        // A null state means the browser could not be read, and nothing further is reported.
        val state = browser.state() ?: return emptyList()
        if (state.browser == null) {
            return listOf(
                SetupNeed(
                    SetupNeed.CHROME,
                    "Web tests need Google Chrome",
                    "Tests of a web app run in Chrome, which was not found on this machine. Install it, then look again.",
                    installable = false,
                ),
            )
        }
        // Playwright needs only Chrome; the other web engine also needs ChromeDriver.
        if (web == WebEngine.PLAYWRIGHT) return emptyList()
        return if (state.driver == null) {
            listOf(
                SetupNeed(
                    SetupNeed.CHROMEDRIVER,
                    "Web tests need ChromeDriver",
                    "It is what drives the Chrome on this machine. Install fetches the one that matches your Chrome, from Google.",
                    installable = true,
                ),
            )
        } else {
            emptyList()
        }
    }

    /**
     * Checks that [id] is something the app can install: Maestro or ChromeDriver.
     * @throws FindBugsException 400 when [id] names something it will not install.
     */
    fun check(id: String) {
        if (id != SetupNeed.MAESTRO && id != SetupNeed.CHROMEDRIVER) {
            throw FindBugsException(
                400,
                "`$id` is not something the app can install. It can install: ${SetupNeed.MAESTRO}, ${SetupNeed.CHROMEDRIVER}.",
            )
        }
    }

    /** Sets up what [id] names, then returns what is still missing for [web].
     *  @throws FindBugsException 400 when [id] names something it will not install. */
    suspend fun install(
        id: String,
        web: WebEngine = WebEngine.MAESTRO,
        onProgress: suspend (InstallProgress) -> Unit = {},
    ): List<SetupNeed> {
        // Validates first, so an unknown id fails with 400 before any work is shown.
        check(id)
        // onProgress reports the download itself; the notifier shows the install as
        // background work under the same name.
        val what = if (id == SetupNeed.MAESTRO) "${maestro.label} install" else "ChromeDriver install"
        val ready = if (id == SetupNeed.MAESTRO) "Tests can run now." else "Web tests can run now."
        // Begun before the try, so every path out of the try closes it.
        val work = notifier.begin(Work("find-bugs-setup", what))
        try {
            if (id == SetupNeed.MAESTRO) {
                try {
                    maestro.install(onProgress)
                } catch (e: RunnerException) {
                    // Keeps the runner's status code and message, so callers see a single
                    // exception type.
                    throw FindBugsException(e.status, e.message)
                }
            } else {
                browser.install()
            }
            work.done(ready)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            work.failed(FailureReason.of(e, "$what failed."))
            throw e
        } finally {
            // This runs on every exit, after done or failed as well; on cancellation it is the
            // only call the work gets.
            work.cancelled()
        }
        // Checks again after installing, so the answer reflects the actual result, such as Chrome
        // still missing after a ChromeDriver install.
        return needs(web)
    }
}
