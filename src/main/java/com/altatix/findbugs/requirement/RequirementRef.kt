package com.altatix.findbugs.requirement

/**
 * A reference to one requirement: [id] names it, [quote] and [title] are optional.
 */
data class RequirementRef(
    val id: String = "",
    val quote: String? = null,
    val title: String? = null,
)
