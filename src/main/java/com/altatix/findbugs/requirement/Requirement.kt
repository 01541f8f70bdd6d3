package com.altatix.findbugs.requirement

/**
 * One requirement. Every field has a default: [id] and [title] are empty,
 * [file] and [text] are null and [addedAt] is 0.
 */
data class Requirement(
    val id: String = "",
    val title: String = "",
    val file: String? = null,
    val text: String? = null,
    val addedAt: Long = 0,
)
