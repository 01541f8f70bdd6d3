package com.altatix.findbugs.run

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The picture stream over a folder: of the pictures found on each round, only those
 * that have landed are handed over. A picture lands once it shows the same size above
 * zero on two rounds in a row, so a file still being written is held back.
 */
class LandedPictures(private val list: (Path) -> List<String>) {

    private val told = HashSet<String>()
    private var sizes: Map<String, Long> = emptyMap()

    /** The landed pictures not yet told, in the order the folder lists them. */
    fun next(folder: Path): List<String> {
        val seen = list(folder).filterNot(told::contains).associateWith(::size)
        // A picture lands on the second round with an equal size, e.g. 10 bytes then 10 bytes; a
        // size of 0 or -1 never lands.
        val landed = seen.filter { (path, size) -> size > 0 && sizes[path] == size }.keys.toList()
        // Only this round's sizes are kept, so a picture missing for one round starts over.
        sizes = seen
        told.addAll(landed)
        return landed
    }

    /** -1 when the file cannot be sized; such a picture never lands. */
    private fun size(picture: String): Long = try {
        Files.size(Path.of(picture))
    } catch (e: IOException) {
        -1L
    }
}
