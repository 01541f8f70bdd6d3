package com.altatix.findbugs.signin

/** Factory for the `by-hand:<name>` sessions the sign-in browser keeps. */
object ByHand {
    const val PREFIX = "by-hand:"
    /**
     * One to 40 characters: a letter or digit first, then letters, digits, underscores or hyphens,
     * so "-a" fails.
     */
    private val NAME = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,39}")

    /** Whether [name] is a valid session name. */
    fun valid(name: String): Boolean = NAME.matches(name)

    /** The by-hand name behind a `by-hand:<name>` [session], or null when [session] isn't by-hand. */
    fun name(session: String): String? = session.trim().takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.trim()

    /** The session a sign-in under [name] is run as. */
    fun session(name: String): String = "$PREFIX$name"
}
