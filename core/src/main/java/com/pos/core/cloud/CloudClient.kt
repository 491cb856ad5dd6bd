/*
 * Talks to the cloud account server over HTTP and keeps the device's account link in the till's
 * settings. Every network method builds its request through exchange, checks the status in ok and
 * reads JSON through parse, so each failure reaches the caller as a CloudException. Most JSON
 * calls go through api. Backups are sent and received gzip-compressed. Analytics events wait in an
 * in-memory queue that track fills and heartbeat drains. The companion reads and writes the linked
 * account as settings, and swaps a downloaded backup in for the database file while the database
 * is closed.
 */
package com.pos.core.cloud

import app.cash.sqldelight.db.SqlDriver
import com.pos.core.data.PosRepository
import com.pos.core.db.PosDatabase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * The cloud account server: account, device link, backups, analytics, QR guest ordering and menu photos.
 * Calls block (run them off the UI thread) and throw only [CloudException]; [track] only queues.
 * The device key goes in the X-Device-Key header; errors come back as {"error": CloudError name, "message": text}.
 */
class CloudClient(val baseUrl: String = System.getenv("POS_CLOUD_URL")?.ifBlank { null }?.trimEnd('/') ?: "http://localhost:8787") {

    // Only connecting is limited here, to 10 seconds; exchange sets each request's overall
    // timeout, which is 30 seconds by default and 300 for backups.
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    // Events are shared by track, which may run on any thread, and heartbeat, which drains the
    // queue. A concurrent queue lets both use it without locking.
    private val events = ConcurrentLinkedQueue<JSONObject>()

    /** The public site guests order on, when the cloud has not named one. */
    fun siteUrl(): String = baseUrl

    // Every field except the password is trimmed. The server's answer becomes a CloudAccount
    // through account, which needs a deviceKey in the answer.
    fun register(input: RegisterInput, device: DeviceInfo): CloudAccount = api("register", null, JSONObject()
        .put("outletName", input.outletName.trim()).put("ownerName", input.ownerName.trim()).put("phone", input.phone.trim())
        .put("email", input.email.trim()).put("city", input.city.trim()).put("password", input.password)
        .put("device", device.json()), ::account)

    /** [loginId] is the email, mobile or Ref ID. */
    fun login(loginId: String, password: String, device: DeviceInfo): CloudAccount = api("login", null, JSONObject()
        .put("loginId", loginId.trim()).put("password", password).put("device", device.json()), ::account)

    /** Writes the newest backup to [dest]; false when the account has none. */
    fun downloadLatestBackup(deviceKey: String, dest: File): Boolean {
        // Backups can be large, so this call gets 300 seconds instead of the default 30.
        val gz = try {
            ok(exchange("$baseUrl/api/backup/latest", deviceKey, timeoutSeconds = 300))
        } catch (e: CloudException) {
            // Only NO_BACKUP turns into false; any other error, including no internet, still
            // propagates.
            if (e.error == CloudError.NO_BACKUP) return false else throw e
        }
        try {
            // The body is gunzipped straight into dest. A corrupt gzip stream or a failed write
            // ends up here as an IOException.
            GZIPInputStream(gz.inputStream()).use { input -> dest.outputStream().use { input.copyTo(it) } }
        } catch (e: IOException) {
            // The read failed partway, so dest may already hold part of the file.
            throw CloudException(CloudError.SERVER, "The backup could not be read: ${e.message}")
        }
        return true
    }

