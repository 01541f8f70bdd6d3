package com.altatix.findbugs

import java.io.IOException
import java.nio.file.Path

/**
 * The canonical form of a folder: its real path, or, where that cannot be resolved (the folder is gone),
 * its absolute normalized path.
 */
fun Path.folderKey(): String =
    try {
        // Resolves symlinks, so two routes to one folder give the same key.
        toRealPath().toString()
    } catch (e: IOException) {
        toAbsolutePath().normalize().toString()
    }

/** [folderKey] of [root], for callers that name the folder. */
@JvmName("folderKeyOf")
fun folderKey(root: Path): String = root.folderKey()
