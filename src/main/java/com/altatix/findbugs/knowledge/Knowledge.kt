package com.altatix.findbugs.knowledge

import com.altatix.client.Json
import com.altatix.findbugs.FindBugsException
import com.altatix.findbugs.folderKey
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.RunHistory
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.JacksonException
import tools.jackson.core.type.TypeReference

/**
 * The folder's own notes, kept at `<data>/knowledge/<sha256(folder)[:16]>/`.
 *
 * The upsert is the point. A fact has one key and exactly one place - writing it again replaces what was there.
 */
class Knowledge(data: Path, private val history: RunHistory, private val now: () -> Long = { System.currentTimeMillis() }) {
    private val folder = data.toAbsolutePath().normalize().resolve(KNOWLEDGE)
    // One writer at a time: two learns that read the folder together would each add their own key, and the second write would lose the first's.
    //
    // A suspending lock, not a synchronized block, so a waiting writer does not hold a thread.
    private val writing = Mutex()

    /** The folder's facts with how much to trust each right now. */
    suspend fun list(root: Path): List<KnownFact> {
        val facts = runInterruptible(Dispatchers.IO) { read(root) }
        if (facts.isEmpty()) return emptyList()
        val latest = history.latest(root)
        // Listed by the order the kinds are declared in, then by key, so reordering the kinds
        // reorders the list.
        return facts.sortedWith(compareBy({ it.kind.ordinal }, { it.key })).map { known(it, latest) }
    }

    /**
     * Write facts: each replaces the fact of its key, or becomes one.
     * Whatever the folder already knows that the agent did not name stays, as it is.
     */
    suspend fun learn(root: Path, learned: List<Fact>, by: String = Fact.AGENT): List<KnownFact> {
        if (learned.isEmpty()) {
            refuse("Send at least one fact: `{\"facts\": [{\"key\": \"onboarding\", \"kind\": \"ONBOARDING\", \"fact\": \"…\", \"run\": \"<run id>\"}]}`.")
        }
        if (learned.size > MAX_AT_ONCE) refuse("Send at most $MAX_AT_ONCE facts at once; send the rest in another call.")
        // A key sent twice in one call is two minds about one fact: the call is refused whole, before anything is written.
        val keys = learned.map { it.key.trim() }
        // Keys are compared after trimming, so `a` and ` a` are the same key and are refused
        // together.
        if (keys.toSet().size != learned.size) {
            refuse("Each key is sent once in a call: one fact says everything about its key.")
        }

        // A cited run must be one of this folder's runs.
        val runs = mutableMapOf<String, RunEvidence>()
        // A blank run id counts as none, and each distinct id is looked up once.
        for (id in learned.mapNotNull { it.run?.trim()?.takeIf(String::isNotEmpty) }.distinct()) {
            runs[id] = history.find(id)?.takeIf { it.root == folderKey(root) }
                ?: refuse("No run of this folder has the id $id. Cite the `id` a `run` or `test` printed, or leave `run` out for a fact read from the code.")
        }

        // Check everything before taking the write lock: a call refused for its last fact must not have written its first ones.
        // Only the writes wait for each other.
        val checkedFacts = learned.map { checked(it, runs) }
        val kept = writing.withLock { runInterruptible(Dispatchers.IO) {
            val facts = read(root, rewrite = true).associateBy { it.key }.toMutableMap()
            // Only keys the folder does not already hold count toward the limit, so updates always
            // fit. With 300 kept facts, two updates pass; with 299 kept, two new keys are refused.
            val added = checkedFacts.count { it.key !in facts }
            if (facts.size + added > MAX_FACTS) {
                throw FindBugsException(
                    400,
                    "This folder keeps at most $MAX_FACTS facts and has ${facts.size}. Update the facts you have by their keys, or forget ones that no longer matter, before adding more.",
                )
            }

            // One time for the whole call: every fact and history line it writes shares it.
            val at = now()
            val changed = mutableListOf<Fact>()
            val result = checkedFacts.map { fact ->
                val before = facts[fact.key]
                val next = when {
                    // A fact nothing was kept under starts here.
                    before == null -> fact.copy(learnedAt = at, updatedAt = at, revision = 1, by = by)
                    // Sent again unchanged: only the evidence and the time move, and the history gets no line.
                    same(before, fact) -> before.copy(run = fact.run ?: before.run, test = fact.test ?: before.test, updatedAt = at)
                    // A change keeps the birthday so a day-three lesson does not read as new.
                    else -> fact.copy(learnedAt = before.learnedAt, updatedAt = at, revision = before.revision + 1, by = by)
                }
                // The history gets a line only for a new fact or a changed one.
                if (before == null || !same(before, fact)) changed += next
                facts[next.key] = next
                next
            }
            // The facts file is replaced before the history lines are appended, so a failed append
            // leaves the facts written.
            write(root, facts.values.toList())
            changed.forEach { remember(root, FactChange(at, FactChange.LEARNED, it)) }
            result
        } }
        val latest = history.latest(root)
        return kept.map { known(it, latest) }
    }

