/*
 * Describes a local app reachable at a URL and port, with optional detected details.
 */
package com.altatix.findbugs.target

data class LocalApp(
    val url: String,
    val port: Int,
    val program: String? = null,
    val folder: String? = null,
    val runner: String? = null,
    val here: Boolean = false,
    val page: Boolean = false,
    val stack: String? = null,
)
