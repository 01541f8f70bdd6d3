package com.altatix.findbugs.signin

import java.nio.file.Path

/** A browser window the user signs in through. */
interface SignInWindow {
    /** Every page the window has open. */
    suspend fun pages(): List<String>

    /** Saves the window's session state to [file]. */
    suspend fun save(file: Path)
}