    /** Drop a fact that turned out to be wrong. A key with no fact is not an error: it gives false. */
    suspend fun forget(root: Path, key: String): Boolean = writing.withLock {
        runInterruptible(Dispatchers.IO) {
            val facts = read(root)
            // The key is matched exactly as given, with no trimming.
            val gone = facts.firstOrNull { it.key == key } ?: return@runInterruptible false
            write(root, facts - gone)
            remember(root, FactChange(now(), FactChange.FORGOT, gone))
            true
        }
    }

    /** What the notes used to say about one key. */
    suspend fun changes(root: Path, key: String): List<FactChange> = runInterruptible(Dispatchers.IO) {
        val history = scope(root).resolve(HISTORY)
        // A folder that has never learned anything has no history, which is not an error.
        if (!Files.isRegularFile(history)) return@runInterruptible emptyList()
        Files.readAllLines(history)
            .mapNotNull { line ->
                try {
                    Json.mapper.readValue(line, FactChange::class.java)
                } catch (_: JacksonException) {
                    // One corrupted mark is one line of history lost - the rest is still there to be read.
                    null
                }
            }
            .filter { it.fact.key == key }
    }

    private fun checked(fact: Fact, runs: Map<String, RunEvidence>): Fact {
        val key = fact.key.trim()
        // The pattern must match the whole key: 1 to 120 characters.
        if (!KEY.matches(key)) {
            refuse("`${fact.key}` is not a key: letters, digits and `:/._@-`, up to 120, starting with a letter or digit (`onboarding`, `screen:/transactions`).")
        }

        val words = fact.fact.trim()
        if (words.isEmpty()) refuse("The fact `$key` says nothing: write what is true in `fact`.")
        // Lengths are measured after trimming.
        if (words.length > MAX_FACT) {
            refuse("The fact `$key` is longer than $MAX_FACT characters. Split it into facts of their own keys, or put a way through in `steps`.")
        }
        // Blank steps are dropped before counting, so only real steps count toward the limit.
        val steps = fact.steps.map { it.trim() }.filter(String::isNotEmpty)
        if (steps.size > MAX_STEPS) {
            refuse("The fact `$key` has ${steps.size} steps; at most $MAX_STEPS. Split the way through into facts of their own keys.")
        }
        if (steps.any { it.length > MAX_STEP }) {
            refuse("A step of `$key` is longer than $MAX_STEP characters: one step is one thing to do.")
        }

        // `test` comes from the cited run's flow, never from the caller. A fact with no run was read from the code.
        val run = fact.run?.trim()?.takeIf(String::isNotEmpty)
        // The run was checked in `learn`, so `runs` has it; a run with no flow leaves `test` null.
        val test = run?.let { runs[it]?.flow }
        return Fact(
            key = key,
            kind = fact.kind,
            fact = words,
            steps = steps,
            run = run,
            test = test,
        )
    }

