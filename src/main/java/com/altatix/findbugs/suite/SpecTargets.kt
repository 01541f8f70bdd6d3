package com.altatix.findbugs.suite

import com.altatix.astgrep.AstGrep

/** Web targets a spec opens, read with ast-grep. */
object SpecTargets {

    /**
     * The two page.goto patterns must stay first, because opened reads only the first GOTOS
     * entries.
     */
    private val PATTERNS = listOf(
        "\$PAGE.goto(\$URL)",
        "\$PAGE.goto(\$URL, \$\$\$REST)",
        "\$OWNER.\$SET({ baseURL: \$URL })",
        "\$OWNER.\$SET({ baseURL: \$URL, \$\$\$AFTER })",
        "\$OWNER.\$SET({ \$\$\$BEFORE, baseURL: \$URL })",
        "\$OWNER.\$SET({ \$\$\$BEFORE, baseURL: \$URL, \$\$\$AFTER })",
    )

    /** Absolute http(s) URLs the spec opens or sets as `baseURL`, without local ones. */
    fun outside(source: String): List<String> {
        // Source that ast-grep rejects yields no targets instead of failing the caller.
        val tree = try {
            AstGrep("typescript", source)
        } catch (e: IllegalArgumentException) {
            return emptyList()
        }
        // Captures that aren't quoted literals, such as variables, are dropped.
        return PATTERNS
            .flatMap { tree.findAll(it).mapNotNull { match -> match.capture("URL") } }
            .mapNotNull { literal(it) }
            .filter { it.startsWith("http://", true) || it.startsWith("https://", true) }
            .filterNot { FlowTargets.local(it) }
            .distinct()
    }

    /** Literal URLs passed to `page.goto`. */
    fun opened(source: String): List<String> {
        val tree = try {
            AstGrep("typescript", source)
        } catch (e: IllegalArgumentException) {
            return emptyList()
        }
        return PATTERNS.take(GOTOS)
            .flatMap { tree.findAll(it).mapNotNull { match -> match.capture("URL") } }
            .mapNotNull { literal(it) }
            .distinct()
    }

    // The contents of a quoted string literal; null for anything else.
    private fun literal(written: String): String? {
        val text = written.trim()
        // A single quote character would match as both opening and closing quote, so two
        // characters is the shortest literal; for example, '' yields an empty string.
        if (text.length < 2) return null
        val quote = text.first()
        return if (quote in "'\"`" && text.last() == quote) text.substring(1, text.length - 1) else null
    }

    private const val GOTOS = 2
}
