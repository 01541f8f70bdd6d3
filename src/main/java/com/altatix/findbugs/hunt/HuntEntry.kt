/*
 * Models a hunt's record as a sealed family of immutable data classes, each stamped with a Long
 * `at` timestamp. Jackson writes and reads them polymorphically, so adding a subtype also needs a
 * matching `JsonSubTypes` entry and name. Every property has a default value, so in Kotlin on the
 * JVM each class also gets a no-argument constructor. Several fields are plain strings, and the
 * companion holds constants that some of their defaults use.
 */
package com.altatix.findbugs.hunt

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckLevel
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.knowledge.FactKind
import com.altatix.findbugs.run.CheckStatus
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One entry in a hunt's record. A closed hierarchy serialized with its kind under `type`.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(HuntEntry.Started::class, name = "started"),
    JsonSubTypes.Type(HuntEntry.Planned::class, name = "planned"),
    JsonSubTypes.Type(HuntEntry.Skipped::class, name = "skipped"),
    JsonSubTypes.Type(HuntEntry.Ran::class, name = "ran"),
    JsonSubTypes.Type(HuntEntry.Reported::class, name = "reported"),
    JsonSubTypes.Type(HuntEntry.Asked::class, name = "asked"),
    JsonSubTypes.Type(HuntEntry.Learned::class, name = "learned"),
    JsonSubTypes.Type(HuntEntry.Continued::class, name = "continued"),
    JsonSubTypes.Type(HuntEntry.Ended::class, name = "ended"),
)
sealed interface HuntEntry {
    /**
     * The timestamp every entry carries; each subtype declares it with a default of 0.
     */
    val at: Long

    data class Started(
        override val at: Long = 0L,
        val root: String = "",
        val ask: String? = null,
        val session: String? = null,
    ) : HuntEntry

    data class Planned(
        override val at: Long = 0L,
        val checks: List<Check> = emptyList(),
    ) : HuntEntry

    data class Skipped(
        override val at: Long = 0L,
        val check: String = "",
        val why: String = "",
    ) : HuntEntry

    /**
     * A Ran built with no arguments reads as blocked, at UI level, by the agent. The single check
     * and the checks list are merged by lines(): for example, check "a" with checks ["b", "a"]
     * gives ["a", "b"].
     */
    data class Ran(
        override val at: Long = 0L,
        val run: String? = null,
        val test: String = "",
        val engine: Engine? = null,
        val level: CheckLevel = CheckLevel.UI,
        val check: String? = null,
        val status: CheckStatus = CheckStatus.BLOCKED,
        val error: String? = null,
        val failures: List<String> = emptyList(),
        val by: String = AGENT,
        val startedAt: Long? = null,
        val checks: List<String> = emptyList(),
        val testHash: String? = null,
    ) : HuntEntry {
        /**
         * The single [check], if any, followed by [checks], without duplicates.
         */
        fun lines(): List<String> = (listOfNotNull(check) + checks).distinct()
    }

    /**
     * Unlike Ran.run, run here is non-null and defaults to an empty string; check stays optional.
     */
    data class Reported(
        override val at: Long = 0L,
        val issue: String = "",
        val title: String = "",
        val run: String = "",
        val check: String? = null,
    ) : HuntEntry

    /**
     * A question that was asked; [what], [name] and [answer] describe it.
     */
    data class Asked(
        override val at: Long = 0L,
        val what: String = "",
        val name: String = "",
        val answer: String = "",
    ) : HuntEntry

    /**
     * A fact under a key, with its kind (OTHER by default) and a revision that starts at 1; run is
     * optional.
     */
    data class Learned(
        override val at: Long = 0L,
        val key: String = "",
        val kind: FactKind = FactKind.OTHER,
        val fact: String = "",
        val revision: Int = 1,
        val run: String? = null,
    ) : HuntEntry

    /**
     * Carries only an optional ask, like the one Started may hold.
     */
    data class Continued(
        override val at: Long = 0L,
        val ask: String? = null,
    ) : HuntEntry

    /** The hunt ended. */
    data class Ended(
        override val at: Long = 0L,
        val how: String = FINISHED,
        val left: Int = 0,
        val why: String? = null,
    ) : HuntEntry

    /**
     * These are compile-time string constants, so each use is inlined at the call site; the typed
     * fields do not restrict values to them.
     */
    companion object {
        /**
         * The default for Ended.how.
         */
        const val FINISHED = "finished"
        const val INTERRUPTED = "interrupted"

        /** The default [Ran.by]. */
        const val AGENT = "agent"

        const val PERSON = "person"

        const val RUNNER = "runner"

        const val SIGN_IN = "sign-in"

        const val YES = "yes"

        const val NO = "no"

        const val NO_ANSWER = "no answer"
    }
}
