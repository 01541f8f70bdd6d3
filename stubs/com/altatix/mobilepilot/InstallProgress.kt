// Replaces the maker's mobile pilot module: how far an install has come.
package com.altatix.mobilepilot

/** [done] of [total] bytes, with what is being done in [step]. */
data class InstallProgress(val step: String, val done: Long, val total: Long)
