package com.altatix.findbugs.setup

/** What Selenium Manager found on this machine: the Chrome it will drive and the driver for it. */
internal data class BrowserState(val browser: String?, val driver: String?)
