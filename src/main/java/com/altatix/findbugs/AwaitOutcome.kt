package com.altatix.findbugs

// the final verdict of a going run
internal suspend fun awaitOutcome(going: FindBugs.Going): CheckEvent = going.outcome.await()
