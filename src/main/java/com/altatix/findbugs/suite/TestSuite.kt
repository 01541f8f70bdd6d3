package com.altatix.findbugs.suite

import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.run.Lacks
import com.altatix.findbugs.run.RunHistory
import com.altatix.findbugs.signin.ByHand
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Discovers the test flows a repo holds: Maestro flows and Playwright specs.
 */
object TestSuite {

    /** The folder Maestro flows live under, at the repo root. */
    const val FOLDER = ".maestro"

    /** The folder Playwright specs live under, at the repo root. */
    const val SPECS = ".playwright"

    /** How many session links are followed before giving up. */
    private const val CHAIN = 4

    /** Files larger than this are never read. */
    private const val MAX_BYTES = 512 * 1024L

    /** Lists every flow in both suites, each with its file's creation time. */
    suspend fun flows(root: Path): List<TestFlow> =
        runInterruptible(Dispatchers.IO) {
            (maestro(root) + specs(root)).map { it.copy(addedAt = added(root.resolve(it.path))) }
        }

    private fun specs(root: Path): List<TestFlow> {
        val folder = root.resolve(SPECS)
        if (!Files.isDirectory(folder)) return emptyList()
        // Sorting gives a stable order across runs, and `use` closes the walk's directory handles.
        return Files.walk(folder, 6).use { walked ->
            walked
                .filter { Files.isRegularFile(it) && SpecHeader.isSpec(it.fileName.toString()) }
                .sorted()
                .toList()
        }.mapNotNull { file ->
            val path = root.relativize(file).invariantSeparatorsPathString
            // Specs that can't be read or parsed are dropped, and so are specs without a url.
            val header = text(root, path)?.let(SpecHeader::parse) ?: return@mapNotNull null
            val url = header.url ?: return@mapNotNull null
            // The session is set only when the spec's own header names a valid one. The sign-in
            // entry in lacks follows the whole chain instead.
            TestFlow(
                path = path,
                name = header.name ?: Regex("[-_]+").replace(file.fileName.toString().substringBefore('.'), " ").trim(),
                platform = FlowHeader.WEB,
                target = url,
                engine = WebEngine.PLAYWRIGHT.id,
                signIn = header.session?.let(ByHand::name)?.takeIf(ByHand::valid),
                scenario = header.scenario,
                expected = header.expected,
                needs = listOfNotNull(Lacks.address(url), byHand(root, path, header)?.let(Lacks::signIn)),
            )
        }
    }

    private fun maestro(root: Path): List<TestFlow> {
        val folder = root.resolve(FOLDER)
        if (!Files.isDirectory(folder)) return emptyList()
        return Files.walk(folder, 6).use { walked ->
            walked
                .filter { Files.isRegularFile(it) && it.extension.lowercase() in setOf("yaml", "yml") }
                .sorted()
                .toList()
        }.mapNotNull { file ->
            val header = header(file) ?: return@mapNotNull null
            // A Maestro flow without a platform is skipped.
            val platform = header.platform ?: return@mapNotNull null
            val path = root.relativize(file).invariantSeparatorsPathString
            TestFlow(
                path = path,
                name = header.name ?: Regex("[-_]+").replace(file.nameWithoutExtension, " ").trim(),
                platform = platform,
                target = requireNotNull(header.url ?: header.appId),
                scenario = header.scenario,
                expected = header.expected,
                needs = listOfNotNull(header.url?.let(Lacks::address)),
            )
        }
    }

    /** Lists every flow with the latest run evidence recorded for it. */
    suspend fun flows(root: Path, history: RunHistory): List<TestFlow> {
        val evidence = history.latest(root)
        return flows(root).map { it.copy(last = evidence[it.path]) }
    }

    private fun added(file: Path): Long? =
        try {
            // File systems that can't report a creation time fail here and give null.
            Files.readAttributes(file, BasicFileAttributes::class.java)
                .creationTime()
                .toMillis()
        } catch (_: IOException) {
            null
        }

    /** One flow header, by path relative to root; null for paths outside root. */
    fun header(
        root: Path,
        path: String,
    ): FlowHeader? {
        // Normalizing before the startsWith check keeps "../x" from escaping root. An unresolvable
        // path string gives null instead of throwing.
        val file = runCatching { root.resolve(path).normalize() }.getOrNull() ?: return null
        return if (file.startsWith(root)) header(file) else null
    }

    /** One file's text, by path relative to root; null for paths outside root or too large files. */
    fun text(
        root: Path,
        path: String,
    ): String? {
        val file = runCatching { root.resolve(path).normalize() }.getOrNull() ?: return null
        if (!file.startsWith(root)) return null
        return try {
            // Checking the size before reading keeps large files out of memory. A missing file
            // throws IOException, which gives null.
            if (Files.size(file) > MAX_BYTES) null else Files.readString(file)
        } catch (_: IOException) {
            null
        }
    }

    private fun header(file: Path): FlowHeader? =
        try {
            if (Files.size(file) > MAX_BYTES) null else FlowHeader.parse(Files.readString(file))
        } catch (_: IOException) {
            null
        }

    /** Follows a spec's `session:` chain, up to CHAIN files, to a valid session name. */
    internal fun byHand(
        root: Path,
        path: String,
        start: SpecHeader,
    ): String? {
        var file = path
        var session = start.session
        // Bounds the chain, so a spec whose `session:` points back at itself stops after CHAIN
        // reads.
        repeat(CHAIN) {
            val step = session ?: return null
            // A step that already names a session ends the chain, even when the name is invalid.
            // No further file is followed in that case.
            ByHand.name(step)?.let { return it.takeIf(ByHand::valid) }
            // The next file resolves against the current file's folder, or against SPECS when it
            // has none. Normalizing collapses `..`, so text() can reject a step that leaves root.
            file = (Path.of(file).parent ?: Path.of(SPECS)).resolve(step.trim()).normalize().invariantSeparatorsPathString
            session = text(root, file)?.let(SpecHeader::parse)?.session
        }
        return null
    }
}
