/*
 * Maps raw failure text from a run to advice for a tester by trying an ordered list of regex
 * rules, each paired with a function that builds a sentence from the match groups. The
 * single-failure form uses the first rule matching anywhere in the text; the list form needs every
 * failure recognised and joins the distinct sentences.
 */
package com.altatix.findbugs.run

/**
 * Turns a failure into words a tester can act on. Returns null for anything unrecognised.
 */
internal object SetupFailures {

    /**
     * Rule order matters: the "Unable to open" rule sits before the bare net::ERR rule, so a URL
     * is named when present.
     */
    fun reason(failure: String): String? = RULES.firstNotNullOfOrNull { (pattern, words) ->
        pattern.find(failure)?.let(words)
    }

    /** One sentence for several failures, or null when any of them is unrecognised. */
    fun reason(failures: List<String>): String? {
        if (failures.isEmpty()) return null
        // The return inside map leaves the whole function, so one unrecognised failure makes the
        // result null.
        val reasons = failures.map { reason(it) ?: return null }
        return reasons.distinct().joinToString(" ")
    }

    private val RULES: List<Pair<Regex, (MatchResult) -> String>> = listOf(
        Regex("Package (\\S+) is not installed") to { m ->
            "`${m.groupValues[1]}` is not installed on the device. Build and install it there, then run again."
        },
        Regex("Unable to open (\\S+?): .*net::ERR_(?:CONNECTION_REFUSED|ADDRESS_UNREACHABLE)") to { m ->
            nothingAnswered(m.groupValues[1])
        },
        Regex("net::ERR_(?:CONNECTION_REFUSED|ADDRESS_UNREACHABLE)(?:\\s+at\\s+(\\S+))?") to { m ->
            nothingAnswered(m.groupValues[1].ifEmpty { null })
        },
        Regex("Maestro driver timed out during (\\S+) call") to { m ->
            "The device's test driver stopped answering (during `${m.groupValues[1]}`). " +
                "Run again; if it keeps happening, restart the simulator or emulator."
        },
        Regex("Device (?:\\S+ is unreachable|became unreachable) during") to { _ ->
            "The device stopped answering during the run. Check that it is still connected and booted, then run again."
        },
        Regex("Maestro Android driver did not start up in time") to { _ ->
            "Maestro's driver did not start on the emulator in time. Run again; if it keeps happening, restart the emulator."
        },
    )

    private fun nothingAnswered(at: String?): String {
        // With null, place is empty, giving "Nothing answered: ...".
        val place = at?.let { " at $it" }.orEmpty()
        return "Nothing answered$place: the app was not running there when the test opened it. Start it, then run again."
    }
}
