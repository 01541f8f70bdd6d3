// Replaces the maker's toolchain module: finds from a test file's build file how its tests run.
package com.altatix.runner.toolchain

import com.altatix.client.Json
import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Files
import java.nio.file.Path

/** A shell [line] that runs tests, in [workingDir] (the project's root when null). */
data class TestCommand(val line: String, val workingDir: Path? = null)

/** One way a kind of project runs its tests: which files it runs, the folder its build file marks, the command. */
internal abstract class Toolchain(private val extensions: Set<String>) {
    /** Whether [dir] holds the build file of this toolchain. */
    abstract fun fits(dir: Path): Boolean

    /** The line that runs [tests], given by their paths from [dir]. */
    abstract fun line(dir: Path, tests: List<String>): String

    fun folder(project: ProjectFiles, file: String): Path? =
        if (file.substringAfterLast('.') in extensions) project.nearest(file, ::fits) else null
}

/** The toolchains asked in turn; the first whose build file is above a test file runs it. */
class RunToolchains internal constructor(private val toolchains: List<Toolchain>) {

    /** One command a toolchain and project folder, running the [files] (paths from the project's root) it holds. */
    fun tests(project: ProjectFiles, files: List<String>): List<TestCommand> {
        val groups = LinkedHashMap<Pair<Toolchain, Path>, MutableList<String>>()
        for (file in files) {
            val (toolchain, dir) = toolchains.firstNotNullOfOrNull { t -> t.folder(project, file)?.let { t to it } } ?: continue
            groups.getOrPut(toolchain to dir) { mutableListOf() } += dir.relativize(project.path(file)).toString()
        }
        return groups.map { (at, tests) -> TestCommand(at.first.line(at.second, tests), at.second) }
    }

    companion object {
        fun default() = RunToolchains(listOf(Maven, Gradle, Node, Pytest, Cargo, GoTest))
    }
}

private val JVM = setOf("java", "kt", "groovy", "scala")

/** A class name of a JVM test file. */
private fun className(test: String) = Path.of(test).fileName.toString().substringBeforeLast('.')

/** [dir]'s wrapper script when it has one, else the program on the PATH. */
private fun wrapper(dir: Path, script: String, program: String) = if (Files.isRegularFile(dir.resolve(script))) "./$script" else program

/** [word] quoted for /bin/sh when it needs to be. */
internal fun shellWord(word: String): String =
    if (word.isNotEmpty() && word.all { it.isLetterOrDigit() || it in "_./@=,:+-" }) word else "'" + word.replace("'", "'\\''") + "'"

/** Maven with Surefire: the named test classes, none of them found not being an error. */
private object Maven : Toolchain(JVM) {
    override fun fits(dir: Path) = Files.isRegularFile(dir.resolve("pom.xml"))
    override fun line(dir: Path, tests: List<String>) =
        "${wrapper(dir, "mvnw", "mvn")} -B test -Dtest=${shellWord(tests.joinToString(",", transform = ::className))} -Dsurefire.failIfNoSpecifiedTests=false"
}

/** Gradle: the named test classes, run again even when Gradle thinks them up to date. */
private object Gradle : Toolchain(JVM) {
    override fun fits(dir: Path) = Files.isRegularFile(dir.resolve("build.gradle")) || Files.isRegularFile(dir.resolve("build.gradle.kts"))
    override fun line(dir: Path, tests: List<String>) =
        "${wrapper(dir, "gradlew", "gradle")} cleanTest test " + tests.joinToString(" ") { "--tests ${shellWord(className(it))}" }
}

/** A package.json whose project tests with Vitest or Jest. */
private object Node : Toolchain(setOf("js", "jsx", "ts", "tsx", "mjs", "cjs", "mts", "cts")) {
    /** "vitest" or "jest", whichever the package depends on or tests with; null for neither. */
    fun runner(dir: Path): String? {
        val manifest = dir.resolve("package.json")
        if (!Files.isRegularFile(manifest)) return null
        val tree = runCatching { Json.mapper.readTree(manifest.toFile()) }.getOrNull() ?: return null
        val uses = listOf("dependencies", "devDependencies").flatMap { tree.path(it).propertyNames() } +
            tree.path("scripts").path("test").asString("").split(Regex("\\s+"))
        return listOf("vitest", "jest").firstOrNull { it in uses }
    }

    override fun fits(dir: Path) = runner(dir) != null
    override fun line(dir: Path, tests: List<String>) = when (runner(dir)) {
        "vitest" -> "npx vitest run "
        else -> "npx jest --runTestsByPath "
    } + tests.joinToString(" ", transform = ::shellWord)
}

/** pytest, in the folder of the project's Python configuration. */
private object Pytest : Toolchain(setOf("py")) {
    private val markers = listOf("pyproject.toml", "pytest.ini", "setup.cfg", "tox.ini", "setup.py", "conftest.py")
    override fun fits(dir: Path) = markers.any { Files.isRegularFile(dir.resolve(it)) }
    override fun line(dir: Path, tests: List<String>) = "python3 -m pytest " + tests.joinToString(" ", transform = ::shellWord)
}

/** cargo: the integration tests named under tests/, or every test of the crate for a file elsewhere. */
private object Cargo : Toolchain(setOf("rs")) {
    override fun fits(dir: Path) = Files.isRegularFile(dir.resolve("Cargo.toml"))
    override fun line(dir: Path, tests: List<String>): String {
        val targets = tests.map { Path.of(it) }.map { if (it.nameCount == 2 && it.getName(0).toString() == "tests") className(it.toString()) else null }
        return if (targets.any { it == null }) "cargo test" else "cargo test " + targets.joinToString(" ") { "--test ${shellWord(it!!)}" }
    }
}

/** go test: the packages the named files are in. */
private object GoTest : Toolchain(setOf("go")) {
    override fun fits(dir: Path) = Files.isRegularFile(dir.resolve("go.mod"))
    override fun line(dir: Path, tests: List<String>) =
        "go test " + tests.map { "./" + (Path.of(it).parent?.toString() ?: "") }.distinct().joinToString(" ") { shellWord(it.removeSuffix("/")) }
}
