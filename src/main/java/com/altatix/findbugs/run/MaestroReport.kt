/*
 * Parses a Maestro JUnit XML report into one status per test case and one readable message per
 * failure element. The companion's read builds a DOM, checks the root element, then walks the
 * testcase elements to fill both lists.
 */
package com.altatix.findbugs.run

import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.helpers.DefaultHandler

data class MaestroReport(
    val statuses: List<String>,
    val failures: List<String>,
) {
    companion object {
        fun read(path: Path): MaestroReport {
            val factory = DocumentBuilderFactory.newInstance().apply {
                // Enabling this makes parse throw on any document that has a DOCTYPE declaration.
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            val document = factory.newDocumentBuilder().apply {
                // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones,
                // so malformed XML ends read with an exception.
                setErrorHandler(DefaultHandler())
            }.parse(path.toFile())
            require(document.documentElement.tagName == "testsuites") { "Expected a Maestro JUnit report." }

            val cases = document.getElementsByTagName("testcase").run {
                (0 until length).map { item(it) as Element }
            }
            // Each failure is reported as "name: detail", taking the trimmed text, then the
            // message attribute, then "Flow failed."; for example, an empty failure with
            // message="Timeout" in case "login" yields "login: Timeout".
            val failures = cases.flatMap { testCase ->
                val failureElements = testCase.getElementsByTagName("failure")
                (0 until failureElements.length)
                    .map { failureElements.item(it) as Element }
                    .map { failure ->
                        val detail = failure.textContent.trim().ifEmpty { failure.getAttribute("message") }
                        "${testCase.getAttribute("name")}: ${detail.ifEmpty { "Flow failed." }}"
                    }
            }
            // Statuses keep one entry per testcase in document order, including cases with no
            // failures.
            return MaestroReport(cases.map { it.getAttribute("status") }, failures)
        }
    }
}
