package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.pos.core.cloud.CloudAccount
import com.pos.core.cloud.CloudClient
import com.pos.core.cloud.CloudError
import com.pos.core.cloud.CloudException
import com.pos.core.cloud.QrLinks
import com.pos.core.cloud.qrMenuJson
import com.pos.core.data.ImageStore
import com.pos.core.data.OrderStatus
import com.pos.core.data.PosRepository
import com.pos.core.db.PosDatabase

import app.cash.sqldelight.db.SqlDriver

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * The signed-in cloud connection, and everything that happens over it.
 * [onAccountChanged] is how the rest of the app keeps up.
 */
class CloudSession(
    val client: CloudClient,
    private val repo: PosRepository,
    private val driver: SqlDriver,
    /** Runs a network call off the UI thread and hands the result back on it. */
    private val async: (work: () -> (() -> Unit)) -> Unit = { work ->
        Thread { val onUi = work(); runOnUi(onUi) }.start()
    },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val images: ImageStore? = null,
) {
    var account by mutableStateOf(CloudClient.accountFrom(repo))
        private set
    var disabled by mutableStateOf(account?.disabled ?: false)
        private set
    var lastBackupAt by mutableStateOf(repo.setting("cloud.last_backup_at")?.toLongOrNull())
        private set
    var busy by mutableStateOf(false)
        private set

    /** (text, isError) the settings screen shows in its cloud tab. */
    var onMessage: (String, Boolean) -> Unit = { _, _ -> }
    /** Tell the whole app the connection changed. */
    var onAccountChanged: () -> Unit = {}
    /** Called when the till should go back to its Welcome screen after signing out. */
    var onSignedOut: () -> Unit = {}

    private var scheduler: ScheduledExecutorService? = null

    /** Signed in to a cloud account on this computer. */
    val isAuthenticated: Boolean get() = account != null
    /** When the data last went up to the cloud, for the settings card. */
    val lastSyncText: String get() = formatTime(lastBackupAt)
    /** Why the last "Sync now" failed; null after a good one. */
    var lastError by mutableStateOf<String?>(null)
        private set
    /** Raised by the settings card's Login button; the login popup follows it. */
    var showLogin by mutableStateOf(false)
    /** Where the QR cards are saved: a folder on the desktop. */
    val openQrCardsDir: File get() = File(desktopDir(), Strings.QR_FOLDER)

    /** "Sync now": the heartbeat and a backup, then the photo sync; a failure shows as [lastError]. */
    fun manualSync() {
        val a = account ?: return
        if (busy) return
        busy = true
        lastError = null
        heartbeat()
        async {
            val onUi: () -> Unit = try {
                val at = client.uploadBackup(a.deviceKey, driver, PosDatabase.Schema.version)
                ({ busy = false; saveBackupTime(at); syncImages() })
            } catch (e: CloudException) {
                ({
                    busy = false
                    if (e.error == CloudError.DISABLED) applyStatus("disabled")
                    lastError = Strings.cloudError(e.error, e.message)
                })
            }
            onUi
        }
    }

    /** True while an urgent heartbeat is already scheduled, so a burst of
     *  urgent events is sent in one call. */
    @Volatile
    private var flushQueued = false

    // ---- Self-ordering ---------------------------------------------------
    /** Guest QR ordering switched on for this till. */
    var qrEnabled by mutableStateOf(repo.setting(KEY_QR_ENABLED) == "true")
        private set
    var qrLinks by mutableStateOf(loadQrLinks())
        private set
    /** False after the cloud said this plan may not take orders. */
    var qrAllowed by mutableStateOf(repo.setting(KEY_QR_ALLOWED) != "false")
        private set
    /** Number of new guest orders saved in the last poll. */
    var onSelfOrders: (added: Int) -> Unit = { }

    /** The menu changed since the cloud last saw it. */
    private var menuDirty = true
    private var qrPolling = false

    /** Without an account the till just leaves cloud mode; otherwise it logs out. */
    fun signOutToWelcome() {
        if (account == null) {
            repo.putSetting("cloud.mode", "")
            onSignedOut()
        } else {
            logout(thenWelcome = true)
        }
    }

    val ownerName: String
        get() = repo.setting("cloud.owner_name").orEmpty()
    private var imagesBusy = false
    var onImagesFetched: () -> Unit = {}

    /**
     * Stamp an event. An urgent one ([URGENT_EVENTS]) also wakes the heartbeat
     * within [URGENT_FLUSH_MS] rather than waiting for the next regular tick.
     */
    fun track(name: String, params: Map<String, String> = emptyMap()) {
        client.track(name, params)
        if (name in URGENT_EVENTS) flushSoon()
    }

    private fun flushSoon() {
        // Before start() there is no scheduler, so urgent events just wait to be sent by a later
        // heartbeat.
        val exec = scheduler ?: return
        // The flag is cleared on the UI thread just before the heartbeat runs. An urgent event
        // that arrives while a flush is pending rides along, and one after the clear schedules a
        // new flush.
        if (flushQueued) return
        flushQueued = true
        exec.schedule({
            runOnUi {
                flushQueued = false
                heartbeat()
            }
        }, URGENT_FLUSH_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    /**
     * Record a crash and send the heartbeat right now on a daemon thread,
     * waiting at most [CRASH_SEND_WAIT_MS] for it, so a till that cannot reach
     * the cloud does not hang here.
     */
    fun reportCrash(e: Throwable) {
        val a = account ?: return
        val errorType = e::class.java.simpleName
        val errorMessage = e.message.orEmpty()
        // This is the first stack frame inside com.pos, or empty when the throwable never passed
        // through it.
        val at = e.stackTrace.firstOrNull { it.className.startsWith("com.pos") }?.toString().orEmpty()
        client.track("app_crash", mapOf(
            "error" to "$errorType: $errorMessage".take(200),
            "at" to at.take(150),
        ))
        val t = Thread {
            // The crash heartbeat sends 0 bills and 0 sales instead of today's totals.
            runCatching { client.heartbeat(a.deviceKey, "1.0.0", 0, 0L) }
        }.apply { isDaemon = true; start() }
        // The thread is a daemon, so if the send outlives the wait it does not keep the process
        // alive.
        t.join(CRASH_SEND_WAIT_MS)
    }

    /** A fresh Welcome connect form for this computer. */
    fun connectForm(onClose: () -> Unit): WelcomeState = WelcomeState(
        api = client,
        device = thisDevice(),
        repo = { repo },
        prefilledMobile = null,
        onConnected = { acct -> onClose(); connected(acct) },
        runAsync = async,
    )

    /** Call this once a login has succeeded somewhere (Welcome OR Settings). */
    fun connected(acct: CloudAccount) {
        account = acct
        disabled = acct.disabled
        onAccountChanged()
        // Each new login makes a silent backup at once.
        backupNow(userAsked = false)
    }

    /**
     * Send the heartbeat: today's bill count and sales plus the app version.
     */
    fun heartbeat() {
        val a = account ?: return
        val today = repo.today()
        // If the orders cannot be read, the heartbeat still goes out, reporting 0 bills and 0
        // sales.
        val orders = runCatching { repo.orders(today, today) }.getOrDefault(emptyList())
        // Open and cancelled orders are not counted. For example, an OPEN 500, a paid 1000 and a
        // paid 2500 give billCount 2 and todaySales 3500 paise.
        val counted = orders.filter { it.status != OrderStatus.CANCELLED && it.status != OrderStatus.OPEN }
        val billCount = counted.size
        val todaySales = counted.sumOf { it.order.total_paise }

        // The bill count and sales are read here on the calling thread. Only the network call runs
        // inside async.
        async {
            val onUi: () -> Unit = try {
                val status = client.heartbeat(a.deviceKey, "1.0.0", billCount, todaySales)
                ({ applyStatus(status) })
            } catch (e: CloudException) {
                ({
                    if (e.error == CloudError.INVALID_DEVICE) {
                        onMessage("This computer was logged out. Log in again.", true)
                    }
                    // Offline / not linked is not an error anyone can act on here.
                })
            }
            onUi
        }

        // Ordering is on but the cloud last refused it: publish again to ask once more.
        if (qrEnabled && !qrAllowed) publishQr()
    }

    /** Ask the cloud for this device's status. */
    fun checkStatus() {
        val a = account ?: return
        async {
            val onUi: () -> Unit = try {
                val s = client.status(a.deviceKey)
                ({ applyStatus(s) })
            } catch (e: CloudException) {
                ({ onMessage(Strings.cloudError(e.error, e.message), true) })
            }
            onUi
        }
    }

    // Any status other than "disabled" clears the disabled flag.
    private fun applyStatus(status: String) {
        disabled = status == "disabled"
        repo.putSetting("cloud.status", status)
        account = account?.copy(status = status)
    }

    /** Upload a full backup now. */
    fun backupNow(userAsked: Boolean = true) {
        val a = account ?: return
        // Only one backup at a time. busy is cleared on the UI thread in both the success and the
        // CloudException path.
        if (busy) return
        busy = true
        async {
            val onUi: () -> Unit = try {
                val at = client.uploadBackup(a.deviceKey, driver, PosDatabase.Schema.version)
                ({
                    busy = false
                    saveBackupTime(at)
                    if (userAsked) onMessage("Backed up to your Brightline account", false)
                })
            } catch (e: CloudException) {
                ({
                    busy = false
                    // Even a silent backup can find out that the account was disabled.
                    if (e.error == CloudError.DISABLED) applyStatus("disabled")
                    if (userAsked) onMessage(Strings.cloudError(e.error, e.message), true)
                })
            }
            onUi
        }
    }

    /** Back up when the last backup is at least [ms] old. */
    fun backupIfOlderThan(ms: Long) {
        if (account == null) return
        // With no backup time (or an unparsable one), 0 is used, so a backup is always due. For
        // example, with ms = 24 h and the last backup 25 h ago, it backs up.
        if (clock() - (lastBackupAt ?: 0L) >= ms) backupNow(userAsked = false)
    }

    /**
     * Best effort backup + heartbeat on the way out, on a daemon thread with a
     * hard deadline, so the till still closes if there is no internet.
     */
    fun backupOnClose(maxAgeMs: Long = CLOSE_BACKUP_AGE, waitMs: Long = CLOSE_BACKUP_WAIT) {
        val a = account ?: return
        // With the 6 h default, a backup 2 h old means nothing is sent at close.
        if (clock() - (lastBackupAt ?: 0L) < maxAgeMs) return
        val t = Thread {
            runCatching { client.uploadBackup(a.deviceKey, driver, PosDatabase.Schema.version) }
                .onSuccess(::saveBackupTime)
            runCatching { client.heartbeat(a.deviceKey, "1.0.0", 0, 0L) }
        }.apply { isDaemon = true; start() }
        // The join returns after waitMs even if the upload is still running. As a daemon thread it
        // is dropped when the app exits.
        t.join(waitMs)
    }

    private fun saveBackupTime(at: Long) {
        lastBackupAt = at
        repo.putSetting("cloud.last_backup_at", at.toString())
    }

    /** Day end: record it, send the heartbeat and back up. */
    fun onDayEnd() {
        // day_end is not an urgent event. The explicit heartbeat that follows sends it without
        // waiting for the next tick.
        track("day_end")
        heartbeat()
        backupNow(userAsked = false)
    }

    fun logout(thenWelcome: Boolean = false) {
        val a = account ?: return
        async {
            // A failed server call does not stop the local logout.
            runCatching { client.logout(a.deviceKey) }
            // This runs whatever the server answered, so the till always ends up logged out
            // locally.
            val onUi: () -> Unit = {
                CloudClient.clearAccount(repo)
                account = null
                disabled = false
                lastBackupAt = null
                onAccountChanged()
                onMessage("Logged out from Brightline cloud. Data stays on this computer.", false)
                if (thenWelcome) onSignedOut()
            }
            onUi
        }
    }

    // ================= Self ordering ======================================

    private fun loadQrLinks(): QrLinks? {
        // A missing or blank key means there are no links yet.
        val key = repo.setting(KEY_QR_KEY)?.ifBlank { null } ?: return null
        val site = repo.setting(KEY_QR_SITE).orEmpty()
        // Fall back to the client's site URL when none was saved.
        val siteUrl = if (site.isBlank()) client.siteUrl() else site
        return QrLinks(siteUrl, key, QrLinks.parseTokens(repo.setting(KEY_QR_TOKENS).orEmpty()))
    }

    private fun rememberQrAllowed(allowed: Boolean) {
        qrAllowed = allowed
        repo.putSetting(KEY_QR_ALLOWED, allowed.toString())
    }

    private fun saveQrLinks(links: QrLinks) {
        repo.putSetting(KEY_QR_KEY, links.qrKey)
        repo.putSetting(KEY_QR_SITE, links.siteUrl)
        repo.putSetting(KEY_QR_TOKENS, links.tokensText())
        qrLinks = links
    }

    /** Turn guest ordering on or off. Publishing is what makes the menu online. */
    fun setQrOrdering(on: Boolean) {
        if (account == null) {
            onMessage("Log in to your Brightline account first (Settings), then turn on QR ordering.", true)
            return
        }
        // The choice is saved before publishing. Turning ordering off also publishes, with enabled
        // = false.
        repo.putSetting(KEY_QR_ENABLED, on.toString())
        qrEnabled = on
        publishQr(userAsked = true)
    }

    /** The menu changed. Resend the catalogue on the next poll. */
    fun menuChanged() {
        menuDirty = true
    }

    /**
     * Push the catalogue to the cloud and store the QR links it returns.
     */
    fun publishQr(userAsked: Boolean = false) {
        val a = account ?: return
        // The flag is cleared before sending. A menuChanged() during the call, or a failed send,
        // sets it again for the next poll.
        menuDirty = false
        // The flag is captured now, so the message matches what was actually sent.
        val wantOn = qrEnabled
        val body = runCatching { qrMenuJson(repo, enabled = wantOn) }.getOrElse {
            // Not built: try again on the next poll, and tell a user who asked.
            menuDirty = true
            if (userAsked) onMessage(it.message ?: it.toString(), true)
            return
        }
        async {
            val onUi: () -> Unit = try {
                val links = client.publishQr(a.deviceKey, body)
                ({
                    rememberQrAllowed(true)
                    saveQrLinks(links)
                    if (userAsked) onMessage(
                        if (wantOn) "QR ordering is on. Print the QR codes and put them on the tables."
                        else "QR ordering is off. Guests see “order with the staff”.",
                        false,
                    )
                })
            } catch (e: CloudException) {
                ({
                    // Not sent: publish again on the next poll.
                    menuDirty = true
                    // Once refused, pollQr stops until a later publish succeeds.
                    if (e.error == CloudError.QR_NOT_ALLOWED) rememberQrAllowed(false)
                    if (userAsked) onMessage(Strings.cloudError(e.error, e.message), true)
                })
            }
            onUi
        }
    }

    /**
     * One self-order pass: report the till's accept/reject verdicts, then fetch
     * new guest orders. Runs every [QR_POLL_MS].
     */
    fun pollQr() {
        val a = account ?: return
        // qrPolling stops passes from overlapping, because the scheduler only posts to the UI and
        // does not wait for async.
        if (!qrEnabled || !qrAllowed || qrPolling || disabled) return
        if (menuDirty) publishQr()

        // Verdicts on guest orders still to be reported to the cloud.
        val verdicts = runCatching { repo.unreportedSelfOrders() }.getOrDefault(emptyList())

        qrPolling = true
        async {
            var notAllowed = false
            var added = 0
            // Only a failure for lack of internet keeps a verdict for the next
            // pass; anything else counts as reported.
            val reported = verdicts.filter { v ->
                try {
                    // Any status other than "ACCEPTED" is reported as a rejection.
                    client.reportQrStatus(a.deviceKey, v.remote_id, v.status == "ACCEPTED", v.reason)
                    true
                } catch (e: CloudException) {
                    // Returning true here removes the verdict from the pending list.
                    e.error != CloudError.NO_INTERNET
                }
            }.map { it.remote_id }

            // A failed fetch gives null, so no orders are saved or closed this pass.
            val fetched = try {
                client.fetchQrOrders(a.deviceKey)
            } catch (e: CloudException) {
                if (e.error == CloudError.QR_NOT_ALLOWED) notAllowed = true
                null
            }

            // notAllowed and reported were filled in on the worker thread. They are only read
            // here, after the work is done.
            val onUi: () -> Unit = {
                qrPolling = false
                if (notAllowed) rememberQrAllowed(false)
                for (id in reported) runCatching { repo.markSelfOrderReported(id) }
                if (fetched != null) {
                    // A failed save counts as 0 new orders, but the listener is still told.
                    added = runCatching { repo.saveSelfOrders(fetched.orders) }.getOrDefault(0)
                    onSelfOrders(added)
                    // Orders the cloud reports closed were handled on another counter.
                    runCatching { repo.closeSelfOrders(fetched.closed, "Handled on another counter") }
                }
            }
            onUi
        }
    }

    // ================= Menu images =======================================

    fun queueImage(name: String) {
        // Storing the names as a set means queueing the same name twice keeps one entry.
        repo.putSetting("images.pending_upload", (pendingImages() + name).joinToString(","))
        syncImages()
    }

    private fun pendingImages(): Set<String> =
        repo.setting("images.pending_upload").orEmpty().split(',').filter { it.isNotBlank() }.toSet()

    /**
     * Both directions of the image mirror: upload the queued photos, and fetch
     * the menu photos this till lacks.
     */
    fun syncImages() {
        val a = account ?: return
        val store = images ?: return
        if (imagesBusy) return

        // Queued names that have no local file are not sent this pass and stay in the queue.
        val up = pendingImages().filter { store.has(it) }
        // What the catalogue expects but this till lacks.
        val missing = runCatching { repo.menuImages() }.getOrDefault(emptyList())
            .filterNot(store::has)
        // Returning early before imagesBusy is set leaves the next sync free to run.
        if (up.isEmpty() && missing.isEmpty()) return

        imagesBusy = true
        async {
            val sent = up.filter { name ->
                runCatching { client.uploadImage(a.deviceKey, store.file(name)) }.isSuccess
            }
            for (name in missing) {
                runCatching {
                    // When a download returns null, nothing is saved for that name.
                    client.downloadImage(client.imageUrl(a.refId, name))?.let { store.save(name, it) }
                }
            }
            val onUi: () -> Unit = {
                imagesBusy = false
                // Only the ones that really went out leave the queue, so a
                // failed upload is retried on the next sync.
                repo.putSetting("images.pending_upload", (pendingImages() - sent.toSet()).joinToString(","))
                if (missing.isNotEmpty()) onImagesFetched()
            }
            onUi
        }
    }

    /**
     * Start the background heartbeat. Returns something to close it on shutdown.
     * Heartbeat every 15 minutes, backup on the 24 hour rule, image sync behind it.
     */
    fun start(): AutoCloseable {
        track("app_open")
        // A single daemon thread runs both schedules and the urgent flush. It never blocks exit.
        val exec = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "brightline-heartbeat").apply { isDaemon = true }
        }
        scheduler = exec
        // The first heartbeat runs at once. The fixed delay is counted from when the task posts to
        // the UI, so ticks are about 15 minutes apart.
        exec.scheduleWithFixedDelay({ runOnUi {
            heartbeat(); backupIfOlderThan(DAILY_BACKUP_AGE); syncImages()
        } }, 0, HEARTBEAT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
        // Guest QR orders are polled on their own, shorter schedule.
        exec.scheduleWithFixedDelay({ runOnUi { pollQr() } }, QR_FIRST_POLL_MS, QR_POLL_MS,
            java.util.concurrent.TimeUnit.MILLISECONDS)
        // shutdownNow cancels both schedules and any flush still pending.
        return AutoCloseable { exec.shutdownNow() }
    }

    /** Human time for the settings screen ("dd-MM-yyyy hh:mm a"), or [Strings.CLOUD_NEVER]. */
    fun formatTime(at: Long?): String {
        if (at == null) return Strings.CLOUD_NEVER
        // hh is a 12-hour clock with an AM/PM marker, so 14:05 shows as 02:05 PM in the computer's
        // own time zone.
        return DateTimeFormatter.ofPattern(TIME_FORMAT)
            .format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()))
    }

    companion object {
        /** How often the till tells the cloud it is alive, with usage and version. */
        const val HEARTBEAT_MS = 15 * 60 * 1000L
        /** After an urgent event, wait this long before flushing. */
        const val URGENT_FLUSH_MS = 20_000L
        /** Events that should not wait for the next 15-minute heartbeat. */
        val URGENT_EVENTS = setOf(
            "app_error", "printer_error", "sync_error", "app_crash", "item_needs_table",
        )
        /** [reportCrash] waits at most this long for the heartbeat to leave. */
        const val CRASH_SEND_WAIT_MS = 3_000L

        /** How often a till with ordering on looks for guest orders. */
        const val QR_POLL_MS = 20_000L
        /**
         * The first guest-order poll runs 5 s after start(), then every QR_POLL_MS after that.
         */
        const val QR_FIRST_POLL_MS = 5_000L

        const val KEY_QR_ENABLED = "qr.enabled"
        const val KEY_QR_KEY = "qr.key"
        const val KEY_QR_SITE = "qr.site"
        const val KEY_QR_TOKENS = "qr.tokens"
        const val KEY_QR_ALLOWED = "qr.allowed"
        const val KEY_IMAGES_PENDING = "images.pending_upload"

        /** Auto cloud backup at most once per day (on heartbeat). */
        const val DAILY_BACKUP_AGE = 24 * 60 * 60 * 1000L
        /** On close, back up only when the last backup is at least this old. */
        const val CLOSE_BACKUP_AGE = 6 * 60 * 60 * 1000L
        /**
         * backupOnClose waits this long, 20 s, before letting the till close.
         */
        const val CLOSE_BACKUP_WAIT = 20_000L

        private const val TIME_FORMAT = "dd-MM-yyyy hh:mm a"
    }
}

/** The panel's record of this outlet's sync; only the last panel login is read. */
class CloudSync(val lastLoginAt: String?)
