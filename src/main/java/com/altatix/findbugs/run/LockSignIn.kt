package com.altatix.findbugs.run

import kotlinx.coroutines.sync.Mutex

/**
 * Serialise sign-ins within one process by taking the shared sign-in lock.
 */
suspend fun lockSignIn(lock: Mutex) = lock.lock()
