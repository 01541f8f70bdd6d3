// Replaces the maker's ast-grep module: hands the source and each pattern to the `ast-grep` binary from npm (@ast-grep/cli).
package com.altatix.astgrep

import com.altatix.automator.spec.DevTools
import com.altatix.automator.spec.NodePackages
import java.io.IOException
import java.util.concurrent.TimeUnit
import tools.jackson.databind.JsonNode

/**
 * [source] in [language] (an ast-grep language name such as `typescript`), searched by pattern.
 * Throws IllegalArgumentException when the language is unknown or the source does not parse.
 */
class AstGrep(private val language: String, private val source: String) {

    /** One match; [capture] gives the text a single meta variable (`${'$'}URL`) took. */
    class Match(private val captures: JsonNode) {
        fun capture(name: String): String? = captures.get(name)?.get("text")?.asString()
    }

    init {
        val rule = "id: rejected\nlanguage: $language\nrule:\n  kind: ERROR"
        if (grep("scan", "--inline-rules", rule).isNotEmpty()) {
            throw IllegalArgumentException("The source does not parse as $language.")
        }
    }

    /** Every match of [pattern], in the source's order. */
    fun findAll(pattern: String): List<Match> =
        grep("run", "--lang", language, "--pattern", pattern).map { Match(it.path("metaVariables").path("single")) }

    private fun grep(vararg how: String): List<JsonNode> {
        val binary = NodePackages.bin("ast-grep")
        NodePackages.missing(binary)?.let { throw IllegalStateException(it) }
        val process = try {
            ProcessBuilder(listOf(binary.toString()) + how + listOf("--stdin", "--json=stream")).start()
        } catch (e: IOException) {
            throw IllegalStateException("ast-grep could not start: ${e.message}", e)
        }
        try {
            process.outputStream.use { it.write(source.toByteArray()) }
            val out = process.inputStream.bufferedReader().readText()
            val err = process.errorStream.bufferedReader().readText()
            process.waitFor(1, TimeUnit.MINUTES)
            // 0: matches, 1: none; anything else is a language or pattern ast-grep refuses.
            if (process.exitValue() > 1) throw IllegalArgumentException("ast-grep refused it: ${err.trim()}")
            return out.lineSequence().filter { it.isNotBlank() }.map { DevTools.MAPPER.readTree(it) }.toList()
        } finally {
            process.destroyForcibly()
        }
    }
}
