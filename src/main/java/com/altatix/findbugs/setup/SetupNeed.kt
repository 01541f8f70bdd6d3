package com.altatix.findbugs.setup

/**
 * One thing the app needs before it can run a test, in terms the screen can say.
 */
data class SetupNeed(
    val id: String,
    val title: String,
    val detail: String,
    /** True when the app can fetch it itself; false when the user must install it. */
    val installable: Boolean,
) {
    /**
     * check matches these ids against caller strings, so renaming one changes which ids are
     * accepted.
     */
    companion object {
        const val MAESTRO = "maestro"
        const val CHROMEDRIVER = "chromedriver"
        const val CHROME = "chrome"
    }
}
