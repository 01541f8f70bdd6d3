// Replaces the maker's spec runner: runs a Playwright spec with @playwright/test from npm and Debian's Chromium.
package com.altatix.automator.spec

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException

/**
 * One run of the spec [source], copied into [resultsDir] as [name] beside a generated config and
 * reporter, against [baseURL] in Chromium, whose DevTools listen on [port]. [storageState] is the
 * state the browser starts with; [captureState], when given, receives the state each test ends with.
 */
class SpecRun(
    val source: String,
    val baseURL: String,
    val name: String,
    val storageState: Path?,
    val resultsDir: Path,
    val port: Int,
    val headless: Boolean,
    val captureState: Path?,
) {
    /** The file holding the address the page was at when the last test ended, once one has ended. */
    val endedAt: Path?
        get() = resultsDir.resolve(ENDED).takeIf { Files.isRegularFile(it) }

    /** Runs the spec, telling its tests, steps, actions and failures, and last how it ended. */
    fun events(): Flow<SpecEvent> = channelFlow {
        val cli = NodePackages.folder.resolve("@playwright/test/cli.js")
        val missing = NodePackages.missing(cli)
            ?: if (Files.isExecutable(Path.of(CHROMIUM))) null
            else "Chromium is not installed at $CHROMIUM: install Debian's `chromium` package."
        if (missing != null) {
            send(SpecEvent.CouldNotRun(missing, null))
            return@channelFlow
        }
        val process = try {
            runInterruptible(Dispatchers.IO) { start(cli) }
        } catch (e: IOException) {
            send(SpecEvent.CouldNotRun("Playwright could not start: ${e.message}. It needs `node` on the PATH.", null))
            return@channelFlow
        }
        try {
            tell(process)
        } finally {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    }

    /** Turns the reporter's lines into events; the other lines are the output [SpecEvent.Ended] carries. */
    private suspend fun ProducerScope<SpecEvent>.tell(process: Process) {
        val output = StringBuilder()
        var ended: SpecStatus? = null
        launch(Dispatchers.IO) {
            try {
                process.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        val event = if (line.startsWith(MARK)) event(line.removePrefix(MARK)) else null
                        when (event) {
                            null -> output.append(line).append('\n')
                            is SpecEvent.Ended -> ended = event.status
                            else -> send(event)
                        }
                    }
                }
            } catch (_: IOException) {
                // The process was stopped while it was read.
            }
        }.join()
        val exit = runInterruptible(Dispatchers.IO) { process.waitFor() }
        send(ended?.let { SpecEvent.Ended(it, output.toString()) }
            ?: SpecEvent.CouldNotRun("Playwright stopped (exit $exit) before the spec ran to its end. The console says why.", output.toString()))
    }

    private fun start(cli: Path): Process {
        Files.createDirectories(resultsDir)
        Files.deleteIfExists(resultsDir.resolve(ENDED))
        Files.writeString(resultsDir.resolve(name), source + hook())
        Files.writeString(resultsDir.resolve(REPORTER), REPORTER_JS)
        Files.writeString(resultsDir.resolve(CONFIG), config())
        val builder = ProcessBuilder("node", cli.toString(), "test", "--config", resultsDir.resolve(CONFIG).toString())
            .directory(resultsDir.toFile())
            .redirectErrorStream(true)
        builder.environment()["NODE_PATH"] = NodePackages.folder.toString()
        builder.environment()["FORCE_COLOR"] = "0"
        builder.environment()["PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD"] = "1"
        return builder.start()
    }

    /** Appended to the spec's copy: after each test, the page's address and, when asked, its state. */
    private fun hook(): String = """




import { test as __endTest } from '@playwright/test';
import { chmodSync as __endMode, writeFileSync as __endWrite } from 'fs';
__endTest.afterEach($HOOK, async ({ page }) => {
  try { __endWrite(${js(resultsDir.resolve(ENDED))}, page.url()); } catch {}
  ${if (captureState == null) "" else "try { await page.context().storageState({ path: ${js(captureState)} }); __endMode(${js(captureState)}, 0o600); } catch {}"}
});
"""

    private fun config(): String {
        val args = listOfNotNull("--remote-debugging-port=$port", "--no-sandbox".takeIf { System.getProperty("user.name") == "root" })
        return """module.exports = {
  testDir: ${js(resultsDir)},
  testMatch: ${js("**/$name")},
  outputDir: ${js(resultsDir.resolve("output"))},
  reporter: [[${js(resultsDir.resolve(REPORTER))}]],
  workers: 1,
  retries: 0,
  use: {
    baseURL: ${js(baseURL)},
    headless: $headless,
    ${storageState?.let { "storageState: ${js(it)}," } ?: ""}
    screenshot: 'only-on-failure',
    launchOptions: { executablePath: ${js(CHROMIUM)}, args: ${js(args)} },
  },
};
"""
    }

    private fun js(value: Any): String = DevTools.MAPPER.writeValueAsString(if (value is Path) value.toString() else value)

    private fun event(json: String): SpecEvent? {
        val node = try { DevTools.MAPPER.readTree(json) } catch (_: JacksonException) { return null }
        val title = node.text("title").orEmpty()
        val duration = node.get("duration")?.takeIf { it.isNumber }?.asLong() ?: 0L
        val status = SpecStatus.of(node.text("status")) ?: SpecStatus.FAILED
        return when (node.text("event")) {
            "began" -> SpecEvent.Began(title)
            "stepBegan" -> SpecEvent.StepBegan(title)
            "stepEnded" -> SpecEvent.StepEnded(title, node.text("error"))
            "actionBegan" -> SpecEvent.ActionBegan(title)
            "actionEnded" -> SpecEvent.ActionEnded(title, node.text("error"), duration)
            "failed" -> SpecEvent.Failed(node.text("message").orEmpty(), node.get("line")?.takeIf { it.isNumber }?.asInt(), node.text("snippet"))
            "testEnded" -> SpecEvent.TestEnded(status, duration)
            "ended" -> SpecEvent.Ended(status, null)
            else -> null
        }
    }

    private companion object {
        const val CHROMIUM = "/usr/bin/chromium"
        const val MARK = "@@spec "
        const val ENDED = "ended-at.txt"
        const val CONFIG = "spec.config.cjs"
        const val REPORTER = "spec-reporter.cjs"
        const val HOOK = "'keep the page'"

        /** Prints each event of the run as one JSON line after [MARK]; error texts lose their colour codes. */
        val REPORTER_JS = """
const MARK = '@@spec ';
const HOOK = 'keep the page';
const plain = (text) => (text == null ? null : String(text).replace(/\u001b\[[0-9;]*[A-Za-z]/g, '').trimEnd());
const tell = (event) => process.stdout.write(MARK + JSON.stringify(event) + '\n');
const title = (test) => test.titlePath().filter(Boolean).slice(1).join(' › ');
const shown = (step) => {
  for (let s = step; s; s = s.parent) {
    if (s.category === 'fixture' || (s.category === 'hook' && s.title === HOOK)) return false;
  }
  return true;
};
const kind = (step) => (step.category === 'test.step' ? 'step' : ['pw:api', 'expect'].includes(step.category) ? 'action' : null);
const failure = (error) => ({
  event: 'failed',
  message: plain(error.message || error.value || 'The test failed.'),
  line: error.location ? error.location.line : null,
  snippet: plain(error.snippet),
});
const print = (chunk) => {
  const text = String(chunk);
  process.stdout.write(text.endsWith('\n') ? text : text + '\n');
};

class SpecReporter {
  constructor() { this.tests = 0; this.skipped = 0; }
  onTestBegin(test) { tell({ event: 'began', title: title(test) }); }
  onStepBegin(test, result, step) {
    const k = kind(step);
    if (k && shown(step)) tell({ event: k + 'Began', title: plain(step.title) });
  }
  onStepEnd(test, result, step) {
    const k = kind(step);
    if (k && shown(step)) tell({ event: k + 'Ended', title: plain(step.title), error: plain(step.error && step.error.message), duration: step.duration });
  }
  onTestEnd(test, result) {
    this.tests++;
    if (result.status === 'skipped') this.skipped++;
    if (result.status !== 'passed' && result.status !== 'skipped') result.errors.forEach((e) => tell(failure(e)));
    tell({ event: 'testEnded', status: result.status, duration: result.duration });
  }
  onError(error) { tell(failure(error)); }
  onStdOut(chunk) { print(chunk); }
  onStdErr(chunk) { print(chunk); }
  onEnd(result) {
    tell({ event: 'ended', status: this.tests > 0 && this.skipped === this.tests ? 'skipped' : result.status });
  }
}
module.exports = SpecReporter;
"""
    }
}
