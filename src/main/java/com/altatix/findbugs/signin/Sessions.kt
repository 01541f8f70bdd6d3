package com.altatix.findbugs.signin

import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import kotlin.io.path.readBytes
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeBytes

/**
 * Sign-in states kept a folder and session, at `<data>/sessions/<sha256(folder)[:16]>/<session>.json`,
 * and the drafts a state is written to before it is kept, under `<data>/sessions/drafts/`. A state
 * holds cookies and tokens, so every file here is readable by its owner only.
 *
 * Every member blocks on the disk.
 */
class Sessions(data: Path) {
    private val folder = data.toAbsolutePath().normalize().resolve(SESSIONS)

    /** A new, empty draft file to write a state to. */
    fun draft(): Path {
        val file = Files.createTempFile(Files.createDirectories(folder.resolve(DRAFTS)), "state-", ".json")
        runCatching { file.setPosixFilePermissions(OWNER) }
        return file
    }

    /** Keeps what [draft] holds as the state of [session] in the folder whose key is [folder]. */
    fun keep(folder: String, session: String, draft: Path) {
        val file = file(folder, session)
        val next = Files.createTempFile(Files.createDirectories(file.parent), "state-", ".json")
        try {
            // Permissions are set before any content is written, as LoopbackState does.
            runCatching { next.setPosixFilePermissions(OWNER) }
            next.writeBytes(draft.readBytes())
            Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(next)
        }
    }

    /** Drops a draft, kept or not. */
    fun discard(draft: Path) {
        Files.deleteIfExists(draft)
    }

    /** The kept state of [session] in the folder whose key is [folder], or null when none is kept. */
    fun state(folder: String, session: String): Path? = file(folder, session).takeIf { Files.isRegularFile(it) }

    // The session is encoded, so no name reaches outside its folder's directory.
    private fun file(folder: String, session: String): Path =
        this.folder
            .resolve(MessageDigest.getInstance("SHA-256").digest(folder.toByteArray()).take(8).joinToString("") { "%02x".format(it) })
            .resolve(URLEncoder.encode(session.trim(), Charsets.UTF_8) + ".json")

    private companion object {
        const val SESSIONS = "sessions"
        const val DRAFTS = "drafts"
        val OWNER = PosixFilePermissions.fromString("rw-------")
    }
}
