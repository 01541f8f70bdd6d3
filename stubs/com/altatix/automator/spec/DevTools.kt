// Replaces the maker's DevTools client: the Chrome DevTools Protocol over java.net.http.WebSocket.
package com.altatix.automator.spec

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** One DevTools connection: [call] waits for the answer; [events] carries what the browser tells unasked. */
internal class DevTools private constructor(
    private val socket: WebSocket,
    val events: ReceiveChannel<JsonNode>,
    private val replies: ConcurrentHashMap<Int, CompletableDeferred<JsonNode>>,
) : AutoCloseable {
    private val ids = AtomicInteger()
    private val sending = Mutex()

    /** The result of [method]; throws IllegalStateException when the browser refuses it or has gone. */
    suspend fun call(method: String, params: Map<String, Any?> = emptyMap()): JsonNode {
        val id = ids.incrementAndGet()
        val reply = CompletableDeferred<JsonNode>()
        replies[id] = reply
        try {
            if (socket.isInputClosed) throw IllegalStateException(GONE)
            sending.withLock {
                try {
                    socket.sendText(MAPPER.writeValueAsString(mapOf("id" to id, "method" to method, "params" to params)), true).await()
                } catch (e: IOException) {
                    throw IllegalStateException(GONE, e)
                }
            }
            val answer = reply.await()
            answer.get("error")?.let { throw IllegalStateException("$method: ${it.text("message")}") }
            return answer.path("result")
        } finally {
            replies.remove(id)
        }
    }

    override fun close() {
        socket.abort()
    }

    companion object {
        val MAPPER: JsonMapper = JsonMapper.shared()
        private const val GONE = "The browser closed the connection."
        private val http: HttpClient = HttpClient.newHttpClient()

        /** The JSON the browser's DevTools port [port] answers at [path], or null when nothing answers. Blocks. */
        fun get(port: Int, path: String): JsonNode? = try {
            val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).timeout(Duration.ofSeconds(5)).build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() == 200) MAPPER.readTree(response.body()) else null
        } catch (_: IOException) {
            null
        } catch (_: JacksonException) {
            null
        }

        /** Opens the DevTools socket at [url] (a `webSocketDebuggerUrl`). */
        suspend fun connect(url: String): DevTools {
            val events = Channel<JsonNode>(Channel.UNLIMITED)
            val replies = ConcurrentHashMap<Int, CompletableDeferred<JsonNode>>()
            val listener = object : WebSocket.Listener {
                private val part = StringBuilder()

                override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    part.append(data)
                    if (last) {
                        val message = MAPPER.readTree(part.toString())
                        part.setLength(0)
                        val id = message.get("id")
                        if (id != null) replies[id.asInt()]?.complete(message) else events.trySend(message)
                    }
                    ws.request(1)
                    return null
                }

                override fun onClose(ws: WebSocket, status: Int, reason: String): CompletionStage<*>? {
                    closed()
                    return null
                }

                override fun onError(ws: WebSocket, error: Throwable) = closed()

                private fun closed() {
                    events.close()
                    replies.values.forEach { it.completeExceptionally(IllegalStateException(GONE)) }
                }
            }
            val socket = try {
                http.newWebSocketBuilder().buildAsync(URI(url), listener).await()
            } catch (e: Exception) {
                throw IllegalStateException("No DevTools connection at $url: ${e.message}", e)
            }
            return DevTools(socket, events, replies)
        }
    }
}

/** The text of [field], or null when it is absent or not text. */
internal fun JsonNode.text(field: String): String? = get(field)?.takeIf { it.isString }?.asString()
