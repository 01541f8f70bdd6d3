package com.altatix.findbugs.knowledge

/**
 * One verified fact about an app, identified by [key] and carrying its own [revision].
 */
data class Fact(
    val key: String = "",
    val kind: FactKind = FactKind.OTHER,
    val fact: String = "",
    /** What was done to prove it. */
    val steps: List<String> = emptyList(),

    /** The run that proved it. */
    val run: String? = null,
    /** A test that pins it, when one exists. */
    val test: String? = null,
    val learnedAt: Long = 0,
    val updatedAt: Long = 0,
    val revision: Int = 1,
    /** Who recorded the fact: [AGENT] or [PERSON]. */
    val by: String = AGENT,
) {
    /**
     * The values [by] takes. A fact built without [by] is recorded as the agent's, since [AGENT]
     * is the default.
     */
    companion object {
        const val AGENT = "agent"
        const val PERSON = "person"
    }
}
