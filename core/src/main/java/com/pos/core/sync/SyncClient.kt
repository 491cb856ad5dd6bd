/*
 * Keeps an outlet's counters in step through an HTTP sync server. SyncConfig holds the server and
 * this counter's identity in settings, and resets sync state when they change. SyncClient.drain
 * runs by hand or on a timer: it first pushes this counter's unsent bills and new stock entries as
 * JSON rows, then pulls rows after the saved cursor and stores them in one transaction. Pulled
 * rows are mapped through sync_origin from their origin and id to a local id. rows and insert read
 * column lists from the live schema, so the JSON mirrors the tables.
 */
package com.pos.core.sync

import app.cash.sqldelight.db.SqlDriver
import com.pos.core.data.PosRepository
import com.pos.core.db.PosDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Where this counter syncs to; kept in the settings `sync.*`. */
data class SyncConfig(val serverUrl: String, val deviceId: String, val outletId: String, val deviceKey: String) {

    /** Saves the config. A first or another server, outlet or device pulls from the start and sends this counter's bills and stock again. */
    fun save(repo: PosRepository) = repo.db.transaction {
        // Compares with the saved config apart from the key, so changing only the key keeps the
        // cursor and sync marks; having no saved config counts as a change.
        if (fromSettings(repo)?.copy(deviceKey = deviceKey) != this@SyncConfig) {
            repo.putSetting(KEY_CURSOR, "0")
            repo.putSetting(KEY_STOCK_SENT, "0")
            // Only this counter's own settled bills are queued again; pulled ones keep their
            // marks.
            repo.db.execute("UPDATE bill SET synced_at = NULL WHERE status <> 'OPEN' AND id NOT IN (SELECT local_id FROM sync_origin WHERE kind = 'bill')")
        }
        // Written in the same transaction as the reset above.
        listOf(serverUrl, deviceId, outletId, deviceKey).forEachIndexed { i, v -> repo.putSetting(KEYS[i], v.trim()) }
    }

    companion object {
        private val KEYS = listOf("sync.server_url", "sync.device_id", "sync.outlet_id", "sync.device_key")
        internal const val KEY_CURSOR = "sync.cursor"
        internal const val KEY_STOCK_SENT = "sync.stock_sent"

        /** The saved config; null while no server is set. */
        fun fromSettings(repo: PosRepository): SyncConfig? {
            val v = KEYS.map { repo.setting(it).orEmpty() }
            // Values follow the order of KEYS.
            return if (v[0].isBlank()) null else SyncConfig(v[0], v[1], v[2], v[3])
        }
    }
}

/** One sync round: rows sent and rows pulled, or why it failed. */
data class SyncResult(val ok: Boolean, val sent: Int = 0, val pulled: Int = 0, val error: String? = null, val httpStatus: Int? = null)

/**
 * Sends this counter's settled bills (with their lines and payments) and its stock entries to the outlet's sync
 * server, and stores what the outlet's other counters sent.
 *
 * Bills to send are those with status <> 'OPEN' and synced_at NULL. While a push is out they carry a negative
 * synced_at (minus the round's time), so a change made meanwhile (which sets synced_at NULL) is sent again; after
 * the push they get the time, and on failure NULL again. Stock entries are sent once each, above the id kept in
 * the setting `sync.stock_sent`.
 *
 * Pulled rows are stored as ordinary rows with their own local ids, so reports and lists include them; the table
 * sync_origin notes which counter (origin) made them and under what id. Bills keep their bill_no, get synced_at
 * set (so they are not sent back) and are matched to local customers by phone (a missing customer is added);
 * their lines lose kot_id (the KOT is the other counter's). A bill pulled again replaces the stored copy, unless
 * it has local changes not sent yet. A bill this counter made and another counter changed (a due collected there)
 * comes back and replaces the local one.
 */
