package com.altatix.findbugs.knowledge

/**
 * Whether a fact's evidence still matches the code it names.
 */
enum class FactState {
    HOLDS,

    /**
     * The fact's evidence no longer matches the code it names.
     */
    STALE,

    UNCHECKED,
}
