/*
 * Probes a URL with a direct HEAD request on the IO dispatcher, treating any HTTP response as
 * proof that something answers.
 */
package com.altatix.findbugs.target

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URISyntaxException
import javax.net.ssl.SSLException

class HttpAnswers : Answers {

    override suspend fun at(url: String): Boolean = runInterruptible(Dispatchers.IO) {
        val connection = try {
            // Non-HTTP URLs, malformed URIs and open failures all count as no answer.
            URI(url).toURL().openConnection(Proxy.NO_PROXY) as? HttpURLConnection ?: return@runInterruptible false
        } catch (_: URISyntaxException) {
            return@runInterruptible false
        } catch (_: IllegalArgumentException) {
            return@runInterruptible false
        } catch (_: IOException) {
            return@runInterruptible false
        }
        try {
            connection.apply {
                requestMethod = "HEAD"
                connectTimeout = CONNECT_MS
                readTimeout = READ_MS
                // Redirects are not followed, so a 3xx status counts as an answer from this host.
                instanceFollowRedirects = false
            }.responseCode
            // Any status code, even 404 or 500, means the server answered.
            true
        } catch (_: SSLException) {
            // A TLS failure still means something answered.
            true
        } catch (_: IOException) {
            // Other I/O failures, such as refused connections or timeouts, mean nothing answered.
            false
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val CONNECT_MS = 1_000
        const val READ_MS = 5_000
    }
}
