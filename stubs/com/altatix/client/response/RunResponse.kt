// Replaces the maker's client module: one run of the runner, as it stands.
package com.altatix.client.response

/** [state] is `running`, `exited` (exit code 0), `failed` or `stopped`; [endedAt] is epoch millis. */
data class RunResponse(
    val id: String,
    val configurationId: String? = null,
    val name: String? = null,
    val state: String,
    val pid: Long? = null,
    val appUrl: String? = null,
    val command: List<String> = emptyList(),
    val exitCode: Int? = null,
    val error: String? = null,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val terminal: Boolean = false,
)
