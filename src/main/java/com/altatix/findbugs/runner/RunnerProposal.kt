/*
 * Pairs an id with an AppRunner and an optional RunnerDraft, which defaults to null.
 */
package com.altatix.findbugs.runner

data class RunnerProposal(val id: String, val runner: AppRunner, val draft: RunnerDraft? = null)
