package com.altatix.findbugs.target

interface InstalledApps {
    /**
     * Checks whether appId is installed on the given test device.
     */
    suspend fun has(device: TestDevice, appId: String): Boolean
}
