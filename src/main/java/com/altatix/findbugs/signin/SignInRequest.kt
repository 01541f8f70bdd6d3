package com.altatix.findbugs.signin

/** A sign-in the browser is waiting on. */
data class SignInRequest(
    val id: String,
    /** The by-hand session's name. */
    val name: String,
    val url: String,
)
