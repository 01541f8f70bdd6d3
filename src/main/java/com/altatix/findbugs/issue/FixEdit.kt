/*
 * Pairs a file with text to find and its replacement.
 */
package com.altatix.findbugs.issue

data class FixEdit(
    val file: String = "",
    val find: String = "",
    val replace: String = ""
)
