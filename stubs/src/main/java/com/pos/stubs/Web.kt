/*
 * startServer hands each request's path, split into non-empty segments, to a route. It turns a
 * thrown Refused into that status and a JSON error, and any other exception into a 500 with code
 * SERVER.
 */
package com.pos.stubs

// Plumbing shared by the stand-in servers (see CloudStandIn and SyncStandIn): JSON in and out of
// com.sun.net.httpserver exchanges, and errors as {"error": CODE, "message": text}.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.SecureRandom

/** Thrown by a route to answer with [status] and {"error": [error], "message": [message]}. */
class Refused(val status: Int, val error: String, message: String) : Exception(message)

private val random = SecureRandom()

/** A random string of [length] characters from [alphabet]. */
fun randomId(length: Int, alphabet: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"): String =
    String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

fun HttpExchange.bytes(): ByteArray = requestBody.use { it.readBytes() }

fun HttpExchange.json(): JSONObject =
    runCatching { JSONObject(String(bytes(), Charsets.UTF_8)) }.getOrElse { throw Refused(400, "INVALID_INPUT", "Bad JSON") }

fun HttpExchange.send(status: Int, body: ByteArray, type: String = "application/json") {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
    close()
}

fun HttpExchange.send(body: JSONObject, status: Int = 200) = send(status, body.toString().toByteArray())

/**
 * An HTTP server on localhost:[port] (0 = a free port) whose one handler runs [route] for every request,
 * one at a time, so the routes need no locking. [route] answers through [send] or throws [Refused].
 */
fun startServer(port: Int, route: (HttpExchange, List<String>) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex ->
            try {
                route(ex, ex.requestURI.path.split('/').filter { it.isNotEmpty() })
            } catch (e: Refused) {
                ex.send(JSONObject().put("error", e.error).put("message", e.message), e.status)
            } catch (e: Exception) {
                ex.send(JSONObject().put("error", "SERVER").put("message", e.toString()), 500)
            }
        }
        start()
    }
