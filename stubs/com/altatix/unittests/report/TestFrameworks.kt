// Replaces the maker's test report module: makes test commands write reports and reads them (JUnit XML, Jest JSON).
package com.altatix.unittests.report

import com.altatix.client.Json
import com.altatix.runner.toolchain.TestCommand
import com.altatix.runner.toolchain.shellWord
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

enum class CaseStatus { PASSED, FAILED, SKIPPED }

data class TestTally(val passed: Int, val failed: Int, val skipped: Int) {
    companion object {
        fun of(cases: List<TestCase>) = TestTally(
            cases.count { it.status == CaseStatus.PASSED },
            cases.count { it.status == CaseStatus.FAILED },
            cases.count { it.status == CaseStatus.SKIPPED },
        )
    }
}

/** One test as its report tells it; [file] is its path from the project's root when the report says. */
data class TestCase(val suite: String, val name: String, val file: String? = null, val status: CaseStatus, val message: String? = null)

/** The cases read and the report [files] they came from. */
data class TestResults(val cases: List<TestCase>, val files: List<String>, val tally: TestTally? = TestTally.of(cases)) {
    operator fun plus(other: TestResults) = TestResults(cases + other.cases, files + other.files)
}

/** One run of a [command] in the project at [root], begun [at] (epoch ms), whose report goes to [report]; [output] is what it printed. */
data class TestRun(val command: TestCommand, val root: Path, val report: Path, val at: Long, val output: String)

interface TestFramework {
    val label: String

    /** Whether a run that got as far as its tests always leaves a report: none then means the build failed first. */
    val always: Boolean

    /** [command], rewritten when needed so that its report lands in [reportDir]. */
    fun prepare(command: TestCommand, reportDir: Path): TestCommand

    /** The cases of [run]'s report; no case when it left none. */
    fun read(run: TestRun): TestResults?
}

/** The frameworks known, each recognised by its test command. */
class TestFrameworks private constructor(private val frameworks: List<Pair<(List<String>) -> Boolean, TestFramework>>) {
    fun of(command: TestCommand): TestFramework? {
        val words = command.line.trim().split(Regex("\\s+"))
        return frameworks.firstOrNull { (runs, _) -> runs(words) }?.second
    }

    companion object {
        private fun program(words: List<String>, vararg names: String) = words.first().substringAfterLast('/') in names

        fun default() = TestFrameworks(
            listOf(
                { w: List<String> -> program(w, "mvn", "mvnw") } to Built("Maven Surefire", "target/surefire-reports"),
                { w: List<String> -> program(w, "gradle", "gradlew") } to Built("Gradle", "build/test-results"),
                { w: List<String> -> "vitest" in w } to Flagged("Vitest", "vitest.xml") { "--reporter=default --reporter=junit --outputFile.junit=$it" },
                { w: List<String> -> "pytest" in w } to Flagged("pytest", "pytest.xml") { "--junitxml=$it" },
                { w: List<String> -> "jest" in w } to Jest,
            ),
        )
    }
}

/** A build tool that writes JUnit XML under its own [reports] folder: the reports written since the run began are copied into the run's. */
private class Built(override val label: String, private val reports: String) : TestFramework {
    override val always = true

    override fun prepare(command: TestCommand, reportDir: Path) = command

    override fun read(run: TestRun): TestResults {
        val dir = run.command.workingDir ?: run.root
        val fresh = dir.resolve(reports).toFile().walkTopDown()
            .filter { it.isFile && it.name.startsWith("TEST-") && it.name.endsWith(".xml") && it.lastModified() >= run.at }
            .map { Files.copy(it.toPath(), run.report.resolve(it.name), StandardCopyOption.REPLACE_EXISTING) }
            .toList()
        return junit(run, fresh)
    }
}

/** A runner told by a flag ([flag] of the report's path) to write JUnit XML into the run's report folder as [file]. */
private class Flagged(override val label: String, private val file: String, private val flag: (String) -> String) : TestFramework {
    override val always = true

    override fun prepare(command: TestCommand, reportDir: Path) =
        command.copy(line = command.line + " " + flag(shellWord(reportDir.resolve(file).toString())))

