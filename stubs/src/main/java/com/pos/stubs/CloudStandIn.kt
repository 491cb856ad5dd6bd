/*
 * Every request goes through route. Register and login set up accounts; other /api calls go to
 * deviceCall, which finds the account by the key link handed out. QR calls go on to qrCall, and
 * guest pages go to guest and priced. A guest order stays NEW and is handed once to each till
 * polling orders. The first status call decides it, and it is then reported closed to the other
 * tills that saw it.
 */
package com.pos.stubs

// STAND-IN for the cloud account server that com.pos.core.cloud.CloudClient talks to (the real one can't be had
// here): accounts with hashed passwords, linked devices and their keys, account status, backups, analytics
// events, the QR menu with its table tokens, guest orders and the till's verdicts on them, and menu photos.
// Everything lives in memory and is gone when it stops. Besides the till's API it serves what a guest's phone
// would use (/o/...) and an admin call to disable an account or its QR ordering (/admin/...).

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class CloudStandIn(port: Int = 8787) : AutoCloseable {

    private class Account(val refId: String, val input: JSONObject, val salt: ByteArray, val passwordHash: ByteArray) {
        var status = "active"
        var qrAllowed = true
        val devices = mutableMapOf<String, JSONObject>()
        val backups = mutableListOf<Pair<Long, ByteArray>>()
        val events = mutableListOf<JSONObject>()
        var qrKey: String? = null
        val tokens = mutableMapOf<Long, String>()
        var menu: JSONObject? = null
        val orders = LinkedHashMap<String, GuestOrder>()
        val images = mutableMapOf<String, ByteArray>()

        fun toJson(deviceKey: String) = JSONObject(input, "outletName", "ownerName", "phone", "email", "city")
            .put("refId", refId).put("deviceKey", deviceKey).put("status", status).put("hasBackup", backups.isNotEmpty())
    }

    private class GuestOrder(val json: JSONObject) {
        var status = "NEW"
        var reason: String? = null
        var decidedBy: String? = null
        val seenBy = mutableSetOf<String>()
        val toldClosed = mutableSetOf<String>()
    }

    private val accounts = mutableListOf<Account>()
    private val server = startServer(port, ::route)
    val url: String get() = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange, p: List<String>) {
        val m = ex.requestMethod
        when {
            m == "POST" && p == listOf("api", "register") -> register(ex)
            m == "POST" && p == listOf("api", "login") -> login(ex)
            p.getOrNull(0) == "api" -> deviceCall(ex, m, p.drop(1))
            m == "GET" && p.size == 3 && p[0] == "img" -> {
                val bytes = accounts.firstOrNull { it.refId == p[1] }?.images?.get(p[2]) ?: throw Refused(404, "NOT_FOUND", "No such photo")
                ex.send(200, bytes, "application/octet-stream")
            }
            p.getOrNull(0) == "o" && p.size >= 2 -> guest(ex, m, p.drop(1))
            m == "POST" && p.size == 3 && p[0] == "admin" && p[1] == "accounts" -> {
                val a = accounts.firstOrNull { it.refId == p[2] } ?: throw Refused(404, "NOT_FOUND", "No such account")
                val body = ex.json()
                a.status = body.optString("status", a.status)
                a.qrAllowed = body.optBoolean("qrAllowed", a.qrAllowed)
                ex.send(JSONObject().put("status", a.status).put("qrAllowed", a.qrAllowed))
            }
            else -> throw Refused(404, "NOT_FOUND", "No such page")
        }
    }

    private fun register(ex: HttpExchange) {
        val b = ex.json()
        for (field in listOf("outletName", "ownerName", "city")) {
            if (b.optString(field).isBlank()) throw Refused(400, "INVALID_INPUT", "$field is required")
        }
        val phone = b.optString("phone").trim()
        val email = b.optString("email").trim()
        if (!Regex("^[6-9][0-9]{9}$").matches(phone)) throw Refused(400, "INVALID_INPUT", "Enter a 10-digit mobile number")
        if (!email.contains('@')) throw Refused(400, "INVALID_INPUT", "Enter a valid email")
        if (b.optString("password").length < 6) throw Refused(400, "INVALID_INPUT", "Password must be at least 6 characters")
        if (accounts.any { it.input.getString("phone") == phone || it.input.getString("email").equals(email, true) }) {
            throw Refused(409, "ALREADY_REGISTERED", "This mobile or email already has an account")
        }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val input = JSONObject(b, "outletName", "ownerName", "city").put("phone", phone).put("email", email)
        var refId: String
        do refId = randomId(7) while (accounts.any { it.refId == refId })
        val a = Account(refId, input, salt, hash(b.getString("password"), salt))
        accounts += a
        ex.send(a.toJson(link(a, b)))
    }

    private fun login(ex: HttpExchange) {
        val b = ex.json()
        val id = b.optString("loginId").trim()
        val a = accounts.firstOrNull {
            it.refId.equals(id, true) || it.input.getString("email").equals(id, true) || it.input.getString("phone") == id
        }
        if (a == null || !MessageDigest.isEqual(a.passwordHash, hash(b.optString("password"), a.salt))) {
            throw Refused(401, "BAD_CREDENTIALS", "Wrong login or password")
        }
        if (a.status == "disabled") throw Refused(403, "DISABLED", "This account is disabled")
        ex.send(a.toJson(link(a, b)))
    }

    /** Links the device in the request to [a] under a new key. */
    private fun link(a: Account, body: JSONObject): String {
        val key = randomId(32, "0123456789abcdef")
        a.devices[key] = (body.optJSONObject("device") ?: JSONObject()).put("linkedAt", System.currentTimeMillis())
        return key
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    /** The calls a linked till makes with its key in the X-Device-Key header. */
    private fun deviceCall(ex: HttpExchange, m: String, p: List<String>) {
        val key = ex.requestHeaders.getFirst("X-Device-Key").orEmpty()
        val a = accounts.firstOrNull { key in it.devices } ?: throw Refused(401, "INVALID_DEVICE", "This device is not linked")
        val device = a.devices.getValue(key)
        val call = "$m ${p.firstOrNull()}"
        if (a.status == "disabled" && call !in setOf("POST heartbeat", "GET status", "POST logout")) {
            throw Refused(403, "DISABLED", "This account is disabled")
        }
        when (call) {
            "POST heartbeat" -> {
                val b = ex.json()
                device.put("lastSeen", System.currentTimeMillis()).put("appVersion", b.optString("appVersion"))
                    .put("billCount", b.optInt("billCount")).put("salesPaise", b.optLong("salesPaise"))
                b.optJSONArray("events")?.forEach { a.events += (it as JSONObject).put("device", key) }
                ex.send(JSONObject().put("status", a.status))
            }
            "GET status" -> ex.send(JSONObject().put("status", a.status))
            "POST logout" -> { a.devices.remove(key); ex.send(JSONObject()) }
            "PUT backup" -> {
                val at = System.currentTimeMillis()
                a.backups += at to ex.bytes()
                ex.send(JSONObject().put("at", at).put("schemaVersion", ex.requestHeaders.getFirst("X-Schema-Version")))
            }
            "GET backup" -> ex.send(200, a.backups.lastOrNull()?.second ?: throw Refused(404, "NO_BACKUP", "No backup yet"), "application/gzip")
            "POST qr" -> qrCall(ex, a, key, p.drop(1))
            "GET qr" -> qrCall(ex, a, key, p.drop(1))
            "PUT images" -> {
                val name = p.getOrNull(1)?.takeIf { it.isNotBlank() } ?: throw Refused(400, "INVALID_INPUT", "Photo name missing")
                a.images[name] = ex.bytes()
                ex.send(JSONObject().put("name", name))
            }
            else -> throw Refused(404, "NOT_FOUND", "No such call")
        }
    }

    private fun qrCall(ex: HttpExchange, a: Account, device: String, p: List<String>) {
        if (!a.qrAllowed) throw Refused(403, "QR_NOT_ALLOWED", "QR ordering is not active for this account")
        when (p.firstOrNull()) {
            "publish" -> {
                val menu = ex.json()
                a.menu = menu
                val key = a.qrKey ?: randomId(10).also { a.qrKey = it }
                val tables = menu.optJSONArray("tables") ?: JSONArray()
                // Tokens are minted once per table and kept, so printed QR codes stay valid.
                for (t in tables) a.tokens.getOrPut((t as JSONObject).getLong("id")) { randomId(8) }
                ex.send(JSONObject().put("siteUrl", url).put("qrKey", key).put("tokens", JSONObject(a.tokens.mapKeys { "${it.key}" })))
            }
            "orders" -> {
                val fresh = a.orders.values.filter { it.status == "NEW" && it.seenBy.add(device) }
                val closed = a.orders.filter { (_, o) ->
                    o.status != "NEW" && device in o.seenBy && o.decidedBy != device && o.toldClosed.add(device)
                }.keys
                ex.send(JSONObject().put("orders", JSONArray(fresh.map { it.json })).put("closed", JSONArray(closed)))
            }
            "status" -> {
                val b = ex.json()
                val o = a.orders[b.optString("remoteId")] ?: throw Refused(404, "NOT_FOUND", "No such order")
                if (o.status == "NEW") {
                    o.status = if (b.optBoolean("accepted")) "ACCEPTED" else "REJECTED"
                    o.reason = b.optString("reason").ifBlank { null }
                    o.decidedBy = device
                }
                ex.send(JSONObject().put("status", o.status))
            }
            else -> throw Refused(404, "NOT_FOUND", "No such call")
        }
    }

    /**
     * What a guest's phone does after scanning a QR: GET /o/{qrKey}[/{token}] reads the menu, POST
     * /o/{qrKey}[/{token}]/order orders, GET /o/{qrKey}/orders/{remoteId} shows the till's verdict.
     * No token is the open "outside / car" QR (table 0).
     */
    private fun guest(ex: HttpExchange, m: String, p: List<String>) {
        val a = accounts.firstOrNull { it.qrKey == p[0] } ?: throw Refused(404, "NOT_FOUND", "Unknown QR code")
        val menu = a.menu ?: throw Refused(404, "NOT_FOUND", "No menu yet")
        if (m == "GET" && p.size == 3 && p[1] == "orders") {
            val o = a.orders[p[2]] ?: throw Refused(404, "NOT_FOUND", "No such order")
            return ex.send(JSONObject().put("status", o.status).put("reason", o.reason ?: ""))
        }
        val ordering = p.lastOrNull() == "order" && m == "POST"
        val token = p.drop(1).filter { it != "order" }.firstOrNull()
        val tableId = if (token == null) 0L else a.tokens.entries.firstOrNull { it.value == token }?.key
            ?: throw Refused(404, "NOT_FOUND", "Unknown table")
        when {
            m == "GET" && !ordering -> ex.send(JSONObject(menu.toString()).put("tableId", tableId))
            ordering -> {
                if (!menu.optBoolean("enabled")) throw Refused(403, "ORDERING_OFF", "Please order with the staff")
                val order = priced(menu, ex.json())
                val remoteId = randomId(12)
                a.orders[remoteId] = GuestOrder(order.put("remoteId", remoteId)
                    .put("tableId", if (tableId == 0L) JSONObject.NULL else tableId).put("createdAt", System.currentTimeMillis()))
                ex.send(JSONObject().put("remoteId", remoteId).put("totalPaise", order.getLong("totalPaise")))
            }
            else -> throw Refused(404, "NOT_FOUND", "No such page")
        }
    }

    /** The guest's order checked against the published menu, with prices and names from it. */
    private fun priced(menu: JSONObject, b: JSONObject): JSONObject {
        val items = menu.optJSONArray("items")?.map { it as JSONObject }.orEmpty().associateBy { it.getLong("id") }
        val lines = b.optJSONArray("lines")?.map { it as JSONObject }.orEmpty()
        if (lines.isEmpty()) throw Refused(400, "INVALID_INPUT", "Add something to order")
        val out = JSONArray()
        var total = 0L
        for (l in lines) {
            val item = items[l.optLong("menuItemId")] ?: throw Refused(400, "INVALID_INPUT", "An item is no longer on the menu")
            val qty = l.optLong("qty")
            if (qty < 1) throw Refused(400, "INVALID_INPUT", "Quantity must be at least 1")
            val variant = if (l.isNull("variantId")) null else item.optJSONArray("variants")?.map { it as JSONObject }
                ?.firstOrNull { it.getLong("id") == l.getLong("variantId") } ?: throw Refused(400, "INVALID_INPUT", "Choose a valid size")
            val chosen = l.optJSONArray("addonIds")?.map { (it as Number).toLong() }.orEmpty().toSet()
            var addonPaise = 0L
            val groups = item.optJSONArray("addonGroups")?.map { it as JSONObject }.orEmpty()
            for (g in groups) {
                val picked = g.getJSONArray("addons").map { it as JSONObject }.filter { it.getLong("id") in chosen }
                val max = g.optInt("max")
                if (picked.size < g.optInt("min") || (max > 0 && picked.size > max)) {
                    throw Refused(400, "INVALID_INPUT", "Check the choices for ${g.optString("name")}")
                }
                addonPaise += picked.sumOf { it.getLong("pricePaise") }
            }
            val known = groups.flatMap { g -> g.getJSONArray("addons").map { (it as JSONObject).getLong("id") } }
            if (!known.containsAll(chosen)) throw Refused(400, "INVALID_INPUT", "An add-on is no longer on the menu")
            val unit = (variant?.getLong("pricePaise") ?: item.getLong("pricePaise")) + addonPaise
            total += unit * qty
            val name = item.getString("name") + (variant?.let { " (${it.getString("name")})" } ?: "")
            out.put(JSONObject().put("menuItemId", item.getLong("id")).put("name", name).put("qty", qty).put("pricePaise", unit)
                .put("variantId", variant?.getLong("id") ?: JSONObject.NULL).put("addonIds", JSONArray(chosen))
                .put("note", l.optString("note")))
        }
        return JSONObject(b, "customerName", "phone", "carNumber", "carColour", "spot", "note")
            .put("lines", out).put("totalPaise", total)
    }
}
