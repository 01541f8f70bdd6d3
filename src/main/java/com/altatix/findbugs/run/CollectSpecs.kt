/*
 * Runs one spec by calling outer.specs with it and feeding every emitted event to a
 * SpecEventCollector built from the same shared Ref holders and failures list. The caller reads
 * the title, status, error, printed output and failures from those holders.
 */
package com.altatix.findbugs.run

import com.altatix.automator.spec.SpecRun

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class CollectSpecs(
    private val outer: PlaywrightChecks,
    private val spec: SpecRun,
    private val title: Ref.ObjectRef<String?>,
    private val say: suspend (String) -> Unit,
    private val opened: Ref.BooleanRef,
    private val lost: Ref.BooleanRef,
    private val failures: MutableList<String>,
    private val printed: Ref.ObjectRef<String?>,
    private val status: Ref.ObjectRef<CheckStatus>,
    private val error: Ref.ObjectRef<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // collect suspends until the spec flow ends, so the Ref holders hold their final values
        // once invoke returns.
        outer.specs.invoke(spec).collect(
            SpecEventCollector(
                title = title,
                say = say,
                opened = opened,
                lost = lost,
                failures = failures,
                printed = printed,
                status = status,
                error = error,
            ),
        )
    }
}
