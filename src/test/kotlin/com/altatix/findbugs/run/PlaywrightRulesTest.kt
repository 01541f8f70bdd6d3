/*
 * Feeds sequences of `SpecEvent` to a `SpecEventCollector` and checks what it writes into `Ref`
 * holders: status, error, failures, a held flag and the printed output. It also checks how
 * `SetupFailures.reason` turns a raw runner message into a step to take, or into null when the
 * message is an ordinary test failure. `Collected` wires a new collector to fresh holders and
 * emits each event in order.
 */
package com.altatix.findbugs.run

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecStatus
import kotlin.jvm.internal.Ref
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class PlaywrightRulesTest {
    /** What the collector made of [events]: status, error, failures, held. */
    private class Collected(events: List<SpecEvent>) {
        /**
         * Status starts as BLOCKED and stays so unless an event changes it.
         */
        val status = Ref.ObjectRef<CheckStatus>().apply { element = CheckStatus.BLOCKED }
        val error = Ref.ObjectRef<String?>()
        val failures = ArrayList<String>()
        val held = Ref.BooleanRef()
        val printed = Ref.ObjectRef<String?>()

        init {
            // The holders that are not read here get throwaway values.
            val collector = SpecEventCollector(Ref.ObjectRef(), {}, Ref.BooleanRef(), held, failures, printed, status, error)
            runBlocking { events.forEach { collector.emit(it) } }
        }
    }

    /**
     * One test, "cart", begins and then ends with the given status.
     */
    private fun ended(status: SpecStatus) = Collected(listOf(SpecEvent.Began("cart"), SpecEvent.Ended(status, "out")))

    @Test
    fun `a run's status follows how it ended`() {
        assertEquals(CheckStatus.PASSED, ended(SpecStatus.PASSED).status.element)
        assertNull(ended(SpecStatus.PASSED).error.element)
        // FAILED and TIMED_OUT both fail, with one general failure that names the test.
        for (failed in listOf(SpecStatus.FAILED, SpecStatus.TIMED_OUT)) {
            assertEquals(CheckStatus.FAILED, ended(failed).status.element)
            assertEquals(listOf("cart: the run failed; the console has what the runner printed."), ended(failed).failures)
        }
        // SKIPPED gives BLOCKED, and INTERRUPTED gives an error saying nothing was checked.
        assertEquals(CheckStatus.BLOCKED, ended(SpecStatus.SKIPPED).status.element)
        assertEquals("The test was interrupted: nothing was checked.", ended(SpecStatus.INTERRUPTED).error.element)
        // `CouldNotRun` sets both the error and the printed output.
        val couldNot = Collected(listOf(SpecEvent.CouldNotRun("No node.", "printed")))
        assertEquals(CheckStatus.BLOCKED, couldNot.status.element)
        assertEquals("No node." to "printed", couldNot.error.element to couldNot.printed.element)
    }

    @Test
    fun `failures name the test and line, and one right after the page opened is held`() {
        // The action that opens the page.
        val opened = SpecEvent.ActionEnded("Navigate to \"/\"", null, 5)
        val held = Collected(listOf(SpecEvent.Began("cart"), opened, SpecEvent.Failed("Boom", 6, "> 6 |"), SpecEvent.Failed("Later", null, null)))
        // A failure with a line number gets "(line N)" after its text. A failure without one gets
        // only the test name.
        assertEquals(listOf("cart: Boom (line 6)", "cart: Later"), held.failures)
        assertTrue(held.held.element)
        // A click between the page opening and the failure leaves the failure not held.
        val clicked = Collected(listOf(SpecEvent.Began("cart"), opened, SpecEvent.ActionEnded("Click", null, 5), SpecEvent.Failed("Boom", 7, null)))
        assertEquals(false, clicked.held.element)
    }

    @Test
    fun `setup failures read as what to do, and only when every failure is one`() {
        // The url is found whether it follows "open" or "at". A message without one gives a reason
        // with no url.
        assertEquals(
            "Nothing answered at http://127.0.0.1:5/: the app was not running there when the test opened it. Start it, then run again.",
            SetupFailures.reason("Error: Unable to open http://127.0.0.1:5/: page.goto: net::ERR_CONNECTION_REFUSED"),
        )
        assertEquals(
            "Nothing answered at http://localhost:3000/: the app was not running there when the test opened it. Start it, then run again.",
            SetupFailures.reason("page.goto: net::ERR_CONNECTION_REFUSED at http://localhost:3000/"),
        )
        assertEquals(
            "Nothing answered: the app was not running there when the test opened it. Start it, then run again.",
            SetupFailures.reason("net::ERR_ADDRESS_UNREACHABLE"),
        )
        assertEquals(
            "`com.shop` is not installed on the device. Build and install it there, then run again.",
            SetupFailures.reason("Package com.shop is not installed"),
        )
        assertTrue(SetupFailures.reason("Device emulator-5554 is unreachable during tap")!!.startsWith("The device stopped answering"))
        assertTrue(SetupFailures.reason("Maestro Android driver did not start up in time")!!.startsWith("Maestro's driver did not start"))
        // An assertion failure is not a setup failure, so the reason is null.
        assertNull(SetupFailures.reason("expect(locator).toBeVisible() failed"))

        val timedOut = "Maestro driver timed out during tapOn call"
        // A list in which every message is a setup failure gives that reason. A mixed list or an
        // empty list gives null.
        assertEquals(SetupFailures.reason(timedOut), SetupFailures.reason(listOf(timedOut, timedOut)))
        assertNull(SetupFailures.reason(listOf(timedOut, "expect failed")))
        assertNull(SetupFailures.reason(emptyList()))
    }
}
