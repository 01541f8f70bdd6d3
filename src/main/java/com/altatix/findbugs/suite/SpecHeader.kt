package com.altatix.findbugs.suite

/**
 * The `// key: value` header a Playwright spec leads with.
 */
data class SpecHeader(
    val url: String? = null,
    val name: String? = null,
    val session: String? = null,
    val scenario: String? = null,
    val expected: String? = null,
) {
    companion object {
        /** Spec files end in `.ts` or `.mts`. */
        fun isSpec(path: String) = path.lowercase().let { it.endsWith(".ts") || it.endsWith(".mts") }

        /** A spec's first non-blank line starts with a comment or an import. */
        fun looksLikeSpec(text: String): Boolean {
            val first = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return false
            return first.startsWith("//") || first.startsWith("import ") || first.startsWith("/*")
        }

        /** Parses the leading run of `//` comment lines as `key: value` pairs. */
        fun parse(source: String): SpecHeader {
            val said = source.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.takeWhile { it.startsWith("//") }
                .mapNotNull(::parsePair).toList()
            // The `expect` key fills `expected`.
            return SpecHeader(value(said, "url"), value(said, "name"), value(said, "session"),
                value(said, "scenario"), value(said, "expect"))
        }

        /**
         * The first line with a key wins. An empty value reads as null.
         */
        private fun value(said: List<Pair<String, String>>, key: String) =
            said.firstOrNull { it.first == key }?.second?.takeIf(String::isNotEmpty)

        private fun parsePair(line: String): Pair<String, String>? {
            val words = line.removePrefix("//").trim()
            val colon = words.indexOf(':')
            return if (colon <= 0) null else words.substring(0, colon).trim().lowercase() to words.substring(colon + 1).trim()
        }
    }
}
