package com.altatix.findbugs.target

import com.altatix.findbugs.run.RunEvidence
import com.altatix.runner.Runner
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class WebServer(
    private val ports: Ports,
    private val runner: Runner,
    private val answers: Answers = HttpAnswers(),
    private val starting: Duration = 30.seconds,
) {

    /** Whether something serves [url], naming the runner or program that holds its port.
     *
     * Refuses when nothing listens on the port, when a program started outside [root] holds it although a runner
     * served this test last time, or when the port is held but nothing answers within the [starting] wait.
     * An unparsable address, or one without a host, proceeds unnamed. */
    suspend fun check(root: Path, url: String, last: RunEvidence?): Served {
        val target = try { URI(url) } catch (e: URISyntaxException) { return Served.Go() }
        val authority = target.host ?: return Served.Go()
        val port = when {
            // URI.port is -1 when the address has none, so the scheme's default is used: 443 for
            // https, otherwise 80.
            target.port > 0 -> target.port
            target.scheme.equals("https", ignoreCase = true) -> 443
            else -> 80
        }
        val address = "$authority:$port"
        val expected = last?.runner
        val mine = runner.configurations(root)
        // Only runs still going and belonging to this folder's configurations can claim the port.
        val running = runner.runs.value.filter { run -> run.endedAt == null && mine.any { it.id == run.configurationId } }
        val served = when (val who = ports.listening(port)) {
            Listening.Unknown -> Served.Go()
            Listening.Nobody -> return Served.Refused(
                "Nothing answers at $address, the page this test opens. " +
                    "${expected?.let { "`$it` served it last time: start it" } ?: "Start the app"}, then run again.",
            )
            is Listening.Program -> running.firstOrNull { it.pid != null && it.pid in who.ancestors }
                ?.let { Served.Go(it.name) }
                ?: run {
                    val described = who.command + (who.cwd?.let { " (started in $it)" }.orEmpty())
                    // An occupant started outside this folder is taken for another app.
                    val elsewhere = who.cwd?.let { !Path.of(it).normalize().startsWith(root.normalize()) } ?: false
                    // An outside occupant is refused only when evidence names a runner; without
                    // evidence any program proceeds.
                    if (expected != null && elsewhere) {
                        // True when the expected runner has a live run, just not one owning this
                        // port's process.
                        val stopped = running.any { it.name == expected }
                        return Served.Refused(
                            "$address is answered by another program now: $described. " +
                                "It is not this folder's app: `$expected` served this test last time, and " +
                                (if (stopped) "`$expected` is running, but not on this port" else "`$expected` is not running") +
                                ". Start `$expected` on $address, or stop the other program, then run again.",
                        )
                    }
                    // Naming the occupant gives the full wait, since it holds the port and may
                    // still be starting.
                    Served.Go(server = described)
                }
        }
        // With no runner or program named, the port's occupant is unknown, so only a third of the
        // wait applies: 30 seconds gives 10.
        val within = if (served.runner == null && served.server == null) starting / 3 else starting
        if (answered(target, port, within)) return served
        // A loopback host not tried yet that answers means the app is bound to that family only.
        val strayed = LOOPBACK.filterNot { hosts(authority).contains(it) }.firstOrNull { answers.at(on(target, it, port)) }
        return Served.Refused(
            strayed?.let { "Nothing answers at ${on(target, authority, port)}, but ${on(target, it, port)} does: " +
                "the app listens on $it only. Write the test's address as " +
                "${target.scheme}://localhost:$port, which reaches it either way, then run again." }
                ?: "Something holds port $port, but nothing answered at ${on(target, authority, port)} in " +
                    "${within.inWholeSeconds} seconds. If the app is still starting, wait until its page opens " +
                    "in a browser; then run again.",
        )
    }

    /** Whether any of `hosts(target.host)` answers within [within], looking again every [LOOK]. */
    private suspend fun answered(target: URI, port: Int, within: Duration): Boolean {
        val tries = hosts(target.host).map { on(target, it, port) }
        return withTimeoutOrNull(within) {
            // The first look is immediate; the timeout cancels the delay and yields false.
            while (tries.none { answers.at(it) }) delay(LOOK)
            true
        } ?: false
    }

    /** Both loopback forms for `localhost`, since a server may bind either family; any other host as given. */
    private fun hosts(authority: String): List<String> =
        if (authority.equals("localhost", ignoreCase = true)) LOOPBACK else listOf(authority)

    /**
     * Swaps only the host, keeping path and query raw so their percent-escapes survive; user info
     * and fragment are dropped.
     */
    private fun on(target: URI, host: String, port: Int): String =
        "${target.scheme}://$host:$port${target.rawPath ?: ""}${target.rawQuery?.let { "?$it" } ?: ""}"

    private companion object {

        val LOOK = 500.milliseconds

        /** `::1` in the bracket form a URL needs. */
        val LOOPBACK = listOf("127.0.0.1", "[::1]")
    }
}
