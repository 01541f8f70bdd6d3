/*
 * Tests the knowledge book through `learn`, `knowledge` and `forget`, where facts are sent as
 * input in a JSON `facts` list. `known` reads each fact's key and state, and appends the run id
 * when the state names one. `changes` reads the list of actions recorded for one key. The second
 * test checks each limit on a call and on the folder, and checks that a refused call stores none
 * of its facts.
 */
package com.altatix.findbugs.knowledge

import com.altatix.client.Json
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.bugs
import com.altatix.findbugs.folder
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.ran
import com.altatix.findbugs.say
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import tools.jackson.core.type.TypeReference

class KnowledgeTest {
    private val bugs = bugs()
    private val root = folder()

    private fun learn(vararg facts: Map<String, Any?>): List<String> = bugs.say(root, "learn", ".", "-", input = Json.write(mapOf("facts" to facts.toList())))

    private fun fact(key: String, run: String? = null, fact: String = "The total shows the sum.", steps: List<String> = emptyList()) =
        mapOf("key" to key, "kind" to "SCREEN", "fact" to fact, "run" to run, "steps" to steps)

    private fun known(): List<Pair<String, String>> =
        Json.mapper.readValue(bugs.say(root, "knowledge", ".").single(), object : TypeReference<List<KnownFact>>() {})
            .map { it.fact.key to it.state.name + (it.since?.let { run -> " $run" } ?: "") }

    private fun changes(key: String): List<String> =
        Json.mapper.readValue(bugs.say(root, "knowledge", ".", key).single(), object : TypeReference<List<FactChange>>() {}).map { it.action }

    @Test
    fun `facts are kept, judged against the latest run of their test, and forgotten`() = runBlocking {
        // The passed run is dated a second in the past, so run-2, dated a second ahead, is the
        // latest.
        val passed = bugs.ran(root, "run-1", CheckStatus.PASSED, at = System.currentTimeMillis() - 1000)
        val told = async(start = CoroutineStart.UNDISPATCHED) { bugs.events.first { it.type == CheckEvent.KNOWLEDGE } }
        learn(fact("screen:/total", passed), fact("code:calc"))
        // The KNOWLEDGE event lists the learned keys in the order they were sent.
        assertEquals("screen:/total, code:calc", told.await().text)
        // A fact with no run is UNCHECKED. A fact whose run passed HOLDS.
        assertEquals(listOf("code:calc" to "UNCHECKED", "screen:/total" to "HOLDS"), known())
        bugs.ran(root, "run-2", at = System.currentTimeMillis() + 1000)
        // A later run of the folder makes the fact STALE and names that run.
        assertEquals("STALE run-2", known().toMap()["screen:/total"])
        bugs.say(root, "forget", ".", "code:calc")
        assertEquals(listOf("screen:/total"), known().map { it.first })
        // The history of a forgotten key remains readable.
        assertEquals(listOf("learned", "forgot"), changes("code:calc"))
        assertEquals(404, (runCatching { bugs.say(root, "forget", ".", "code:calc") }.exceptionOrNull() as FindBugsException).status)
        // A facts file that cannot be read is not written over by the next learn.
        val file = Files.walk(bugs.data.resolve("knowledge")).toList().single { it.fileName.toString() == "facts.json" }
        // Replaces the facts file with truncated JSON.
        Files.writeString(file, "[{\"key\": \"screen:/total\", \"kind\": \"SCR")
        // Learning now fails instead of starting a fresh file, and the next line checks that the
        // broken text is still there.
        assertFails { learn(fact("code:calc")) }
        assertEquals("[{\"key\": \"screen:/total\", \"kind\": \"SCR", Files.readString(file))
    }

    @Test
    fun `the book refuses facts it cannot keep, and writes none of a refused call`() {
        val elsewhere = bugs.ran(folder(), "run-3")
        // " a" collides with "a", so keys are compared trimmed. "a key", which has a space inside,
        // is not a key. The limits here are 50 facts per call, 4000 characters per fact, 60 steps
        // per fact and 500 characters per step.
        val refusals = listOf(
            emptyList<Map<String, Any?>>() to "Send at least one fact",
            List(51) { fact("f$it") } to "Send at most 50 facts at once",
            listOf(fact("a"), fact(" a")) to "Each key is sent once in a call",
            listOf(fact("a", run = elsewhere)) to "No run of this folder has the id run-3.",
            listOf(fact("a"), fact("a key")) to "`a key` is not a key",
            listOf(fact("a", fact = " ")) to "The fact `a` says nothing",
            listOf(fact("a", fact = "x".repeat(4001))) to "The fact `a` is longer than 4000 characters.",
            listOf(fact("a", steps = List(61) { "tap" })) to "The fact `a` has 61 steps; at most 60.",
            listOf(fact("a", steps = listOf("x".repeat(501)))) to "A step of `a` is longer than 500 characters",
        )
        for ((facts, message) in refusals) {
            val refused = runCatching { learn(*facts.toTypedArray()) }.exceptionOrNull() as FindBugsException
            assertContains(refused.message, message)
        }
        // No refused call stored anything, including calls whose first fact alone was acceptable.
        assertEquals(emptyList(), known())
        // Six calls of 50 distinct keys, f0 to f299, fill the folder to its cap of 300.
        repeat(6) { call -> learn(*Array(50) { fact("f${call * 50 + it}") }) }
        // Rewriting a key that already exists is still accepted when the folder is full.
        learn(fact("f0", fact = "Changed."))
        val full = runCatching { learn(fact("one-more")) }.exceptionOrNull() as FindBugsException
        assertContains(full.message, "This folder keeps at most 300 facts and has 300.")
    }
}
