// Replaces the maker's spec status: how a Playwright test or run ended.
package com.altatix.automator.spec

enum class SpecStatus { PASSED, FAILED, TIMED_OUT, SKIPPED, INTERRUPTED;

    companion object {
        /** Playwright's word for a status (`passed`, `timedOut`, `timedout`, …), or null for another. */
        fun of(word: String?): SpecStatus? = entries.firstOrNull { it.name.replace("_", "").equals(word, ignoreCase = true) }
    }
}
