package com.altatix.findbugs.knowledge

/**
 * One entry in a fact's change log.
 */
data class FactChange(
    val at: Long = 0,
    /** [LEARNED] or [FORGOT]. */
    val action: String = "",
    /** The fact as it stood at [at]. */
    val fact: Fact = Fact(),
) {
    /**
     * The values stored in [action], which is a plain String.
     */
    companion object {
        const val LEARNED = "learned"
        const val FORGOT = "forgot"
    }
}