    /** Uploads a consistent copy of the live database; returns the backup's time. */
    fun uploadBackup(deviceKey: String, driver: SqlDriver, schemaVersion: Long): Long {
        // A private temp directory holds the backup copy. The finally block deletes it whether the
        // upload succeeds or throws.
        val dir = Files.createTempDirectory("pos-upload").toFile()
        try {
            val copy = try {
                // Any failure while copying the database is reported as SERVER, so callers only
                // ever see CloudException.
                PosRepository.backup(driver, dir, LocalDate.now())
            } catch (e: Exception) {
                throw CloudException(CloudError.SERVER, "The backup could not be made: ${e.message}")
            }
            // The gzip stream is closed by use before toByteArray runs. Closing writes the gzip
            // trailer; without it the server would receive a truncated stream. The whole
            // compressed file is held in memory.
            val gz = java.io.ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { copy.inputStream().copyTo(it) } }
            // The schema version goes in its own header so the server can store it with the
            // backup. The server's answer must carry an "at" time.
            val res = exchange("$baseUrl/api/backup", deviceKey, "PUT", gz.toByteArray(), "X-Schema-Version" to "$schemaVersion", 300)
            return parse(ok(res)) { it.getLong("at") }
        } finally {
            dir.deleteRecursively()
        }
    }

    /** Reports liveness and today's figures, and sends the events [track] queued; returns the account status. */
    fun heartbeat(deviceKey: String, appVersion: String, billCount: Int, salesPaise: Long): String {
        // The queue is drained into a local batch before the request. Events tracked while the
        // request runs stay queued for the next heartbeat.
        val batch = generateSequence { events.poll() }.toList()
        try {
            return api("heartbeat", deviceKey, JSONObject().put("appVersion", appVersion).put("billCount", billCount)
                .put("salesPaise", salesPaise).put("events", JSONArray(batch))) { it.getString("status") }
        } catch (e: CloudException) {
            // On any failure the batch goes back onto the queue, behind any events added in the
            // meantime, so nothing is lost for the next try.
            events.addAll(batch)
            throw e
        }
    }

    // This is a GET with only the device key. The answer must contain "status".
    fun status(deviceKey: String): String = api("status", deviceKey) { it.getString("status") }

    /** Unlinks this computer on the server. */
    fun logout(deviceKey: String) = api("logout", deviceKey, JSONObject()) { }

    /** Queues an analytics event for the next heartbeat. Never blocks or throws; past [MAX_EVENTS] events are dropped. */
    fun track(name: String, params: Map<String, String> = emptyMap()) {
        // Once 1000 events are waiting, new ones are dropped silently until a heartbeat drains the
        // queue.
        if (events.size < MAX_EVENTS) {
            events.add(JSONObject().put("name", name).put("at", System.currentTimeMillis()).put("params", JSONObject(params)))
        }
    }

    /** Publishes the catalogue from [qrMenuJson]; returns the guest-ordering links. */
    fun publishQr(deviceKey: String, menuJson: String): QrLinks = api("qr/publish", deviceKey, menuJson) { j ->
        val tokens = j.getJSONObject("tokens")
        // JSON object keys are strings, so each table id key is turned back into a Long. For
        // example, {"5":"abc"} becomes 5L to "abc".
        QrLinks(j.getString("siteUrl"), j.getString("qrKey"), tokens.keySet().associate { it.toLong() to tokens.getString(it) })
    }

    // Optional text fields use optString, so a missing field reads as "". The ids that may be
    // absent or null are read through longOrNull. The "closed" ids are kept as strings.
    fun fetchQrOrders(deviceKey: String): QrFetch = api("qr/orders", deviceKey) { j ->
        QrFetch(j.getJSONArray("orders").map { it as JSONObject }.map { o ->
            QrOrder(
                o.getString("remoteId"), o.longOrNull("tableId"), o.optString("customerName"), o.optString("phone"),
                o.optString("carNumber"), o.optString("carColour"), o.optString("spot"), o.optString("note"),
                o.getLong("totalPaise"), o.getLong("createdAt"),
                o.getJSONArray("lines").map { it as JSONObject }.map { l ->
                    QrOrderLine(
                        l.longOrNull("menuItemId"), l.getString("name"), l.getLong("qty"), l.getLong("pricePaise"),
                        l.longOrNull("variantId"), l.optJSONArray("addonIds")?.map { (it as Number).toLong() }.orEmpty(),
                        l.optString("note"),
                    )
                },
            )
        }, j.getJSONArray("closed").map { it.toString() })
    }

    /** Tells the guest the cashier's verdict; [reason] is shown to them on a rejection. */
    fun reportQrStatus(deviceKey: String, remoteId: String, accepted: Boolean, reason: String?) = api("qr/status", deviceKey,
        JSONObject().put("remoteId", remoteId).put("accepted", accepted).put("reason", reason ?: "")) { }

    /** Uploads a menu photo under its file name. */
    fun uploadImage(deviceKey: String, file: File) {
        // A photo that cannot be read is the caller's problem, so it is INVALID_INPUT rather than
        // a network error.
        val bytes = try { file.readBytes() } catch (e: IOException) { throw CloudException(CloudError.INVALID_INPUT, "Photo ${file.name} could not be read") }
        // The file name is the last path segment, so it is encoded. The answer body is ignored;
        // only a non-2xx status throws.
        ok(exchange("$baseUrl/api/images/${encode(file.name)}", deviceKey, "PUT", bytes))
    }

    // The link is only built here; nothing is sent. Both the ref ID and the file name are encoded
    // as path segments.
    fun imageUrl(refId: String, name: String): String = "$baseUrl/img/${encode(refId)}/${encode(name)}"

    /** The photo at [url]; null when there is none. */
    fun downloadImage(url: String): ByteArray? = exchange(url, null).let { if (it.statusCode() == 404) null else ok(it) }

    // URLEncoder uses form encoding, which turns spaces into "+". A path needs "%20" instead, so
    // "veg roll.jpg" becomes "veg%20roll.jpg".
    private fun encode(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    // This is the device block sent with register and login.
    private fun DeviceInfo.json() = JSONObject().put("name", name).put("platform", platform).put("appVersion", appVersion)

    // deviceKey is required and throws JSONException if absent, which parse turns into SERVER. The
    // other fields fall back to "", false, or "active" for the status.
    private fun account(j: JSONObject) = CloudAccount(
        deviceKey = j.getString("deviceKey"), refId = j.optString("refId"), outletName = j.optString("outletName"),
        status = j.optString("status", "active"), hasBackup = j.optBoolean("hasBackup"), email = j.optString("email"),
    )

    // isNull is true both for a missing key and for an explicit JSON null, so either one gives
    // null.
    private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

    /** A JSON call to /api/[path]: GET without [body], else POST of [body] (a JSONObject or JSON text). */
    private fun <T> api(path: String, deviceKey: String?, body: Any? = null, read: (JSONObject) -> T): T =
        parse(ok(exchange("$baseUrl/api/$path", deviceKey, if (body == null) "GET" else "POST", body?.toString()?.toByteArray())), read)

    // The read lambda runs inside the try, so a missing or mistyped field in an otherwise valid
    // answer is also reported as SERVER.
    private fun <T> parse(bytes: ByteArray, read: (JSONObject) -> T): T = try {
        read(JSONObject(String(bytes, Charsets.UTF_8)))
    } catch (e: JSONException) {
        throw CloudException(CloudError.SERVER, "Unexpected answer from the server")
    }

    private fun exchange(
        url: String, deviceKey: String?, method: String = "GET", body: ByteArray? = null,
        header: Pair<String, String>? = null, timeoutSeconds: Long = 30,
    ): HttpResponse<ByteArray> = try {
        // The timeout covers the whole exchange, including reading the body.
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(timeoutSeconds))
            .method(method, body?.let(BodyPublishers::ofByteArray) ?: BodyPublishers.noBody())
        // Anonymous calls, such as register, login and image downloads, pass no key, and then the
        // header is left out.
        deviceKey?.let { request.header("X-Device-Key", it) }
        header?.let { request.header(it.first, it.second) }
        // The answer is returned whatever its status; callers decide through ok or their own
        // check.
        http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
    } catch (e: IOException) {
        // Any I/O failure, such as DNS, a refused connection or a timeout, is treated as no
        // internet.
        throw CloudException(CloudError.NO_INTERNET, e.message)
    } catch (e: InterruptedException) {
        // The interrupt flag is set again so code further up the thread can still see the
        // interruption.
        Thread.currentThread().interrupt()
        throw CloudException(CloudError.NO_INTERNET, "Interrupted")
    } catch (e: Exception) {
        // Anything else, typically a malformed URL rejected by URI or by the request builder, is
        // reported as SERVER with the URL in the message.
        throw CloudException(CloudError.SERVER, "Bad server address: $url")
    }

    /** The body of a 2xx answer; otherwise the server's error as a [CloudException]. */
    private fun ok(res: HttpResponse<ByteArray>): ByteArray {
        // Only 2xx counts as success; 3xx answers are not followed by this client's default
        // settings.
        val code = res.statusCode()
        if (code in 200..299) return res.body()
        // Error bodies that are not JSON give null here instead of throwing, so the status code
        // alone decides.
        val body = runCatching { JSONObject(String(res.body(), Charsets.UTF_8)) }.getOrNull()
        // A known "error" name from the server wins. For example, {"error":"NO_BACKUP"} becomes
        // NO_BACKUP. Otherwise a 422 with an HTML body becomes INVALID_INPUT and a 503 becomes
        // SERVER.
        val error = CloudError.entries.firstOrNull { it.name == body?.optString("error") } ?: when (code) {
            400, 422 -> CloudError.INVALID_INPUT
            // A 401 with no named error means the server no longer accepts this device key.
            401 -> CloudError.INVALID_DEVICE
            else -> CloudError.SERVER
        }
        // A blank or missing message falls back to the status, as in "HTTP 500".
        throw CloudException(error, body?.optString("message")?.ifBlank { null } ?: "HTTP $code")
    }

    // The account is persisted as plain settings rows. Blank values mean "not linked".
    companion object {
        private const val MAX_EVENTS = 1000
        /**
         * This is the one setting whose presence decides whether an account is linked.
         */
        private const val KEY_DEVICE = "cloud.device_key"
        /**
         * The order matters: saveAccount writes its values by index into this list. It has seven
         * keys against six values, so cloud.last_backup_at is never written there, but
         * clearAccount does blank it.
         */
        private val ACCOUNT_KEYS = listOf(KEY_DEVICE, "cloud.ref_id", "cloud.outlet_name", "cloud.email", "cloud.status",
            "cloud.base_url", "cloud.last_backup_at")

        /** The account saved on this computer; null when none is linked. */
        fun accountFrom(repo: PosRepository): CloudAccount? {
            // A blank device key counts as no account. That is the state clearAccount leaves
            // behind.
            val key = repo.setting(KEY_DEVICE)?.ifBlank { null } ?: return null
            return CloudAccount(
                deviceKey = key, refId = repo.setting("cloud.ref_id").orEmpty(), outletName = repo.setting("cloud.outlet_name").orEmpty(),
                status = repo.setting("cloud.status")?.ifBlank { null } ?: "active", email = repo.setting("cloud.email").orEmpty(),
            )
        }

        /**
         * All the settings and cloud.mode are written in one transaction, so the account is never
         * half saved. hasBackup is not persisted.
         */
        fun saveAccount(repo: PosRepository, account: CloudAccount, baseUrl: String) = repo.db.transaction {
            listOf(account.deviceKey, account.refId, account.outletName, account.email, account.status, baseUrl)
                .forEachIndexed { i, v -> repo.putSetting(ACCOUNT_KEYS[i], v) }
            // Setting the mode is what stops needsWelcome from showing the Welcome again after
            // clearAccount.
            repo.putSetting("cloud.mode", "cloud")
        }

        /** Forgets the linked account; the till's data stays, and so does `cloud.mode` (no Welcome on the next start). */
        fun clearAccount(repo: PosRepository) = repo.db.transaction { ACCOUNT_KEYS.forEach { repo.putSetting(it, "") } }

        /** True when the first-run Welcome (register, log in or work offline) must be shown. */
        fun needsWelcome(repo: PosRepository): Boolean = accountFrom(repo) == null && repo.setting("cloud.mode").isNullOrBlank()

        /**
         * With the database closed, swaps [downloaded] in as [dbFile]. The old file and its -wal/-shm side files
         * are kept beside it as `<name>.before-restore`.
         */
        fun replaceDatabase(dbFile: File, downloaded: File) {
            // A file shorter than 64 bytes gives fewer bytes here, and the size check below
            // rejects it.
            val head = downloaded.inputStream().use { it.readNBytes(64) }
            // Every SQLite file begins with this 16-byte magic string, ending in a NUL.
            require(head.size == 64 && String(head, 0, 16, Charsets.ISO_8859_1) == "SQLite format 3\u0000") {
                "The backup is not a POS database"
            }
            // Offset 60 of the SQLite header holds the big-endian user_version, which ByteBuffer
            // reads in its default byte order. A backup whose version is above the app's schema
            // version is refused before any file is touched.
            require(ByteBuffer.wrap(head, 60, 4).int <= PosDatabase.Schema.version) {
                "The backup is from a newer version of the app. Update the app first."
            }
            // The -wal and -shm files are moved too. A leftover journal from the old database
            // beside the new file could be applied to it when it next opens.
            for (suffix in listOf("", "-wal", "-shm")) {
                val f = File(dbFile.path + suffix)
                // REPLACE_EXISTING overwrites the copy kept by an earlier restore, so only the
                // most recent previous database is kept.
                if (f.exists()) Files.move(f.toPath(), File("${dbFile.path}.before-restore$suffix").toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // The downloaded file is moved rather than copied, so it no longer exists at its old
            // path afterwards.
            Files.move(downloaded.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
