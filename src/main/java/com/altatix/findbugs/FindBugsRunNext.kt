package com.altatix.findbugs

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult

/** The next event of the channel, or the channel's closed or failed state. */
internal suspend fun findBugsRunNext(told: Channel<CheckEvent>): ChannelResult<CheckEvent> =
    told.receiveCatching()
