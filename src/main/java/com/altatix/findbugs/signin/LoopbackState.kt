package com.altatix.findbugs.signin

import com.altatix.client.Json
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Locale
import kotlin.io.path.createDirectories
import kotlin.io.path.readBytes
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeBytes
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/**
 * Reconciles a saved browser session with the loopback address an app is reached through.
 *
 * A saved session records origins like `http://localhost:5200`. The same app may also be reached on
 * `127.0.0.1`, `[::1]`, or another loopback name. The recorded origin decides which storage entry
 * applies, and a cookie's domain decides which host receives it.
 *
 * No credential is created here; only entries already present in the state are copied. Matching is
 * limited to normalized loopback origins (`localhost`, `127.0.0.1`, or `[::1]`), so a remote address
 * never borrows a loopback session through this path.
 */
internal object LoopbackState {

    private val NAMES = setOf("localhost", "127.0.0.1", "[::1]")
    private const val ORIGINS = "origins"
    private const val COOKIES = "cookies"

    /**
     * The comparison identity: scheme, loopback name, and explicit non-default port.
     *
     * `HTTP://LOCALHOST:80` and `http://localhost` are therefore equal. `localhost` and
     * `127.0.0.1` are not. Returns `null` for malformed or non-HTTP(S) values and for remote hosts.
     */
    fun origin(address: String): String? {
        val uri = runCatching { URI(address.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") return null
        val raw = uri.host?.lowercase(Locale.ROOT) ?: return null
        val host = if (raw == "::1") "[::1]" else raw
        if (host !in NAMES) return null
        val default = if (scheme == "https") 443 else 80
        return if (uri.port < 0 || uri.port == default) {
            "$scheme://$host"
        } else {
            "$scheme://$host:${uri.port}"
        }
    }

    /**
     * A reconciled copy of [state] tied to [address], or [state] itself when nothing applied; no copy
     * is written in that case.
     *
     * When the `origins` array has no entry for the target, one is cloned from a sibling entry of the
     * same scheme and port. Cookies of other loopback hosts that are missing from the target host are
     * copied with their domain set to that host. Cookies already on the target host take priority.
     * The returned file is [copy].
     */
    fun under(
        state: Path,
        address: String,
        copy: Path,
    ): Path {
        val target = origin(address) ?: return state
        val json = read(state) ?: return state
        var changed = false

        val origins = json.get(ORIGINS) as? ArrayNode
        if (origins != null && entry(origins, target) == null) {
            val source = siblings(origins, target).firstOrNull()
            if (source != null) {
                // Deep-copied so the clone does not share nodes with the sibling it came from.
                origins.add(source.deepCopy().put("origin", target))
                changed = true
            }
        }

        val cookies = json.get(COOKIES) as? ArrayNode
        if (cookies != null) {
            val host = host(target)
            val objects = cookies.filterIsInstance<ObjectNode>()
            // Keys already on the target host, so its own cookies are never overwritten.
            val present = objects.filter { domain(it) == host }.map { key(it) }.toSet()
            val missing = objects
                .filter { domain(it) in NAMES && domain(it) != host && key(it) !in present }
                .distinctBy { key(it) }
            missing.forEach { cookies.add(it.deepCopy().put("domain", host)) }
            changed = changed || missing.isNotEmpty()
        }
        // An unchanged state is returned as is, and no copy is created.
        if (!changed) return state

        write(copy, json)
        return copy
    }

    /**
     * Rewrites [state] in place so that it is tied to its sibling origins and every matching [also]
     * loopback origin. Returns an empty list when [from] is not a loopback origin or [state] is unreadable.
     *
     * The recorded primary origin is not rewritten. Its value is cloned under each target origin,
     * and only cookies for the primary host are spread to a different loopback host. The returned
     * list starts with the primary origin, followed by the origins that were bound.
     */
    fun spread(
        state: Path,
        from: String,
        also: Collection<String> = emptyList(),
    ): List<String> {
        val source = origin(from) ?: return emptyList()
        val json = read(state) ?: return emptyList()
        val origins = json.get(ORIGINS) as? ArrayNode ?: json.putArray(ORIGINS)

        val existing = siblings(origins, source).mapNotNull { named(it) }
        val targets = (existing + also.mapNotNull { origin(it) }.filter { sameApp(it, source) })
            .filter { it != source }.distinct()
        // Nothing is written here, even if empty arrays were just added in memory.
        if (targets.isEmpty()) return listOf(source)

        val value = entry(origins, source)
        for (target in targets) {
            // The target's existing entry is removed even when the source has no entry to clone in
            // its place.
            val index = origins.indexOfFirst { named(it) == target }
            if (index >= 0) {
                origins.remove(index)
            }
            value?.let { origins.add(it.deepCopy().put("origin", target)) }
        }

        val cookies = json.get(COOKIES) as? ArrayNode ?: json.putArray(COOKIES)
        val primary = cookies.filterIsInstance<ObjectNode>().filter { domain(it) == host(source) }
        val hosts = targets.map { host(it) }.distinct().filter { it != host(source) }
        for (host in hosts) {
            val names = primary.map { key(it) }.toSet()
            // Keep other cookies; replace only those on this host that the primary host also holds.
            for (i in cookies.size() - 1 downTo 0) {
                val cookie = cookies.get(i) as? ObjectNode ?: continue
                if (domain(cookie) == host && key(cookie) in names) {
                    cookies.remove(i)
                }
            }
            primary.forEach { cookies.add(it.deepCopy().put("domain", host)) }
        }

        write(state, json)
        return listOf(source) + targets
    }

    private fun read(state: Path): ObjectNode? =
        // Unparseable content, or a file that is missing or cannot be read, counts as no state.
        try {
            // A root that is not a JSON object is also treated as no state.
            Json.mapper.readTree(state.readBytes()) as? ObjectNode
        } catch (_: JacksonException) {
            null
        } catch (_: IOException) {
            null
        }

    private fun write(
        file: Path,
        json: ObjectNode,
    ) {
        file.parent.createDirectories()
        val draft = Files.createTempFile(file.parent, "state-", ".json")
        try {
            // Permissions are set before any content is written. Failure is ignored on file
            // systems without POSIX attributes.
            runCatching { draft.setPosixFilePermissions(PosixFilePermissions.fromString("rw-------")) }
            draft.writeBytes(Json.mapper.writeValueAsBytes(json))
            // The temp file sits in the same directory, so the finished state replaces the old one
            // in a single step.
            Files.move(draft, file, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // Removes the draft only when the move did not happen. After a successful move this
            // does nothing.
            Files.deleteIfExists(draft)
        }
    }

    private fun entry(
        origins: ArrayNode,
        origin: String,
    ): ObjectNode? = origins.filterIsInstance<ObjectNode>().firstOrNull { named(it) == origin }

    private fun siblings(
        origins: ArrayNode,
        origin: String,
    ): List<ObjectNode> =
        origins
            .filterIsInstance<ObjectNode>()
            .filter { held -> named(held)?.let { it != origin && origin(it) == it && sameApp(it, origin) } == true }

    private fun text(
        node: JsonNode,
        field: String,
    ) = node.get(field)?.takeIf { it.isString }?.asString()

    private fun named(entry: JsonNode) = text(entry, "origin")

    private fun sameApp(
        a: String,
        b: String,
    ) = a.substringBefore("://") == b.substringBefore("://") && port(a) == port(b)

    private fun host(origin: String) =
        origin.substringAfter("://").let {
            // Keeps the brackets of an IPv6 name. `[::1]:5200` gives `[::1]`, `localhost:5200`
            // gives `localhost`.
            if (it.startsWith("[")) it.substringBefore("]") + "]" else it.substringBefore(":")
        }

    private fun port(origin: String) = origin.substringAfter("://").substringAfter("]").substringAfter(":", "")

    /**
     * A leading dot is dropped, so `.localhost` and `localhost` are the same host.
     */
    private fun domain(cookie: ObjectNode) = (text(cookie, "domain") ?: "").removePrefix(".").lowercase(Locale.ROOT)

    /**
     * Cookies are identified by name and path, with the path defaulting to `/`.
     */
    private fun key(cookie: ObjectNode) = "${text(cookie, "name")}\n${text(cookie, "path") ?: "/"}"
}
