/*
 * Runs either the HTTP service or a client of it, chosen by whether the first argument is `serve`.
 * The service takes one POST per call, holding a `Call` as JSON. It answers with newline-delimited
 * JSON: zero or more `{"out": …}` lines, then a single line carrying the exit code and, on
 * refusal, a status and an error. The client finds the port in the data folder's `port` file,
 * prints each `out` text and returns the final exit code.
 */
package com.altatix.findbugs

import com.altatix.client.Json
import com.altatix.notification.FailureReason
import com.altatix.notification.LogNotifier
import com.altatix.runner.RunnerException
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible

/**
 * `find-bugs serve [--data DIR] [--port N] [--agent CMD]` runs the service on 127.0.0.1; every
 * other `find-bugs <command> …` is a client of it: it sends its arguments, its folder and its
 * standard input, prints what comes back and exits non-zero when the service refused.
 */
fun main(args: Array<String>) {
    if (args.firstOrNull() == "serve") serve(args.drop(1)) else exitProcess(client(args.toList()))
}

/** One call of a command: its arguments, the folder it was made in and what was on standard input. */
data class Call(val args: List<String> = emptyList(), val cwd: String = ".", val input: String = "")

/**
 * This takes the word after the first occurrence of the option, and is null when the option is
 * absent or is the last word.
 */
private fun option(args: List<String>, name: String): String? = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }

/**
 * The command's `--data` comes first, then `FIND_BUGS_DATA`, then `.find-bugs` in the user's home
 * folder.
 */
private fun dataFolder(args: List<String>): Path =
    Path.of(option(args, "--data") ?: System.getenv("FIND_BUGS_DATA") ?: "${System.getProperty("user.home")}/.find-bugs").toAbsolutePath().normalize()

private fun serve(args: List<String>) {
    val data = Files.createDirectories(dataFolder(args))
    val distribution = Path.of(FindBugs::class.java.protectionDomain.codeSource.location.toURI()).parent
    // The agent command is split on whitespace only, so quoted arguments are not kept together.
    val agent = (option(args, "--agent") ?: System.getenv("FIND_BUGS_AGENT"))?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
    val bugs = FindBugs(data, distribution, System.getProperty("findbugs.tool") ?: "find-bugs", agent, LogNotifier)
    runBlocking { bugs.reopen() }
    // The service listens on loopback only. Port 0 lets the system choose a free port, which is
    // then written to the port file.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), option(args, "--port")?.toInt() ?: 0), 0)
    // A cached pool lets long calls such as `events` or `origins --watch` stream without holding
    // up other calls.
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { exchange ->
        try {
            val call = Json.mapper.readValue(exchange.requestBody.readAllBytes(), Call::class.java)
            // A length of 0 sends the response chunked, and status 200 goes out before the command
            // runs. Refusals therefore arrive in the final line, not as an HTTP status.
            exchange.sendResponseHeaders(200, 0)
            val out = exchange.responseBody
            // Newlines are removed, so each value takes exactly one line of the stream.
            val line = { value: Any -> out.write((Json.write(value).replace("\n", "") + "\n").toByteArray()); out.flush() }
            val end = try {
                runBlocking { bugs.call(call.args, Path.of(call.cwd), call.input) { text -> runInterruptible(Dispatchers.IO) { line(mapOf("out" to text)) } } }
                mapOf("exit" to 0)
            } catch (refused: FindBugsException) {
                mapOf("exit" to 1, "status" to refused.status, "error" to refused.message)
            } catch (refused: RunnerException) {
                mapOf("exit" to 1, "status" to refused.status, "error" to refused.message)
            } catch (refused: IllegalArgumentException) {
                mapOf("exit" to 1, "status" to 400, "error" to (refused.message ?: "Bad request."))
            } catch (failed: Exception) {
                mapOf("exit" to 1, "status" to 500, "error" to FailureReason.of(failed, "The command failed."))
            }
            line(end)
        } catch (_: IOException) {
            // The caller went away.
        } finally {
            exchange.close()
        }
    }
    // What the service started (apps, the agent, sign-in windows) stops with it.
    Runtime.getRuntime().addShutdownHook(Thread { ProcessHandle.current().descendants().forEach { it.destroy() } })
    server.start()
    Files.writeString(data.resolve("port"), server.address.port.toString())
    System.err.println("Find Bugs serves ${data} on 127.0.0.1:${server.address.port}")
}

private fun client(args: List<String>): Int {
    val data = dataFolder(args)
    // `--data DIR` is removed only when it comes first; elsewhere it is passed on to the service
    // as part of the command.
    val call = if (args.firstOrNull() == "--data") args.drop(2) else args
    val port = try {
        Files.readString(data.resolve("port")).trim()
    } catch (_: IOException) {
        System.err.println("The service is not running: start it with `find-bugs serve`.")
        return 1
    }
    // Standard input is read only when some word is `-`, so a command without one never waits on
    // it.
    val input = if ("-" in call) String(System.`in`.readAllBytes()) else ""
    try {
        val connection = URI("http://127.0.0.1:$port/").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // A zero timeout means wait indefinitely, which streamed commands need.
        connection.readTimeout = 0
        connection.outputStream.use { it.write(Json.write(Call(call, System.getProperty("user.dir"), input)).toByteArray()) }
        connection.inputStream.bufferedReader().useLines { lines ->
            for (text in lines) {
                val answer = Json.mapper.readTree(text)
                answer.get("out")?.let { println(it.asString()) }
                answer.get("exit")?.let { exit ->
                    answer.get("error")?.let { System.err.println(it.asString()) }
                    // The exit line ends the call, and its code becomes the client's exit status.
                    return exit.asInt()
                }
            }
        }
    } catch (_: IOException) {
        System.err.println("The service at 127.0.0.1:$port does not answer: start it with `find-bugs serve`.")
        return 1
    }
    // The stream closed before any exit line arrived.
    System.err.println("The service ended the call without an answer.")
    return 1
}
