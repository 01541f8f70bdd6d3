/*
 * Reads a flow's header from YAML text. Url, appId and name come from the first YAML document,
 * which must be a map. Scenario and expect come from "key: value" comment lines placed before the
 * first "---" line. Unreadable YAML or a non-map document yields null.
 */
package com.altatix.findbugs.suite

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException

data class FlowHeader(
    val url: String? = null,
    val appId: String? = null,
    val name: String? = null,
    val scenario: String? = null,
    val expected: String? = null,
) {
    /**
     * When both are set, url wins, so the platform is web.
     */
    val platform: String? get() = when {
        this.url != null -> WEB
        this.appId != null -> MOBILE
        else -> null
    }

    companion object {
        const val WEB = "web"
        const val MOBILE = "mobile"

        fun parse(yaml: String): FlowHeader? {
            val document =
                try {
                    // Duplicate keys make loading throw, so parse returns null.
                    val options = LoaderOptions().apply { isAllowDuplicateKeys = false }
                    // Only the first document is read, and empty input leaves document null.
                    Yaml(SafeConstructor(options)).loadAll(yaml).iterator().takeIf { it.hasNext() }?.next()
                } catch (e: YAMLException) {
                    return null
                }
            val header = document as? Map<*, *> ?: return null
            // Collects keyed comment lines, so "# Expect: ok" becomes ("expect", "ok").
            val said =
                yaml.lineSequence()
                    .map { it.trim() }
                    .takeWhile { it != "---" }
                    .filter { it.startsWith("#") }
                    .mapNotNull(::parseLine)
                    .toList()
            return FlowHeader(
                url = text(header, "url"),
                appId = text(header, "appId"),
                name = text(header, "name"),
                scenario = said.comment("scenario"),
                expected = said.comment("expect"),
            )
        }

        private fun text(header: Map<*, *>, key: String): String? =
            (header[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * The first pair with a matching key wins, and an empty value counts as absent.
         */
        private fun List<Pair<String, String>>.comment(key: String): String? =
            firstOrNull { it.first == key }?.second?.takeIf { it.isNotEmpty() }

        private fun parseLine(line: String): Pair<String, String>? {
            val words = line.removePrefix("#").trim()
            val colon = words.indexOf(':')
            // A colon at index 0 is rejected as well, since it would leave an empty key.
            if (colon <= 0) return null
            return words.substring(0, colon).trim().lowercase() to words.substring(colon + 1).trim()
        }
    }
}
