/*
 * Either Go, with optional runner and server strings, or Refused with a reason.
 */
package com.altatix.findbugs.target

sealed interface Served {
    data class Go(
        val runner: String? = null,
        val server: String? = null,
    ) : Served

    data class Refused(
        val reason: String,
    ) : Served
}
