package com.altatix.findbugs.suite

import java.net.URI
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException

/**
 * Which navigation targets in a flow YAML leave the machine, as opposed to loopback-local
 * addresses that need no network.
 */
object FlowTargets {
    /** The loopback hosts a flow can target without touching the network. */
    private val LOCAL = setOf("localhost", "127.0.0.1", "[::1]", "::1")

    /** True when an `openLink` target is a loopback (`http(s)://localhost|127.0.0.1|[::1]`) address. */
    fun local(address: String): Boolean {
        // An address that java.net.URI cannot parse counts as not local, so outside() still
        // reports it if it looks like a web link.
        val uri = runCatching { URI(address.trim()) }.getOrNull() ?: return false
        return uri.scheme?.lowercase() in setOf("http", "https") && uri.host?.lowercase() in LOCAL && uri.userInfo == null
    }

    /**
     * The non-loopback web targets a flow navigates to: the first document's `url`, plus
     * every `openLink` step's target (in order of appearance), without duplicates.
     * Unparseable YAML or a header without a `url` yields an empty list.
     */
    fun outside(yaml: String): List<String> {
        val documents = try {
            // A duplicate key raises a YAMLException, so such a flow yields an empty list instead
            // of a guessed value.
            Yaml(SafeConstructor(LoaderOptions().apply { setAllowDuplicateKeys(false) })).loadAll(yaml).toList()
        } catch (_: YAMLException) {
            return emptyList()
        }
        val header = documents.firstOrNull() as? Map<*, *> ?: return emptyList()
        // Without a non-blank header url, nothing is reported, even if later documents contain
        // openLink steps.
        val opened = mutableListOf((header["url"] as? String)?.trim()?.takeIf(String::isNotEmpty) ?: return emptyList())
        documents.drop(1).forEach { links(it, opened) }
        // distinct() keeps the first occurrence, so the header url stays first if it is reported.
        return opened.filter { it.web() && !local(it) }.distinct()
    }

    /**
     * Only http and https count, so relative links and other schemes are never reported.
     */
    private fun String.web() = trim().lowercase().let { it.startsWith("http://") || it.startsWith("https://") }

    /** Walks a scenario document collecting every `openLink` target, however it is represented. */
    private fun links(node: Any?, into: MutableList<String>) {
        // The value of an openLink key is never searched further.
        when (node) {
            is Map<*, *> -> node.forEach { (key, value) ->
                if (key == "openLink") when (value) {
                    is String -> into += value
                    is Map<*, *> -> (value["link"] as? String)?.let { into += it }
                    else -> Unit  // not a step we recognise as a target (null, a list, …); ignore it
                }
                else links(value, into)
            }
            is Iterable<*> -> node.forEach { links(it, into) }
            else -> Unit
        }
    }
}
