// Replaces the maker's notification module: background work is written to the service's log.
package com.altatix.notification

import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicBoolean

/** A piece of background work the person may follow: its [kind], what it is, the folder it is about, where to see it. */
data class Work(val kind: String, val title: String, val folder: String? = null, val link: Link? = null)

/** Where the person goes to see a piece of work. */
data class Link(val view: String) {
    companion object {
        fun findBugs() = Link("find-bugs")
    }
}

/** Shows background work while it goes and how it ended. */
fun interface Notifier {
    fun begin(work: Work): Running

    /** One piece of work under way; only its first end counts. */
    interface Running {
        fun done(text: String)
        fun failed(text: String)
        fun cancelled()
    }

    companion object {
        /** Shows nothing. */
        val NONE = Notifier {
            object : Running {
                override fun done(text: String) {}
                override fun failed(text: String) {}
                override fun cancelled() {}
            }
        }
    }
}

/** Writes each piece of work as lines of the service's log: when it began and how it ended. */
object LogNotifier : Notifier {
    override fun begin(work: Work): Notifier.Running {
        val name = "${work.kind}: ${work.title}" + (work.folder?.let { " ($it)" } ?: "")
        line("began $name")
        val ended = AtomicBoolean()
        fun end(how: String) {
            if (ended.compareAndSet(false, true)) line("$how $name")
        }
        return object : Notifier.Running {
            override fun done(text: String) = end("done [$text]")
            override fun failed(text: String) = end("failed [$text]")
            override fun cancelled() = end("cancelled")
        }
    }

    private fun line(text: String) = System.err.println("${LocalTime.now().truncatedTo(ChronoUnit.SECONDS)} $text")
}

/** The words to show for a failure. */
object FailureReason {
    /** The first message along [e]'s causes (one that only repeats its cause skipped), or [fallback] when none has one. */
    fun of(e: Throwable, fallback: String): String =
        generateSequence(e) { it.cause }
            .mapNotNull { t -> t.message?.trim()?.takeIf { it.isNotEmpty() && it != t.cause?.toString() } }
            .firstOrNull() ?: fallback
}
