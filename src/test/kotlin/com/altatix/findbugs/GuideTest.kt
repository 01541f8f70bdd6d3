/*
 * Checks the `guide` command as a user calls it, and the FindBugsGuide pages behind it: every
 * topic and skill must have text, with its tool placeholder filled in.
 */
package com.altatix.findbugs

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class GuideTest {
    @Test
    fun `the guide, its pages and an unknown page`() {
        val bugs = bugs()
        val here = folder()
        assertContains(bugs.say(here, "guide").single(), "`find-bugs guide <page>`")
        // A page name with spaces around it and a capital letter still finds the Playwright page.
        assertContains(bugs.say(here, "guide", " Playwright ").single(), ".pw.ts")
        // An unknown page is refused, and the refusal points to the `loop` page.
        val refused = assertFailsWith<IllegalArgumentException> { bugs.say(here, "guide", "nope") }
        assertContains(refused.message!!, "`loop`")
    }

    @Test
    fun `every topic and skill has its page, and every skill its description`() {
        for (page in FindBugsGuide.TOPICS + FindBugsGuide.SKILLS) {
            assertTrue(FindBugsGuide.page(page, "fb").isNotBlank(), page)
            assertTrue("{tool}" !in FindBugsGuide.page(page, "fb"), page)
        }
        for (skill in FindBugsGuide.SKILLS) assertTrue(FindBugsGuide.description(skill).isNotBlank(), skill)
    }
}
