package com.altatix.findbugs

/** The tool that drives a web browser. */
enum class WebEngine(val id: String, val title: String) {
  PLAYWRIGHT("playwright", "Playwright"),
  MAESTRO("maestro", "Maestro"),
  ;

  companion object {
    /**
     * Also what of returns for null, blank or unknown ids.
     */
    val DEFAULT = PLAYWRIGHT

    /** Parses user input, falling back to the default engine instead of failing. */
    fun of(id: String?): WebEngine = entries.firstOrNull { it.id.equals(id?.trim(), ignoreCase = true) } ?: DEFAULT
  }
}
