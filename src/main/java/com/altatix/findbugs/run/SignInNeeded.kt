package com.altatix.findbugs.run

/**
 * A feature that needs an account before a run can test it: its [name] and the [url] to sign in at.
 */
data class SignInNeeded(val name: String, val url: String)
