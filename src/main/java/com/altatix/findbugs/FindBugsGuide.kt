package com.altatix.findbugs

import com.altatix.findbugs.suite.TestSuite
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * The guide Find Bugs serves to the runner: not a flat memo but pages, each one readable alone.
 *
 * The skills are not prose either: they are `skills/<slug>/SKILL.md`, each with its own front matter.
 */
object FindBugsGuide {
    val TOPICS = listOf("loop", "knowledge", "plan", "tests", "ui", "run", "runner", "issue", "talk", "commands")
    val SKILLS = listOf("unit-kotlin", "unit-go", "unit-typescript", "unit-python", "unit-rust", "playwright", "maestro", "lenses")

    /**
     * Placeholders are filled in every page the same way, so the memo and the pages name the same
     * tool and folders.
     */
    fun text(tool: String): String = fill(read("/findbugs/guide.md"), tool)

    /** One page by name: a topic or a skill. */
    fun page(
        name: String,
        tool: String,
    ): String {
        // Lookup is case- and space-insensitive, but the raw name is passed on so an error quotes
        // what the caller typed.
        val topic = name.trim().lowercase()
        return when {
            topic in TOPICS -> topic(name, tool)
            topic in SKILLS -> skill(name, tool)
            else ->
                throw IllegalArgumentException(
                    "There is no page `$name`. The topics are ${TOPICS.joinToString { "`$it`" }}; " +
                        "the skills are ${SKILLS.joinToString { "`$it`" }}: `find-bugs guide <page>`.",
                )
        }
    }

    fun topic(
        name: String,
        tool: String,
    ): String {
        val page = name.trim().lowercase()
        require(page in TOPICS) {
            "There is no topic `$name`. The topics are ${TOPICS.joinToString { "`$it`" }}: `find-bugs guide <page>`."
        }
        // The path is built only from a name already found in TOPICS, so no other resource can be
        // reached.
        return fill(read("/findbugs/topics/$page.md"), tool)
    }

    fun skill(
        name: String,
        tool: String,
    ): String = fill(split(file(name)).second, tool)

    /** The whole `SKILL.md` — front matter included — for what must copy the file byte for byte. */
    fun skillFile(
        name: String,
        tool: String,
    ): String = fill(file(name), tool)

    /**
     * The `description:` the runner shows on a skill. The front matter is parsed as YAML, so a value with
     * a colon in it is read as data, not line by line.
     */
    fun description(name: String): String =
        (Yaml(SafeConstructor(LoaderOptions())).load<Any?>(split(file(name)).first) as? Map<*, *>)
            ?.get("description") as? String
            ?: throw IllegalArgumentException("The skill $name has no description.")

    private fun file(name: String): String {
        val slug = name.trim().lowercase()
        require(slug in SKILLS) {
            "There is no skill `$name`. The skills are ${SKILLS.joinToString { "`$it`" }}: `find-bugs guide <skill>`."
        }
        return read("/findbugs/skills/$slug/SKILL.md")
    }

    /** The front matter of a skill's text, unparsed; empty when the text has none. */
    fun frontMatter(text: String): String = split(text).first

    private fun split(text: String): Pair<String, String> {
        if (!text.startsWith("---\n")) return "" to text
        // The search starts past the opening "---\n". For "---\na: b\n---\nbody", end is 8, the
        // front matter is "a: b" and the body is "body".
        val end = text.indexOf("\n---\n", startIndex = 4)
        // indexOf gives -1 when nothing is found, and any match is at 4 or later, so this only
        // rejects an unclosed block.
        require(end > 0) { "A skill's front matter is not closed." }
        return text.substring(4, end) to text.substring(end + "\n---\n".length).trimStart('\n')
    }

    /**
     * Resources are decoded as UTF-8. A missing resource is reported as an
     * IllegalArgumentException, like a bad page name.
     */
    private fun read(path: String): String =
        FindBugsGuide::class.java.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }
            ?: throw IllegalArgumentException("The Find Bugs guide is missing from this build.")

    /** Fill what a page still points at: the tool to call it with and where the runner puts the artifacts. */
    private fun fill(
        text: String,
        tool: String,
    ): String =
        text
            .replace("{tool}", tool)
            .replace("{tests}", TestSuite.FOLDER)
            .replace("{specs}", TestSuite.SPECS)
}
