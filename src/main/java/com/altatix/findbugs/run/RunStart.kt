package com.altatix.findbugs.run

import com.altatix.findbugs.engine.Engine

/**
 * What is known about a run when it starts. Every field has a blank default.
 */
data class RunStart(
    val id: String = "",
    val root: String = "",
    val flow: String = "",
    val engine: Engine? = null,
    val startedAt: Long = 0L,
    val checks: List<String> = emptyList(),
    val by: String = "",
    val hunt: String? = null,
)
