package com.altatix.findbugs

import com.altatix.client.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat

/** Writes the skill plugin out to a folder. */
class FindBugsSkills(
    private val folder: Path,
) {
    /** Writes every file and returns the folder. */
    suspend fun write(tool: String): Path =
        runInterruptible(Dispatchers.IO) {
            // Normalizing once means every file resolves under the same absolute root.
            val root = folder.toAbsolutePath().normalize()
            val manifest = root.resolve(".claude-plugin/plugin.json")
            keep(
                manifest,
                Json.write(
                    mapOf(
                        "name" to NAME,
                        "version" to VERSION,
                        "description" to
                            "How to test a change during a Find Bugs hunt: the project's own unit tests, " +
                            "Playwright specs and Maestro flows.",
                    ),
                ),
            )
            for (slug in FindBugsGuide.SKILLS) {
                val file = root.resolve("skills/$slug/SKILL.md")
                // skillFile keeps each skill's front matter, which the plugin needs to read the
                // description.
                keep(file, FindBugsGuide.skillFile(slug, tool))
            }
            root
        }

    /**
     * The person's own skills, written to one shared plugin beside the folder. The folder is keyed by what
     * the skills are, so a set that grew writes a new one and a repeat touches nothing. Returns null when
     * there are no skills.
     */
    suspend fun writeOwn(skills: List<OwnSkill>): Path? {
        // Returning here does no IO and creates no folder.
        if (skills.isEmpty()) return null
        return runInterruptible(Dispatchers.IO) {
            // Two skills may share a name: the later ones get a numbered suffix.
            val taken = mutableSetOf<String>()
            val files =
                skills.map { skill ->
                    val name = generateSequence(1) { it + 1 }.map { if (it == 1) skill.name else "${skill.name}-$it" }.first { taken.add(it) }
                    name to skill.text
                }
            val key =
                MessageDigest
                    .getInstance("SHA-256")
                    .digest(files.joinToString("\u0000") { (name, text) -> "$name\u0000$text" }.toByteArray(Charsets.UTF_8))
                    .let { HexFormat.of().formatHex(it) }
            // Only the first 16 hex characters (64 bits) name the folder.
            val root = folder.toAbsolutePath().normalize().resolveSibling("own-skills").resolve(key.take(16))
            val manifest = root.resolve(".claude-plugin/plugin.json")
            keep(
                manifest,
                Json.write(
                    mapOf(
                        "name" to OWN,
                        "version" to VERSION,
                        "description" to "The person's own skills for a Find Bugs hunt.",
                    ),
                ),
            )
            for ((name, text) in files) keep(root.resolve("skills/$name/SKILL.md"), text)
            root
        }
    }

    private fun keep(
        file: Path,
        text: String,
    ) {
        // A file that already says so is not rewritten; otherwise it is replaced atomically.
        if (Files.isRegularFile(file) && Files.readString(file) == text) return
        val dir = Files.createDirectories(file.parent)
        // The temp file sits in the target's own folder, so ATOMIC_MOVE stays within one file
        // system.
        val partial = Files.createTempFile(dir, file.fileName.toString(), ".tmp")
        Files.writeString(partial, text)
        Files.move(partial, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        const val NAME = "find-bugs"
        const val OWN = "my-skills"
        const val VERSION = "1.0.0"
    }
}
