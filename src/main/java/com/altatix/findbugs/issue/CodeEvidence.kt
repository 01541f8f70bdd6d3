/*
 * Points at a code location; line and note may be absent.
 */
package com.altatix.findbugs.issue

data class CodeEvidence(
    val file: String = "",
    val line: Int? = null,
    val note: String? = null
)
