// Replaces the maker's free port finder: asks the system for a free port on the loopback address.
package com.altatix.automator.spec

import java.net.InetAddress
import java.net.ServerSocket

object FreePort {
    /** A port nothing listens on now. */
    fun find(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
}
