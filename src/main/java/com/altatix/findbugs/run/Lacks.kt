package com.altatix.findbugs.run

import java.net.URI

/**
 * Names what a run lacks: a sign-in, or a web address given by scheme and port.
 */
object Lacks {
    fun signIn(name: String): String = "sign-in:$name"

    fun address(url: String): String? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        // Without an explicit port, https gives 443 and every other scheme 80; an unparsable URL
        // or missing scheme gives null.
        val port = when {
            uri.port > 0 -> uri.port
            scheme == "https" -> 443
            else -> 80
        }
        return "address:$scheme:$port"
    }
}
