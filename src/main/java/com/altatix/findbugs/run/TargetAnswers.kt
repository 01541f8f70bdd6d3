package com.altatix.findbugs.run

import com.altatix.findbugs.target.TestDevice
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Asks, for every device at once, whether [app] is installed there, and returns each device
 * paired with its answer in the devices' order.
 */
internal suspend fun answersFor(
    devices: List<TestDevice>,
    checks: MaestroChecks,
    app: String,
): List<Pair<TestDevice, Boolean?>> = coroutineScope {
    // Every check starts before any await, so they run together. If one fails, coroutineScope
    // cancels the rest.
    devices.map { dev -> dev to async { checks.apps.has(dev, app) } }
        .map { (each, has) -> each to has.await() }
}
