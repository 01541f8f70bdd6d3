// Replaces the maker's project model: a project folder and the files a question is about.
package com.altatix.projectmodel

import java.nio.file.Path

/** The project at [root] and [files] in it, named by their paths from [root]. */
data class ProjectFiles(val root: Path, val files: List<String>) {
    private val top: Path = root.toAbsolutePath().normalize()

    /** [file] as an absolute path. */
    fun path(file: String): Path = top.resolve(file).normalize()

    /** The nearest folder from [file]'s own up to the root that [fits], or null. */
    fun nearest(file: String, fits: (Path) -> Boolean): Path? =
        generateSequence(path(file).parent) { it.parent }
            .takeWhile { it.startsWith(top) }
            .firstOrNull(fits)
}
