/*
 * Checks what SpecTargets reads from a Playwright spec. opened gives the literal page.goto
 * addresses in source order. outside drops the localhost one and adds the baseURL from test.use at
 * the end. A spec that does not parse gives an empty list.
 */
package com.altatix.findbugs.suite

import kotlin.test.Test
import kotlin.test.assertEquals

class SpecTargetsTest {
    private val spec = """
        import { test } from '@playwright/test';
        test.use({ baseURL: 'https://api.example.net', locale: 'en' });
        test('shop', async ({ page }) => {
          await page.goto('https://example.com/a');
          await page.goto("http://localhost:3000/");
          await page.goto(`https://shop.example.org`, { waitUntil: 'load' });
          await page.goto(address);
        });
    """.trimIndent()

    @Test
    fun `what a spec opens, what of it is off this machine, and a spec that does not parse`() {
        // The goto that takes the variable address gives nothing, while single, double and
        // backtick quotes all count.
        assertEquals(listOf("https://example.com/a", "https://shop.example.org", "https://api.example.net"), SpecTargets.outside(spec))
        assertEquals(listOf("https://example.com/a", "http://localhost:3000/", "https://shop.example.org"), SpecTargets.opened(spec))
        assertEquals(emptyList(), SpecTargets.outside("test('x', async ({ page }) => { await page.goto('https://example.com' ;"))
    }
}