    private fun known(fact: Fact, latest: Map<String, RunEvidence>): KnownFact {
        // Without a run the fact was read from the code, so no run can confirm or contradict it.
        val run = fact.run ?: return KnownFact(fact, FactState.UNCHECKED)
        // A cited run with no flow gives no test to watch, so the fact keeps holding.
        val test = fact.test ?: return KnownFact(fact, FactState.HOLDS)
        val evidence = latest[test] ?: return KnownFact(fact, FactState.HOLDS)

        // A later run of the fact's test, ended after the fact was last updated, decides: passed, it holds; otherwise it is stale.
        // A run that has not moved can say nothing new.
        val since = evidence.endedAt ?: evidence.startedAt ?: 0L
        // The latest run being the cited one, or a time no later than the update, means nothing
        // has happened since. A run with neither time counts as 0 and never decides.
        if (evidence.id == fact.run || since <= fact.updatedAt) return KnownFact(fact, FactState.HOLDS)
        // Example: a fact updated at 1000 and a later run of its test ending at 1500 that did not
        // pass gives STALE, naming that run.
        return KnownFact(fact, if (evidence.status == CheckStatus.PASSED) FactState.HOLDS else FactState.STALE, since = evidence.id)
    }

    // Key, run and test are left out, so fresh evidence alone is not a change and adds no
    // revision.
    private fun same(kept: Fact, fact: Fact): Boolean =
        kept.kind == fact.kind && kept.fact == fact.fact && kept.steps == fact.steps

    private fun read(root: Path, rewrite: Boolean = false): List<Fact> {
        val file = scope(root).resolve(FACTS)
        if (!Files.isRegularFile(file)) return emptyList()
        return try {
            Json.mapper.readValue(Files.readString(file), FACT_LIST)
        } catch (unread: IOException) {
            // An unreadable file lists as no facts. A learn that would [rewrite] it fails instead,
            // so the facts it could not read are not written over.
            if (rewrite) throw unread
            emptyList()
        } catch (unread: JacksonException) {
            if (rewrite) throw unread
            emptyList()
        }
    }

    private fun write(root: Path, facts: List<Fact>) {
        val scope = Files.createDirectories(scope(root))

        // Written whole and moved into place: a fact the agent just learned survives the server dying mid-write.
        val draft = Files.createTempFile(scope, "facts", ".json.tmp")
        try {
            Files.writeString(draft, Json.write(facts))
            Files.move(draft, scope.resolve(FACTS), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a move this does nothing; a failed write or move leaves no draft behind.
            Files.deleteIfExists(draft)
        }
    }

    /** Appends one line per change to the folder's history. */
    private fun remember(root: Path, change: FactChange) {
        val path = Files.createDirectories(scope(root)).resolve(HISTORY)
        Files.writeString(path, Json.write(change) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }

    // One folder, one directory, named by the hash of the folder's key.
    private fun scope(root: Path): Path = folder.resolve(
        MessageDigest.getInstance("SHA-256").digest(folderKey(root).toByteArray())
            .take(8).joinToString("") { "%02x".format(it) },
    )

    private fun refuse(message: String): Nothing = throw FindBugsException(400, message)

    private companion object {
        private const val KNOWLEDGE = "knowledge"
        private const val FACTS = "facts.json"
        private const val HISTORY = "history.jsonl"

        private const val MAX_FACTS = 300
        private const val MAX_AT_ONCE = 50
        private const val MAX_FACT = 4_000
        private const val MAX_STEPS = 60
        private const val MAX_STEP = 500

        // A key an agent can type back: letters, digits and the separators a flow is written in (`screen:/transactions`,
        // `app.onboarding`) - no whitespace, nothing that needs quoting.
        private val KEY = Regex("[A-Za-z0-9][A-Za-z0-9:/._@-]{0,119}")

        private val FACT_LIST = object : TypeReference<List<Fact>>() {}
    }
}
