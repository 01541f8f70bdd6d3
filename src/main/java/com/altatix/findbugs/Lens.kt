package com.altatix.findbugs

/**
 * A lens tilts the whole read toward one concern. Several lenses stack.
 */
enum class Lens(val id: String) {
    /**
     * Ids must stay lowercase: of() trims and lowercases each name before matching, so an id with
     * capitals could never match.
     */
    RULES("rules"),
    CONVENTIONS("conventions"),
    CLEAN_CODE("clean-code"),
    PERFORMANCE("performance"),
    SECURITY("security");

    companion object {
        /** The lenses named, in the order given, duplicates merged, unknown names ignored. */
        fun of(ids: Collection<String>): Set<Lens> =
            ids.mapNotNull { id -> entries.firstOrNull { it.id == id.trim().lowercase() } }.toSet()
    }
}
