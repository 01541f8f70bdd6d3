package com.altatix.findbugs.knowledge

/**
 * A [Fact] paired with its freshness against the code as it stands *now*.
 */
data class KnownFact(
    val fact: Fact,
    val state: FactState,
    val since: String? = null,
)
