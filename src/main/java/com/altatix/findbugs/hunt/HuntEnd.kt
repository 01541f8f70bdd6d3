package com.altatix.findbugs.hunt

/** How a hunt ended, and optionally why. */
public data class HuntEnd(
    val how: String,
    val why: String? = null,
)
