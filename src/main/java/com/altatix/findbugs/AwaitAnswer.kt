package com.altatix.findbugs

import kotlinx.coroutines.CompletableDeferred

// waits until the answer is settled and returns it
internal suspend fun awaitAnswer(answer: CompletableDeferred<Boolean>): Boolean = answer.await()
