/*
 * Holds a runner's name, command, working directory and optional URL, with the working directory
 * defaulting to ".".
 */
package com.altatix.findbugs.runner

data class RunnerDraft(
    val name: String = "",
    val command: String = "",
    val cwd: String = ".",
    val url: String? = null,
)
