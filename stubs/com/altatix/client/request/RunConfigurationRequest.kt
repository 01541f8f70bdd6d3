// Replaces the maker's client module: a run configuration as the runner saves and starts it.
package com.altatix.client.request

/** What a runner starts: its name, how it launches, the address it serves and its toolchain. */
data class RunConfigurationRequest(
    val name: String,
    val launch: Launch,
    val appUrl: String? = null,
    val toolchain: String? = null,
) {
    /**
     * [mode] `shell` runs [command] through `sh -c`, `group` starts the saved runners [members] together,
     * any other mode runs [executable] with [args]. [cwd] is the working folder, relative to the project folder.
     */
    data class Launch(
        val mode: String,
        val command: String? = null,
        val executable: String? = null,
        val args: List<String> = emptyList(),
        val members: List<String> = emptyList(),
        val cwd: String? = null,
    )
}
