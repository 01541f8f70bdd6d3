package com.altatix.findbugs

/** An error carrying a status alongside its message. */
class FindBugsException(val status: Int, override val message: String) : RuntimeException(message)
