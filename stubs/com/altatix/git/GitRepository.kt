// Replaces the maker's git module: reads revisions and their changes through JGit.
package com.altatix.git

import java.io.Closeable
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.errors.AmbiguousObjectException
import org.eclipse.jgit.errors.IncorrectObjectTypeException
import org.eclipse.jgit.errors.MissingObjectException
import org.eclipse.jgit.errors.RevisionSyntaxException
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.filter.NotIgnoredFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/** One end of a span: a commit, or the uncommitted state of the files ([isWorktree]). */
data class GitRevision(val name: String, val commit: String?, val summary: String?, val isWorktree: Boolean) {
    companion object {
        /** The name the worktree goes by as a revision. */
        const val WORKTREE = "worktree"
    }
}

/** A file the span changed; [from] is where a renamed or copied file came from. */
data class GitChange(val path: String, val kind: Kind, val from: String? = null) {
    enum class Kind { ADDED, MODIFIED, DELETED, RENAMED, COPIED }
}

/** The span a review looks at when none is named. */
data class GitRange(val base: String, val head: String)

class GitRepository private constructor(private val repository: Repository) : Closeable {

    /** The uncommitted changes when there are any, else the last commit; null when neither exists. */
    fun suggestedRange(): GitRange? {
        val head = repository.resolve(Constants.HEAD) ?: return null
        if (!repository.isBare && !Git.wrap(repository).status().call().isClean) return GitRange(Constants.HEAD, GitRevision.WORKTREE)
        val parents = RevWalk(repository).use { it.parseCommit(head).parentCount }
        return if (parents > 0) GitRange("${Constants.HEAD}~1", Constants.HEAD) else null
    }

    /** The commit [rev] names (a hash, a branch, `HEAD~1`, …), the worktree, or null when nothing goes by that name. */
    fun resolve(rev: String): GitRevision? {
        if (rev.equals(GitRevision.WORKTREE, ignoreCase = true) && !repository.isBare) {
            return GitRevision(GitRevision.WORKTREE, null, null, true)
        }
        val id = try {
            repository.resolve("$rev^{commit}")
        } catch (_: RevisionSyntaxException) {
            null
        } catch (_: AmbiguousObjectException) {
            null
        } catch (_: IncorrectObjectTypeException) {
            null
        } catch (_: MissingObjectException) {
            null
        } ?: return null
        val commit = RevWalk(repository).use { it.parseCommit(id) }
        return GitRevision(rev, commit.name, commit.shortMessage, false)
    }

    /** The files that differ between [base] (a commit) and [head] (a commit or the worktree; ignored files left out). */
    fun changes(base: GitRevision, head: GitRevision): List<GitChange> = RevWalk(repository).use { walk ->
        repository.newObjectReader().use { reader ->
            fun tree(revision: GitRevision) = CanonicalTreeParser(
                null,
                reader,
                walk.parseCommit(ObjectId.fromString(requireNotNull(revision.commit) { "${revision.name} is not a commit." })).tree,
            )
            DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
                diff.setRepository(repository)
                diff.isDetectRenames = true
                val entries = if (head.isWorktree) {
                    diff.pathFilter = NotIgnoredFilter(1)
                    diff.scan(tree(base), FileTreeIterator(repository))
                } else {
                    diff.scan(tree(base), tree(head))
                }
                entries.map { entry ->
                    when (entry.changeType!!) {
                        DiffEntry.ChangeType.ADD -> GitChange(entry.newPath, GitChange.Kind.ADDED)
                        DiffEntry.ChangeType.MODIFY -> GitChange(entry.newPath, GitChange.Kind.MODIFIED)
                        DiffEntry.ChangeType.DELETE -> GitChange(entry.oldPath, GitChange.Kind.DELETED)
                        DiffEntry.ChangeType.RENAME -> GitChange(entry.newPath, GitChange.Kind.RENAMED, entry.oldPath)
                        DiffEntry.ChangeType.COPY -> GitChange(entry.newPath, GitChange.Kind.COPIED, entry.oldPath)
                    }
                }
            }
        }
    }

    override fun close() = repository.close()

    companion object {
        /** The repository [root] is in (it or a folder above it), or null when there is none. */
        fun find(root: Path): GitRepository? {
            val builder = FileRepositoryBuilder().readEnvironment().findGitDir(root.toFile())
            if (builder.gitDir == null) return null
            return GitRepository(builder.setMustExist(true).build())
        }
    }
}
