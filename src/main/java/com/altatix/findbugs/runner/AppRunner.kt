package com.altatix.findbugs.runner

/**
 * A saved runner of a folder as it stands: its [command] (a group's reads "starts together: …"),
 * its live [state] or `stopped`, the address it serves and its toolchain.
 */
data class AppRunner(
    val id: String,
    val name: String,
    val command: String,
    val state: String,
    val appUrl: String? = null,
    val toolchain: String? = null,
)
