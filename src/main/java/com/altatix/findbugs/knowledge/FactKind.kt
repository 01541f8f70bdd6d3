package com.altatix.findbugs.knowledge

/**
 * What a [Fact] is about.
 */
enum class FactKind {
    APP,
    SIGN_IN,
    ONBOARDING,
    SCREEN,
    CONTROL,
    DATA,
    TIMING,
    TESTS,
    /**
     * The default [Fact.kind] when a fact is built without a kind.
     */
    OTHER
}
