package com.altatix.findbugs.target

/** Ask what, if anything, is listening on a port. */
interface Ports {
    /**
     * LsofPorts answers Unknown when lsof cannot run, and Nobody when nothing listens.
     */
    suspend fun listening(port: Int): Listening
}
