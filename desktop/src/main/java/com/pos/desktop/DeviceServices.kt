package com.pos.desktop

import app.cash.sqldelight.db.SqlDriver
import com.pos.core.data.Metric
import com.pos.core.data.PosRepository
import com.pos.core.data.ReportId
import com.pos.core.data.ReportService
import com.pos.core.db.PosDatabase
import com.pos.core.printing.DayCloseSummary
import com.pos.core.printing.KotLine
import com.pos.core.printing.PrintResult
import com.pos.core.printing.PrintService
import com.pos.core.printing.PrinterConfig
import com.pos.core.printing.PrinterRole
import com.pos.core.printing.PrinterRole.BILL
import com.pos.core.printing.PrinterRole.KOT
import com.pos.core.printing.PrinterType
import com.pos.core.printing.SystemPrinter
import com.pos.core.sync.SyncClient
import com.pos.core.sync.SyncConfig
import com.pos.core.sync.SyncResult
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The device-facing services the operator's Settings screen needs:
 * printers and back-office sync.
 *
 * 1. Anything that touches the device or the network runs OFF the UI
 *    thread, on dedicated single-threaded queues.
 * 2. Results come back to the UI thread, through the callbacks below.
 */
class DeviceServices(
    private val repo: PosRepository,
    private val db: PosDatabase,
    private val driver: SqlDriver,
    private val reports: ReportService,
) {

    private val print = PrintService(repo, db)

    /**
     * Single-threaded and dedicated: a printer that jams, or a network
     * printer that stops answering, must never be able to hold up sync.
     * One thread runs print jobs one at a time in submission order. As a daemon it never holds the
     * JVM open at exit, so jobs still queued then are dropped.
     */
    private val printQueue = Executors.newSingleThreadExecutor { r ->
        Thread(r, "printer").apply { isDaemon = true }
    }

    /**
     * A separate queue keeps a slow sync drain from delaying prints. Repeated "Sync now" presses
     * run one after another, never together.
     */
    private val syncQueue = Executors.newSingleThreadExecutor { r ->
        Thread(r, "sync-now").apply { isDaemon = true }
    }

    /**
     * Handle of the running loop; null when sync is not configured.
     */
    private var background: AutoCloseable? = null

    /** Notice to show in the UI. Delivered on the UI thread. */
    var onMessage: (String) -> Unit = {}

    /**
     * A printer or sync failure.
     *
     * Delivered on the UI thread. Arguments: kind, summary, details, and
     * whether the failure should be shown now. Background sync reports
     * only the first failure after a success, and without showing it.
     */
    var onProblem: (kind: String, message: String, details: Map<String, String>, notify: Boolean) -> Unit =
        { _, _, _, _ -> }

    /**
     * A sync ROUND finished — whoever asked for it, and whether it
     * succeeded. Background drains report here too.
     */
    var onSyncDone: (SyncResult) -> Unit = {}

    /** The result of the most recent round, whatever its outcome. */
    var lastSync: SyncResult? = null
        private set

    // ---- Printing ----------------------------------------------------------

    fun printKot(billId: Long, kotNo: Long) = enqueue(KOT, JOB_KOT) { print.printKot(billId, kotNo) }

    /** [duplicate] marks a reprint. */
    fun printBill(billId: Long, duplicate: Boolean = false) =
        enqueue(BILL, if (duplicate) JOB_BILL_REPRINT else JOB_BILL) { print.printBill(billId, duplicate) }

    /** Prints the voided item on the kitchen printer. */
    fun printVoid(billItemId: Long) = enqueue(KOT, JOB_VOID) {
        // A missing bill item becomes NotConfigured, which is silent here because reportSuccess is
        // false.
        repo.billItem(billItemId)?.let { line ->
            print.printVoidKot(line.bill_id, listOf(KotLine(line.name_snapshot, line.qty, line.void_reason)))
        } ?: PrintResult.NotConfigured
    }

    /** Reprints every kitchen ticket fired for this bill. */
    fun reprintKots(billId: Long) {
        // Each ticket is its own job, so one failed ticket neither stops the rest nor hides their
        // failures.
        for (kotNo in repo.kotNumbers(billId)) {
            enqueue(KOT, JOB_KOT_REPRINT) { print.printKot(billId, kotNo) }
        }
    }

    /**
     * Tells the kitchen that a bill whose items were already sent to it
     * has been cancelled.
     */
    fun printCancelledKot(billId: Long) {
        // Bill and sent items are read on the caller's thread, before queueing; a missing bill or
        // nothing sent prints nothing.
        val bill = repo.bill(billId) ?: return
        val sent = repo.sentItems(billId)
        if (sent.isEmpty()) return
        enqueue(KOT, JOB_CANCEL) {
            print.printVoidKot(billId, sent.map {
                KotLine(it.name_snapshot, it.qty, bill.cancel_reason)
            })
        }
    }

    fun printTest(role: PrinterRole) = enqueue(role, JOB_TEST, reportSuccess = true) { print.printTestPage(role) }

    /**
     * Sends a day's close to the bill printer. Unlike the reprints above,
     * success is reported too.
     */
    fun printDayClose(date: LocalDate) =
        enqueue(BILL, JOB_DAY_CLOSE, reportSuccess = true) { print.printDayClose(dayClose(date)) }

    /** The day's figures, read from the reports service. */
    internal fun dayClose(date: LocalDate): DayCloseSummary {
        // Rows are column 0 a Metric and column 1 a Long. A metric with no row counts as 0, and a
        // repeated key keeps its last row.
        val summary = reports.build(ReportId.SUMMARY, date, date).rows
            .associate { it[0] as Metric to (it[1] as Long) }
        // Payment modes use column 0 for the name and column 2 for the amount.
        val modes = reports.build(ReportId.PAYMENT_MODES, date, date).rows
            .associate { it[0] as String to (it[2] as Long) }
        // This runs inside a print job, so a bad cast above is reported as a printer failure, not
        // thrown to the UI.
        return DayCloseSummary(
            day = date,
            bills = (summary[Metric.BILLS] ?: 0L).toInt(),
            netSalesPaise = summary[Metric.NET_SALES] ?: 0L,
            taxPaise = summary[Metric.TAX] ?: 0L,
            cancelledBills = (summary[Metric.CANCELLED_BILLS] ?: 0L).toInt(),
            cancelledAmountPaise = summary[Metric.CANCELLED_AMOUNT] ?: 0L,
            paymentModes = modes,
            outletName = repo.outletProfile().name,
        )
    }

    fun printerConfig(role: PrinterRole): PrinterConfig = print.config(role)

    /**
     * Saves and notifies on the caller's thread; no queue is used.
     */
    fun savePrinterConfig(role: PrinterRole, config: PrinterConfig) {
        print.saveConfig(role, config)
        onMessage(Strings.SAVED)
    }

    /**
     * Any failure while listing printers yields an empty list.
     */
    fun installedPrinters(): List<String> =
        runCatching { SystemPrinter.installedPrinters() }.getOrDefault(emptyList())

    private fun enqueue(
        role: PrinterRole,
        job: String,
        reportSuccess: Boolean = false,
        work: () -> PrintResult,
    ) {
        // Jobs run one at a time in the order they were queued. Results cross back to the UI
        // thread through onUi.
        printQueue.execute {
            // A printer that throws is reported like one that returns Failed.
            val result = runCatching(work).getOrElse { PrintResult.Failed(it.message ?: it.toString()) }
            when (result) {
                is PrintResult.Failed -> {
                    val details = printerDetails(role, job, result.message)
                    onUi { onProblem("printer_error", Strings.printFailed(result.message), details, true) }
                }

                // A switched-off printer is silent for normal jobs and mentioned only when the
                // caller asked for success.
                PrintResult.NotConfigured ->
                    if (reportSuccess) {
                        onUi { onMessage("Printer is switched off in Settings") }
                    }

                PrintResult.Printed ->
                    if (reportSuccess) {
                        onUi { onMessage(Strings.PRINTED) }
                    }
            }
        }
    }

    /** Context for a printer failure: the job, the printer, and its configuration. */
    private fun printerDetails(role: PrinterRole, job: String, reason: String): Map<String, String> {
        // If reading the config fails, the report still goes out with job, printer and reason.
        val cfg = runCatching { print.config(role) }.getOrNull()
        return buildMap {
            put(D_JOB, job)
            put(D_PRINTER, role.name)
            put(D_REASON, reason.take(150))
            if (cfg != null) {
                put(D_TYPE, cfg.type.name)
                put(D_PAPER, cfg.paper.name)
                if (cfg.type == PrinterType.NETWORK) put(D_ADDRESS, "${cfg.host}:${cfg.port}")
                if (cfg.type == PrinterType.SYSTEM) put(D_ADDRESS, cfg.systemName.take(60))
            }
        }
    }

    // ---- Sync --------------------------------------------------------------

    fun syncConfig(): SyncConfig? = SyncConfig.fromSettings(repo)

    fun saveSyncConfig(config: SyncConfig) {
        config.save(repo)
        // A changed config supersedes whatever loop was running against the old values.
        startBackgroundSync()
        onMessage(Strings.SAVED)
    }

    /**
     * Starts the background loop at launch — and restarts it on every
     * save, so a changed configuration takes effect without a restart.
     */
    fun startBackgroundSync() {
        // The old loop is closed first, so two loops never drain at once; if sync is no longer
        // configured, it stays stopped.
        background?.close()
        background = null
        val config = syncConfig() ?: return

        // The loop's callback may arrive on any thread; hopping to the UI thread keeps every read
        // and write of lastSync there.
        background = SyncClient(driver, db, config).startBackgroundSync { result ->
            onUi {
                if (!result.ok) {
                    // Read before syncFinished below overwrites lastSync; reversing the two lines
                    // would compare this failure with itself and never report it.
                    val previous = lastSync
                    // Only the first failure after a success (or the first
                    // round at all) is reported, and quietly.
                    if (previous == null || previous.ok) {
                        reportSyncFailure(result, show = false, background = true)
                    }
                }
                syncFinished(result)
            }
        }
    }

    /**
     * "Backup now": runs one drain whatever the scheduler is doing, and
     * reports the result — including "not set up".
     */
    fun syncNow() {
        // With no config, nothing is queued and the notice goes out at once.
        val config = syncConfig()
        if (config == null) {
            onMessage(Strings.SYNC_NOT_SET)
            return
        }
        // Manual drains share one thread, so two presses run one after the other.
        syncQueue.execute {
            // Each press uses a fresh client with the config read at press time.
            val result = SyncClient(driver, db, config).drain()
            onUi {
                syncFinished(result)
                if (result.ok) onMessage(Strings.syncOk(result.sent))
                else reportSyncFailure(result, show = true, background = false)
            }
        }
    }

    private fun reportSyncFailure(result: SyncResult, show: Boolean, background: Boolean) {
        // The error text wins, then the HTTP status. For example, no error and status 503 gives
        // "503", and neither gives an empty reason.
        val reason = result.error ?: result.httpStatus?.toString().orEmpty()
        val details = buildMap {
            put(D_REASON, reason.take(150))
            result.httpStatus?.let { put(D_HTTP, it.toString()) }
            put(D_BACKGROUND, background.toString())
        }
        onProblem("sync_error", Strings.syncFailed(reason), details, show)
    }

    /** The single bookkeeping point for EVERY round of sync. */
    private fun syncFinished(result: SyncResult) {
        // All callers run inside onUi, so this is written only on the UI thread.
        lastSync = result
        onSyncDone(result)
    }

    /** Marshals a callback onto the Swing event thread. */
    private fun onUi(block: () -> Unit) {
        runOnUi(block)
    }

    companion object {
        // Job names carried in problem details.
        const val JOB_KOT = "kot"
        const val JOB_KOT_REPRINT = "kot_reprint"
        const val JOB_BILL = "bill"
        const val JOB_BILL_REPRINT = "bill_reprint"
        const val JOB_VOID = "void_kot"
        const val JOB_CANCEL = "cancel_kot"
        const val JOB_TEST = "test"
        const val JOB_DAY_CLOSE = "day_close"

        // The detail keys those problem reports carry.
        const val D_JOB = "job"
        const val D_PRINTER = "printer"
        const val D_TYPE = "type"
        const val D_PAPER = "paper"
        const val D_ADDRESS = "address"
        const val D_REASON = "reason"
        const val D_HTTP = "http"
        const val D_BACKGROUND = "background"
    }
}
