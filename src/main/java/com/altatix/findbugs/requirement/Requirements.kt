package com.altatix.findbugs.requirement

import com.altatix.client.Json
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.folderKey
import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException

/**
 * The requirements the person gave a folder, one JSON file each, kept at
 * `<data>/requirements/<sha256(folder)[:16]>/<id>.json`. A requirement given as a file of the
 * folder keeps only the file's path: it is read where it is.
 */
class Requirements(data: Path) {
    private val folder = data.toAbsolutePath().normalize().resolve(FOLDER)

    /** The folder's requirements, oldest first. */
    suspend fun list(root: Path): List<Requirement> =
        runInterruptible(Dispatchers.IO) { read(scope(root)).sortedBy { it.addedAt } }

    /** The requirement [id] of the folder, or null; an id of the wrong form gives null too. */
    suspend fun one(root: Path, id: String): Requirement? =
        runInterruptible(Dispatchers.IO) { if (ID.matches(id)) load(scope(root).resolve("$id.json")) else null }

    /** Keeps a requirement given as a [title] and its [text]; the same title again replaces it. */
    suspend fun add(root: Path, title: String, text: String): Requirement {
        if (title.isBlank() || text.isBlank()) refuse("A requirement needs a title and its text.")
        return keep(root, Requirement(title = title.trim(), text = text.trim()))
    }

    /** Keeps a requirement given as the file at [path] in the folder; it is titled by its path. */
    suspend fun addFile(root: Path, path: String): Requirement {
        val file = runInterruptible(Dispatchers.IO) { inside(root, path) }
            ?: refuse("`${path.trim()}` is not a file of this folder. Give it as a path from the folder's top.")
        return keep(root, Requirement(title = file, file = file))
    }

    /**
     * Whether [quote] is in the words of [requirement]: its text, or its file as the folder holds
     * it now. Runs of white space count as one space on both sides. Blocks on the file.
     */
    fun says(root: Path, requirement: Requirement, quote: String): Boolean {
        val words = requirement.text ?: requirement.file?.let { file ->
            inside(root, file)?.let { runCatching { Files.readString(root.toRealPath().resolve(it)) }.getOrNull() }
        } ?: return false
        return spaced(quote) in spaced(words)
    }

    private suspend fun keep(root: Path, requirement: Requirement): Requirement =
        runInterruptible(Dispatchers.IO) {
            val scope = Files.createDirectories(scope(root))
            val earlier = read(scope).firstOrNull { it.title.equals(requirement.title, ignoreCase = true) }
            val kept = requirement.copy(
                id = earlier?.id ?: UUID.randomUUID().toString().take(8),
                addedAt = System.currentTimeMillis(),
            )
            // Written whole and moved into place, so a reader never sees half a requirement.
            val draft = Files.createTempFile(scope, "requirement", ".json.tmp")
            Files.writeString(draft, Json.write(kept))
            Files.move(draft, scope.resolve("${kept.id}.json"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            kept
        }

    private fun read(scope: Path): List<Requirement> {
        if (!Files.isDirectory(scope)) return emptyList()
        return Files.list(scope).use { paths -> paths.filter { it.extension == "json" }.toList() }.mapNotNull(::load)
    }

    // An unreadable or missing file is no requirement.
    private fun load(file: Path): Requirement? =
        try {
            if (Files.isRegularFile(file)) Json.mapper.readValue(Files.readString(file), Requirement::class.java) else null
        } catch (_: IOException) {
            null
        } catch (_: JacksonException) {
            null
        }

    /** [path] as a path from the folder's top when it names a real file inside the folder, else null. */
    private fun inside(root: Path, path: String): String? =
        try {
            val real = root.toRealPath()
            val file = real.resolve(path.trim()).toRealPath()
            if (file.startsWith(real) && Files.isRegularFile(file)) real.relativize(file).invariantSeparatorsPathString else null
        } catch (_: IOException) {
            null
        } catch (_: InvalidPathException) {
            null
        }

    // One folder, one directory, named by the hash of the folder's key.
    private fun scope(root: Path): Path = folder.resolve(
        MessageDigest.getInstance("SHA-256").digest(folderKey(root).toByteArray())
            .take(8).joinToString("") { "%02x".format(it) },
    )

    private fun spaced(text: String): String = text.trim().replace(SPACE, " ")

    private fun refuse(message: String): Nothing = throw FindBugsException(400, message)

    private companion object {
        const val FOLDER = "requirements"

        /** The form a requirement id may have; checked before an id becomes a file name. */
        val ID = Regex("[a-f0-9-]{1,36}")

        val SPACE = Regex("\\s+")
    }
}
