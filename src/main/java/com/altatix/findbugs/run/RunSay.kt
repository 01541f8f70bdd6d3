package com.altatix.findbugs.run

/** Adds a line to the log and passes it on to onOutput. */
internal suspend fun runSay(line: String, log: StringBuilder, onOutput: suspend (String) -> Unit) {
    // Each line ends in a newline, both in the log and in what onOutput receives.
    log.append(line).append('\n')
    onOutput("$line\n")
}
