/*
 * route checks the outlet and device headers and the device key. Push stores rows under one rising
 * sequence. Pull returns, in sequence order, rows above the caller's cursor that other devices
 * pushed.
 */
package com.pos.stubs

// STAND-IN for the back-office sync server ("owner dashboard") that com.pos.core.sync.SyncClient talks to (the
// real one can't be had here). It keeps the rows each till pushes, per outlet, and hands them to the outlet's
// other tills. A row is a JSON object with "kind", "origin" and "originId"; a row pushed again under the same
// three replaces the old one and is handed out again. A device's key is learnt on its first call and checked
// after that. Everything lives in memory and is gone when it stops.

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

class SyncStandIn(port: Int = 8788) : AutoCloseable {

    private class Stored(val seq: Long, val pushedBy: String, val row: JSONObject)

    /** outlet → (row key → latest version). */
    private val outlets = mutableMapOf<String, MutableMap<String, Stored>>()
    private val keys = mutableMapOf<Pair<String, String>, String>()
    private var seq = 0L
    private val server = startServer(port, ::route)
    val url: String get() = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange, p: List<String>) {
        val h = ex.requestHeaders
        val outlet = h.getFirst("X-Outlet-Id").orEmpty()
        val device = h.getFirst("X-Device-Id").orEmpty()
        if (outlet.isBlank() || device.isBlank()) throw Refused(400, "INVALID_INPUT", "Outlet and device ids are required")
        if (keys.getOrPut(outlet to device) { h.getFirst("X-Device-Key").orEmpty() } != h.getFirst("X-Device-Key").orEmpty()) {
            // Read the body before refusing: a body left unread breaks the connection, and the till sees no answer.
            ex.bytes()
            throw Refused(401, "INVALID_DEVICE", "Wrong device key")
        }
        val rows = outlets.getOrPut(outlet) { mutableMapOf() }
        when ("${ex.requestMethod} ${p.joinToString("/")}") {
            "POST sync/push" -> {
                val pushed = ex.json().getJSONArray("rows")
                for (r in pushed) {
                    val row = r as JSONObject
                    val key = listOf("kind", "origin", "originId").joinToString("/") { row.get(it).toString() }
                    rows[key] = Stored(++seq, device, row)
                }
                ex.send(JSONObject().put("accepted", pushed.length()))
            }
            "GET sync/pull" -> {
                val after = ex.requestURI.query.orEmpty().substringAfter("after=", "0").substringBefore('&').toLongOrNull() ?: 0L
                val news = rows.values.filter { it.seq > after && it.pushedBy != device }.sortedBy { it.seq }
                ex.send(JSONObject().put("rows", JSONArray(news.map { it.row })).put("cursor", maxOf(after, seq)))
            }
            else -> throw Refused(404, "NOT_FOUND", "No such call")
        }
    }
}
