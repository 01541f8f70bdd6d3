package com.altatix.findbugs.signin

/** A by-hand session's name together with its session string. */
data class SignInKept(
    val name: String,
    /** `by-hand:name`. */
    val session: String,
)