    override fun read(run: TestRun) = junit(run, listOf(run.report.resolve(file)).filter(Files::isRegularFile))
}

/** Jest, whose own JSON report is read. */
private object Jest : TestFramework {
    override val label = "Jest"
    override val always = true

    override fun prepare(command: TestCommand, reportDir: Path) =
        command.copy(line = command.line + " --json --outputFile=" + shellWord(reportDir.resolve("jest.json").toString()))

    override fun read(run: TestRun): TestResults {
        val report = run.report.resolve("jest.json")
        val tree = runCatching { Json.mapper.readTree(report.toFile()) }.getOrNull() ?: return TestResults(emptyList(), emptyList())
        val cases = tree.path("testResults").values().flatMap { suite ->
            val file = placed(run, suite.path("name").asString(""))
            val suiteName = file ?: suite.path("name").asString("")
            val tests = suite.path("assertionResults").values().map { test ->
                val status = when (test.path("status").asString("")) {
                    "passed" -> CaseStatus.PASSED
                    "failed" -> CaseStatus.FAILED
                    else -> CaseStatus.SKIPPED
                }
                val name = (test.path("ancestorTitles").values().map { it.asString("") } + test.path("title").asString("")).joinToString(" > ")
                TestCase(suiteName, name, file, status, test.path("failureMessages").values().firstOrNull()?.asString("")?.let(::brief))
            }
            // A file that could not run at all has no test of its own: it stands as one failed case.
            tests.ifEmpty {
                if (suite.path("status").asString("") == "failed") listOf(TestCase(suiteName, "", file, CaseStatus.FAILED, brief(suite.path("message").asString("")))) else emptyList()
            }
        }
        return TestResults(cases, listOf(report.toString()))
    }
}

/** The cases of the JUnit XML [reports]; one that cannot be parsed is left out. */
private fun junit(run: TestRun, reports: List<Path>): TestResults {
    val factory = DocumentBuilderFactory.newInstance().apply {
        setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    val read = reports.mapNotNull { report ->
        val document = runCatching { factory.newDocumentBuilder().parse(report.toFile()) }.getOrNull() ?: return@mapNotNull null
        val tests = document.getElementsByTagName("testcase")
        report to (0 until tests.length).map { i ->
            val test = tests.item(i) as Element
            val suite = (test.parentNode as? Element)?.takeIf { it.tagName == "testsuite" }
            val children = (0 until test.childNodes.length).mapNotNull { test.childNodes.item(it) as? Element }
            val failure = children.firstOrNull { it.tagName == "failure" || it.tagName == "error" }
            val suiteName = test.attr("classname") ?: suite?.attr("name") ?: ""
            TestCase(
                suiteName,
                test.attr("name") ?: "",
                placed(run, test.attr("file") ?: suite?.attr("file") ?: suiteName),
                when {
                    failure != null -> CaseStatus.FAILED
                    children.any { it.tagName == "skipped" } -> CaseStatus.SKIPPED
                    else -> CaseStatus.PASSED
                },
                failure?.let { it.attr("message") ?: brief(it.textContent) },
            )
        }
    }
    return TestResults(read.flatMap { it.second }, read.map { it.first.toString() })
}

private fun Element.attr(name: String): String? = getAttribute(name).takeIf(String::isNotEmpty)

/** [reported] as a path from the project's root when it names a file of the project, else null. */
private fun placed(run: TestRun, reported: String): String? {
    if (reported.isEmpty()) return null
    val root = run.root.toAbsolutePath().normalize()
    val file = runCatching { (run.command.workingDir ?: root).resolve(reported).normalize() }.getOrNull() ?: return null
    return if (file.startsWith(root) && Files.isRegularFile(file)) root.relativize(file).toString().replace(File.separatorChar, '/') else null
}

/** A failure's text without colour codes and stack lines, kept short. */
private fun brief(text: String): String =
    text.replace(Regex("\u001B\\[[0-9;]*m"), "").lines()
        .takeWhile { !it.trimStart().startsWith("at ") && !it.trimStart().startsWith("❯ ") }
        .joinToString("\n").trim().take(500)
