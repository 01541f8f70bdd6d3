package com.altatix.findbugs.run

/**
 * What happened to one check: it passed, it failed, or it was blocked.
 */
enum class CheckStatus { PASSED, FAILED, BLOCKED }
