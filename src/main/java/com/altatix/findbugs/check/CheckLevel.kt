package com.altatix.findbugs.check

import com.fasterxml.jackson.annotation.JsonCreator

/** What level of test a check needs. */
enum class CheckLevel {
  UNIT,
  INTEGRATION,
  UI,
  ;

  /**
   * Unlike WebEngine.of, an unknown level throws, so JSON with a bad level fails instead of
   * becoming UNIT.
   */
  companion object {
    /** Parses a level, ignoring case and surrounding spaces; a value that is not a level is rejected. */
    @JvmStatic
    @JsonCreator
    fun of(value: String): CheckLevel =
      entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
        ?: throw IllegalArgumentException("A level is UNIT, INTEGRATION or UI, not \"$value\".")
  }
}
