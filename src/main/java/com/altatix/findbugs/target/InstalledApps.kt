package com.altatix.findbugs.target

interface InstalledApps {
    /**
     * Checks whether appId is installed on the given test device; null when that cannot be told.
     */
    suspend fun has(device: TestDevice, appId: String): Boolean?
}
