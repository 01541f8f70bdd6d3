package com.altatix.findbugs

// stopping a recorded run abandons its history entry
internal suspend fun FindBugs.abandonRun(stopped: String) {
    // Passes the id unchanged; history decides what an unknown id does.
    history.abandon(stopped)
}
