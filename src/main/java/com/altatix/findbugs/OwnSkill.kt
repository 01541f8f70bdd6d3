package com.altatix.findbugs

import java.nio.file.Files
import java.nio.file.Path
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * A skill the caller brings: a `SKILL.md` read from disk. [text] is kept whole (the front matter
 * is read, not stripped).
 */
data class OwnSkill(val name: String, val description: String, val text: String) {

  companion object {
    // Largest skill file accepted.
    private const val MAX_BYTES: Int = 512 * 1024

    /** Reads [file] as a `SKILL.md`. Throws when the file cannot be registered as a skill. */
    fun read(file: Path): OwnSkill {
      require(Files.isRegularFile(file)) { "There is no file at $file." }
      // Checked before reading, so an oversized file is never loaded.
      require(Files.size(file) <= MAX_BYTES) { "$file is larger than a skill can be (512 KB)." }
      // CRLF becomes LF, so the text and its front matter read the same whatever line endings the
      // file used.
      val text = Files.readString(file).replace("\r\n", "\n")
      val meta = FindBugsGuide.frontMatter(text)
      require(meta.isNotBlank()) {
        "$file has no front matter: a skill starts with `---`, a `name` and a `description`, and `---`."
      }
      // Bad YAML makes SnakeYAML throw.
      val fields = Yaml(SafeConstructor(LoaderOptions())).load<Any>(meta) as? Map<*, *>
      // A YAML document that is not a map, or a non-string description, counts as missing.
      val description = (fields?.get("description") as? String)?.trim().orEmpty()
      // Without a `name` field the parent folder names the skill; "My Skill!" becomes "my-skill".
      val name =
        ((fields?.get("name") as? String) ?: file.parent?.fileName?.toString().orEmpty()).trim()
          .lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
      require(name.isNotEmpty()) { "$file has no `name` in its front matter." }
      require(description.isNotEmpty()) {
        "$file has no `description` in its front matter: the agent reads a skill only when its description fits."
      }
      return OwnSkill(name, description, text)
    }
  }
}