class SyncClient(
    @Suppress("UNUSED_PARAMETER") driver: SqlDriver, private val db: PosDatabase, private val config: SyncConfig,
) {

    private val repo = PosRepository(db)
    /**
     * Connection timeout only; each request's overall timeout is set in call.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * Carries the HTTP status so drain can report it.
     */
    private class Failure(val status: Int?, message: String?) : Exception(message)

    /** Pushes, then pulls. Never throws. */
    fun drain(): SyncResult = synchronized(LOCK) {
        try {
            // A failed push skips the pull; a result with counts exists only when both succeed.
            val sent = push()
            SyncResult(true, sent, pull())
        } catch (e: Failure) {
            SyncResult(false, error = e.message, httpStatus = e.status)
        } catch (e: IOException) {
            // Network errors are reported as one plain message, without the exception's text.
            SyncResult(false, error = "Sync server not reachable")
        } catch (e: Exception) {
            SyncResult(false, error = e.message ?: e.toString())
        }
    }

    /** Drains now and then every [INTERVAL_SECONDS] on a daemon thread, handing every result to [onResult]. */
    fun startBackgroundSync(onResult: (SyncResult) -> Unit): AutoCloseable {
        val exec = Executors.newSingleThreadScheduledExecutor { Thread(it, "pos-sync").apply { isDaemon = true } }
        // runCatching stops an exception from ending the schedule, which a thrown task would do.
        // The next round starts INTERVAL_SECONDS after the previous one finishes.
        exec.scheduleWithFixedDelay({ runCatching { onResult(drain()) } }, 0, INTERVAL_SECONDS, TimeUnit.SECONDS)
        // shutdownNow interrupts a round in progress.
        return AutoCloseable { exec.shutdownNow() }
    }

    private fun push(): Int {
        // Minus the current time is this round's claim mark; after a successful push the claimed
        // bills get the positive value.
        val claim = -System.currentTimeMillis()
        val stockFrom = repo.setting(SyncConfig.KEY_STOCK_SENT)?.toLongOrNull() ?: 0L
        val (bills, stock) = db.transactionWithResult {
            // Also takes over negative marks left by a round that never finished, so those bills
            // are not stuck.
            db.execute("UPDATE bill SET synced_at = ? WHERE status <> 'OPEN' AND (synced_at IS NULL OR synced_at < 0)", claim)
            // Read in the same transaction, so exactly the claimed rows are sent.
            rows("bill", "synced_at = ?", claim) to rows(
                "stock_entry", "id > ? AND id NOT IN (SELECT local_id FROM sync_origin WHERE kind = 'stock') ORDER BY id", stockFrom,
            )
        }
        var sent = false
        try {
            // Returning here still runs finally, whose update then matches nothing.
            if (bills.isEmpty() && stock.isEmpty()) return 0
            val out = bills.map { b ->
                val id = b.getLong("id")
                val customer = if (b.isNull("customer_id")) null else db.query(
                    "SELECT phone, name FROM customer WHERE id = ?", arrayOf(b.getLong("customer_id")),
                ) { JSONObject().put("phone", it.getString(0)).put("name", it.getString(1)) }.firstOrNull()
                // The customer is sent as phone and name, so the receiving counter can match its
                // own customer by phone.
                row("bill", id).put("bill", b).put("customer", customer ?: JSONObject.NULL)
                    .put("items", JSONArray(rows("bill_item", "bill_id = ?", id)))
                    .put("payments", JSONArray(rows("payment", "bill_id = ?", id)))
            } + stock.map { s ->
                val bill = if (s.isNull("bill_id")) null else row("bill", s.getLong("bill_id"))
                // A stock entry carries its bill's identity, not the local id, so the receiver can
                // find its own copy.
                row("stock", s.getLong("id")).put("entry", s).put("bill", bill ?: JSONObject.NULL)
            }
            call("POST", "/sync/push", JSONObject().put("rows", JSONArray(out)))
            // Set only after the server accepted the push; any exception leaves it false.
            sent = true
            return out.size
        } finally {
            db.transaction {
                // Only bills still holding this round's mark change: sent ones get the positive
                // time, and unsent ones go back to NULL for the next round. A bill edited
                // meanwhile already has NULL and stays queued.
                db.execute("UPDATE bill SET synced_at = ? WHERE synced_at = ?", if (sent) -claim else null, claim)
                // Stock was read ordered by id, so the last entry has the highest id sent.
                if (sent && stock.isNotEmpty()) repo.putSetting(SyncConfig.KEY_STOCK_SENT, stock.last().getLong("id").toString())
            }
        }
    }

    private fun pull(): Int {
        // A missing cursor means 0, which asks for everything.
        val answer = call("GET", "/sync/pull?after=${repo.setting(SyncConfig.KEY_CURSOR)?.toLongOrNull() ?: 0L}")
        val pulled = answer.getJSONArray("rows").map { it as JSONObject }
        db.transaction {
            // Bills first, so stock entries can find the bill they belong to.
            for (r in pulled.sortedBy { it.getString("kind") != "bill" }) {
                if (r.getString("kind") == "bill") storeBill(r) else storeStock(r)
            }
            // Saved in the same transaction as the rows, so a failed store leaves the cursor where
            // it was and the rows come again.
            repo.putSetting(SyncConfig.KEY_CURSOR, answer.getLong("cursor").toString())
        }
        return pulled.size
    }

    private fun storeBill(r: JSONObject) {
        val origin = r.getString("origin")
        val own = origin == config.deviceId
        // A bill this counter made has no sync_origin row and its origin id equals its local id,
        // hence the fallback.
        val known = localId("bill", r) ?: r.getLong("originId").takeIf { own }
        // A local copy with unsent or in-flight changes wins: the pulled version is dropped, and
        // the local one is pushed later.
        if (known != null && (db.long("SELECT COUNT(*) FROM bill WHERE id = ? AND (synced_at IS NULL OR synced_at < 0)", known) ?: 0L) > 0L) return
        // The customer is matched by phone; the pulled name is used only when a new customer is
        // added.
        val customer = r.optJSONObject("customer")?.let { c ->
            db.long("SELECT id FROM customer WHERE phone = ?", c.getString("phone")) ?: db.insert(
                "INSERT INTO customer(phone, name, created_at) VALUES (?, ?, ?)", c.getString("phone"), c.optString("name"), System.currentTimeMillis(),
            )
        }
        if (known != null) {
            // Old lines and payments are deleted first, then the bill, before the pulled copy is
            // inserted under the same id.
            for (t in listOf("bill_item", "payment")) db.execute("DELETE FROM $t WHERE bill_id = ?", known)
            db.execute("DELETE FROM bill WHERE id = ?", known)
        }
        // A known bill keeps its local id, so rows pointing at it still do; a new bill gets a
        // fresh id. synced_at is set to now so the bill is not pushed back.
        val id = insert("bill", r.getJSONObject("bill"), mapOf("id" to known, "customer_id" to customer, "synced_at" to System.currentTimeMillis()))
        // The origin is noted only once. A bill this counter made never gets a row, since its
        // identity is already this device and its own id.
        if (known == null) noteOrigin("bill", id, r)
        for (item in r.getJSONArray("items")) {
            // Bills this counter made keep kot_id, because the KOT exists here.
            insert("bill_item", item as JSONObject, if (own) mapOf("bill_id" to id) else mapOf("bill_id" to id, "kot_id" to null))
        }
        for (p in r.getJSONArray("payments")) {
            // A payment's customer is mapped to the local customer, and only when the payment had
            // one.
            insert("payment", p as JSONObject, mapOf("bill_id" to id, "customer_id" to if (p.isNull("customer_id")) null else customer))
        }
    }

    private fun storeStock(r: JSONObject) {
        // Stock entries are stored once; a repeat is ignored.
        if (localId("stock", r) != null) return
        // The bill is found the same way as in storeBill; the entry is stored without a bill when
        // that bill is unknown here.
        val billId = r.optJSONObject("bill")?.let { b -> localId("bill", b) ?: b.getLong("originId").takeIf { b.getString("origin") == config.deviceId } }
        noteOrigin("stock", insert("stock_entry", r.getJSONObject("entry"), mapOf("bill_id" to billId)), r)
    }

    /** The pushed identity of a local row: the counter that made it and its id there. */
    private fun row(kind: String, localId: Long): JSONObject {
        // A row without a sync_origin entry was made here, so its identity is this device and its
        // local id.
        val (origin, originId) = db.query(
            "SELECT origin, origin_id FROM sync_origin WHERE kind = ? AND local_id = ?", arrayOf<Any?>(kind, localId),
        ) { it.getString(0)!! to it.getLong(1)!! }.firstOrNull() ?: (config.deviceId to localId)
        return JSONObject().put("kind", kind).put("origin", origin).put("originId", originId)
    }

    /** The local id of a row pulled before, from its identity [r]. */
    private fun localId(kind: String, r: JSONObject): Long? = db.long(
        "SELECT local_id FROM sync_origin WHERE kind = ? AND origin = ? AND origin_id = ?", kind, r.getString("origin"), r.getLong("originId"),
    )

    private fun noteOrigin(kind: String, localId: Long, r: JSONObject) = db.execute(
        "INSERT INTO sync_origin(kind, local_id, origin, origin_id) VALUES (?, ?, ?, ?)", kind, localId, r.getString("origin"), r.getLong("originId"),
    )

    /** Rows of [table] matching [where], as JSON objects keyed by column name. */
    private fun rows(table: String, where: String, vararg args: Any?): List<JSONObject> {
        val columns = columns(table)
        return db.query("SELECT * FROM $table WHERE $where", args) { c ->
            JSONObject().apply {
                // INTEGER columns are read as Long and all others as text; SQL NULL becomes JSON
                // null.
                columns.forEachIndexed { i, (name, type) ->
                    put(name, (if (type == "INTEGER") c.getLong(i) else c.getString(i)) ?: JSONObject.NULL)
                }
            }
        }
    }

    /** Inserts [row] into [table] with [overrides] (an "id" of null = a new id); returns the row's id. */
    private fun insert(table: String, row: JSONObject, overrides: Map<String, Any?>): Long {
        // Writes only columns that are in the local table and either in the row or overridden. A
        // column the sender lacks takes its default, extra fields are ignored, and the sender's id
        // is never copied.
        val names = columns(table).map { it.first }.filter { it in overrides || (it != "id" && row.has(it)) }
        // JSON null becomes SQL NULL.
        val values = names.map { if (it in overrides) overrides[it] else row.get(it).takeUnless { v -> v == JSONObject.NULL } }
        return db.insert("INSERT INTO $table(${names.joinToString()}) VALUES (${names.joinToString { "?" }})", *values.toTypedArray())
    }

    /**
     * Cached for the client's lifetime and used only under drain's lock.
     */
    private val columnsOf = HashMap<String, List<Pair<String, String>>>()

    /** (name, type) of [table]'s columns in order. */
    private fun columns(table: String): List<Pair<String, String>> = columnsOf.getOrPut(table) {
        db.query("PRAGMA table_info($table)", emptyArray()) { it.getString(1)!! to it.getString(2)!!.uppercase() }
    }

    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        // Trailing slashes on the server URL are dropped so paths join with one slash; each
        // request may take up to 120 seconds.
        val request = HttpRequest.newBuilder(URI(config.serverUrl.trimEnd('/') + path)).timeout(Duration.ofSeconds(120))
            .header("X-Outlet-Id", config.outletId).header("X-Device-Id", config.deviceId).header("X-Device-Key", config.deviceKey)
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it.toString()) } ?: HttpRequest.BodyPublishers.noBody())
        val res = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        // Any status outside 2xx fails the round, with the server's "message" when the body has
        // one.
        if (res.statusCode() !in 200..299) {
            throw Failure(res.statusCode(), runCatching { JSONObject(res.body()).getString("message") }.getOrNull())
        }
        // A 2xx body that is not a JSON object throws, which drain reports as a failure.
        return JSONObject(res.body())
    }

    companion object {
        const val INTERVAL_SECONDS = 30L
        private val LOCK = Any()
    }
}
