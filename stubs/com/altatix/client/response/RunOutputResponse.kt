// Replaces the maker's client module: a page of a run's output.
package com.altatix.client.response

/** [missing] says what output was lost before this page, when the runner no longer held it. */
data class RunOutputResponse(val missing: String? = null, val events: List<Event> = emptyList()) {
    /** Output text; [droppedBytes] counts the bytes dropped just before it. */
    data class Event(val text: String, val droppedBytes: Long = 0)
}
