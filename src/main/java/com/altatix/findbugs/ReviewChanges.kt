/*
 * Opens the Git repository at a folder, picks a review span, resolves both ends and lists the
 * changes between them as a ReviewChanges. The work runs on the IO dispatcher and can be
 * interrupted when its coroutine is cancelled. Bad input surfaces as IllegalArgumentException.
 */
package com.altatix.findbugs

import com.altatix.git.GitChange
import com.altatix.git.GitRepository
import com.altatix.git.GitRevision
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The span of a review and every file it changed.
 */
data class ReviewChanges internal constructor(
  val base: GitRevision,
  val head: GitRevision,
  val files: List<GitChange>,
) {
  companion object {
    /**
     * The span is the explicit [base]→[head], or - when both are omitted - the range the repository
     * suggests. Pass both or neither.
     */
    suspend fun read(
      root: Path,
      base: String? = null,
      head: String? = null,
    ): ReviewChanges = runInterruptible(Dispatchers.IO) {
      // Base and head come as a pair: both given by the caller, or both taken from the suggested
      // range.
      require((base == null) == (head == null)) { "Provide both base and head, or omit both." }
      require(Files.isDirectory(root)) { "Review folder does not exist: $root." }

      val repository = GitRepository.find(root) ?: throw IllegalArgumentException("No Git repository found at $root.")

      repository.use { git ->
        val suggest = if (base == null) {
          git.suggestedRange() ?: throw IllegalArgumentException("No review range found. Provide base and head commits.")
        } else {
          null
        }
        // requireNotNull cannot fail, because suggest is set whenever base is null, and by the
        // pairing check head is null only then too.
        val baseRevision = base ?: requireNotNull(suggest).base
        val headRevision = head ?: requireNotNull(suggest).head
        val baseCommit = git.resolve(baseRevision) ?: throw IllegalArgumentException("Unknown base revision: $baseRevision.")

        // Only the base is checked, so the head may still resolve to the worktree.
        require(!baseCommit.isWorktree) { "The base must be a commit." }

        val headCommit = git.resolve(headRevision) ?: throw IllegalArgumentException("Unknown head revision: $headRevision.")

        // The changes are read inside use, while the repository is still open.
        ReviewChanges(baseCommit, headCommit, git.changes(baseCommit, headCommit))
      }
    }
  }
}
