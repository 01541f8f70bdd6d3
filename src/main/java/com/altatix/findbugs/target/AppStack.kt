/*
 * Guesses a project's stack label from a program name and a working directory. A program name
 * containing docker wins outright. Otherwise of walks from cwd toward the root and returns the
 * first label that at finds. at checks package.json first, then the FILES markers.
 */
package com.altatix.findbugs.target

import com.altatix.client.Json
import tools.jackson.core.JacksonException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object AppStack {

    private val FRAMEWORKS = listOf(
        "next" to "next",
        "@angular/core" to "angular",
        "svelte" to "svelte",
        "vue" to "vue",
        "react" to "react",
        "vite" to "vite",
    )

    private val FILES = listOf(
        "build.gradle.kts" to "gradle",
        "build.gradle" to "gradle",
        "settings.gradle.kts" to "gradle",
        "settings.gradle" to "gradle",
        "pom.xml" to "maven",
        "go.mod" to "go",
        "Cargo.toml" to "cargo",
        "deno.json" to "deno",
        "pyproject.toml" to "python",
        "requirements.txt" to "python",
        "manage.py" to "python",
    )

    private const val UP = 3

    fun of(program: String?, cwd: Path?, root: Path? = null): String? {
        if (program?.contains("docker", ignoreCase = true) == true) return "docker"
        if (cwd == null) return null
        val start = cwd.normalize()
        // Root only acts as a stop when cwd lies inside it; otherwise the walk is capped by UP.
        val top = root?.normalize()?.takeIf { start.startsWith(it) }
        var folder: Path? = start
        // With climbed <= UP, cwd and at most three parents are checked, four folders in all.
        var climbed = 0
        // Without a known root above cwd, climb at most UP levels.
        while (folder != null && (top != null || climbed <= UP)) {
            at(folder)?.let { return it }
            // Stop after checking the root itself, so folders above it are never read.
            if (folder == top) break
            folder = folder.parent
            climbed += 1
        }
        return null
    }

    private fun at(folder: Path): String? {
        val manifest = folder.resolve("package.json")
        if (Files.isRegularFile(manifest)) {
            val depends = try {
                val json = Json.mapper.readTree(Files.readAllBytes(manifest))
                listOf("dependencies", "devDependencies").flatMap { json.path(it).propertyNames() }.toSet()
            } catch (_: IOException) {
                emptySet()
            } catch (_: JacksonException) {
                emptySet()
            }
            // First match in FRAMEWORKS order wins, so a project with both next and react is
            // labeled next; unreadable JSON gives an empty set and thus node.
            return FRAMEWORKS.firstOrNull { it.first in depends }?.second ?: "node"
        }
        return FILES.firstOrNull { Files.isRegularFile(folder.resolve(it.first)) }?.second
    }
}
