package com.altatix.findbugs.run

import com.altatix.findbugs.engine.TestRef
import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.security.MessageDigest

internal object TestStamp {

    /**
     * A SHA-256 fingerprint of what [test] would run, as lowercase hex.
     * Null when a needed file could not be read.
     */
    fun of(root: Path, test: TestRef): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        // Trimmed, sorted paths make the stamp independent of list order, and hashing each name
        // before its bytes means a rename changes the stamp.
        when (test) {
            is TestRef.Draft -> digest.update(test.source.toByteArray(Charsets.UTF_8))

            is TestRef.Saved -> digest.update(bytes(root, test.path) ?: return null)

            is TestRef.Project -> test.files.map { it.trim().removePrefix("./") }.sorted().forEach { file ->
                digest.update(file.toByteArray(Charsets.UTF_8))
                // This return leaves of(), so any unreadable file makes the whole stamp null.
                digest.update(bytes(root, file) ?: return null)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun bytes(root: Path, path: String): ByteArray? = try {
        // Everything the stamp reads lives in the project.
        val base = root.toAbsolutePath().normalize()
        val file = base.resolve(path.trim().removePrefix("./")).normalize()
        // Because both paths are normalized first, "../x" lands outside base and yields null.
        if (file.startsWith(base) && Files.isRegularFile(file)) Files.readAllBytes(file) else null
    } catch (e: IOException) {
        null
    } catch (e: InvalidPathException) {
        null
    }
}
