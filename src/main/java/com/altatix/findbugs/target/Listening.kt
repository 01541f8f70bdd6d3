/*
 * Three outcomes: a specific program with its process details, nobody, or unknown.
 */
package com.altatix.findbugs.target

sealed interface Listening {
    data class Program(val pid: Long, val command: String, val cwd: String?, val ancestors: List<Long>) : Listening
    data object Nobody : Listening
    data object Unknown : Listening
}
