/*
 * Deletes the file at before if it exists; the result is true only when something was removed.
 */
package com.altatix.findbugs.run

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

internal class DeleteBefore(
    private val before: Path,
) : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope): Boolean {
        return Files.deleteIfExists(before)
    }
}
