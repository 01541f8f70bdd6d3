/*
 * Checks which addresses FlowTargets.outside takes from a flow's url header and its openLink
 * commands, nested runFlow commands included, and which addresses FlowTargets.local counts as on
 * this machine.
 */
package com.altatix.findbugs.suite

import kotlin.test.Test
import kotlin.test.assertEquals

class FlowTargetsTest {
    @Test
    fun `the addresses a flow opens off this machine`() {
        val flow = """
            url: https://shop.example/
            ---
            - openLink: http://localhost:3000/a
            - openLink:
                link: https://api.example/x
            - runFlow:
                commands:
                  - openLink: https://shop.example/
                  - openLink: ftp://files.example/
        """.trimIndent()
        // Loopback and ftp links drop out, and the shop address, given twice, appears once at its
        // first place.
        assertEquals(listOf("https://shop.example/", "https://api.example/x"), FlowTargets.outside(flow))
        assertEquals(emptyList(), FlowTargets.outside("url: http://127.0.0.1:8080/\n---\n- openLink: http://[::1]:9/\n"))
        // A flow with appId and no url header gives no address, even for an outside openLink.
        assertEquals(emptyList(), FlowTargets.outside("appId: x\n---\n- openLink: https://shop.example/\n"))
        assertEquals(emptyList(), FlowTargets.outside("url: https://a.example/\nurl: https://b.example/\n"))
    }

    @Test
    fun `a loopback address is local only over http without a user`() {
        // LOCALHOST matches whatever its case, and https to [::1] still counts as local; a user
        // part, an ftp scheme or a private address that is not loopback does not.
        assertEquals(
            listOf(true, true, false, false, false),
            listOf("http://LOCALHOST:3000/", "https://[::1]/", "http://me@localhost/", "ftp://127.0.0.1/", "http://10.0.0.1/")
                .map(FlowTargets::local),
        )
    }
}
