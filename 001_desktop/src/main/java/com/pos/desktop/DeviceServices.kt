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
import com.pos.core.printing.SystemPrinter
import com.pos.core.sync.SyncClient
import com.pos.core.sync.SyncConfig
import com.pos.core.sync.SyncResult
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.swing.SwingUtilities

// Printing and cloud sync for the desktop shell. PrintService and SyncClient do the work;
// this class gives them a queue to run on and reports results back to the UI.
class DeviceServices(
    private val repo: PosRepository,
    private val db: PosDatabase,
    private val driver: SqlDriver,
    private val reports: ReportService,
) {
    private val print = PrintService(repo, db)
    /**
     * One thread runs print jobs one at a time in submission order. As a daemon it never holds the
     * JVM open at exit, so jobs still queued then are dropped.
     */
    private val printQueue: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "printer").apply { isDaemon = true }
    }
    /**
     * A separate queue keeps a slow sync drain from delaying prints. Repeated "Sync now" presses
     * run one after another, never together.
     */
    private val syncQueue: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "sync-now").apply { isDaemon = true }
    }

    private var background: AutoCloseable? = null

    /** Toast sink. */
    var onMessage: (String) -> Unit = {}

    /** Fired (on the Swing thread) after every sync run, success or not. */
    var onSyncDone: (SyncResult) -> Unit = {}

    /**
     * Written only on the Swing thread, through syncFinished.
     */
    var lastSync: SyncResult? = null
        private set

    // -- Printing. Print jobs return immediately; the printer runs on printQueue. ----

    fun printKot(billId: Long, kotNo: Long) = enqueue { print.printKot(billId, kotNo) }

    fun printBill(billId: Long, duplicate: Boolean = false) =
        enqueue { print.printBill(billId, duplicate) }

    fun printVoid(billItemId: Long) = enqueue {
        // An unknown item maps to NotConfigured, which is silent here because reportSuccess is
        // false.
        val item = repo.billItem(billItemId) ?: return@enqueue PrintResult.NotConfigured
        print.printVoidKot(
            item.bill_id,
            listOf(KotLine(item.name_snapshot, item.qty, item.void_reason)),
        )
    }

    /** "Reprint KOT": queues every KOT number recorded for the bill. */
    fun reprintKots(billId: Long) {
        // Each KOT is its own job, so one failure doesn't stop the rest. An empty list queues
        // nothing.
        repo.kotNumbers(billId).forEach { kot -> enqueue { print.printKot(billId, kot) } }
    }

    /**
     * The pre-bill cancellation ticket: what had already gone to the kitchen.
     * No-op when the bill is unknown or nothing had gone to print.
     */
    fun printCancelledKot(billId: Long) {
        val bill = repo.bill(billId) ?: return
        // The bill and sent items are read now, on the caller's thread, not when the job runs.
        val sent = repo.sentItems(billId)
        if (sent.isEmpty()) return
        enqueue {
            print.printVoidKot(
                billId,
                sent.map { KotLine(it.name_snapshot, it.qty, bill.cancel_reason) },
            )
        }
    }

    fun printTest(role: PrinterRole) = enqueue(reportSuccess = true) { print.printTestPage(role) }

    fun printDayClose(date: LocalDate) = enqueue(reportSuccess = true) { print.printDayClose(dayClose(date)) }

    fun printerConfig(role: PrinterRole): PrinterConfig = print.config(role)

    fun savePrinterConfig(role: PrinterRole, config: PrinterConfig) {
        print.saveConfig(role, config)
        onMessage("Saved")
    }

    fun installedPrinters(): List<String> =
        runCatching { SystemPrinter.installedPrinters() }.getOrDefault(emptyList())

    /** The day-end roll-up, built from the [ReportService] summary and payment-mode reports. */
    internal fun dayClose(date: LocalDate): DayCloseSummary {
        // Rows are expected as [Metric, Long]. A metric missing from the report counts as 0.
        val summary = reports.build(ReportId.SUMMARY, from = date, to = date)
            .rows.associate { it[0] as Metric to it[1] as Long }
        // Column 0 is the mode name and column 2 the amount. If a mode name repeats, the last row
        // wins.
        val modes: Map<String, Long> = reports.build(ReportId.PAYMENT_MODES, from = date, to = date)
            .rows.associate { it[0] as String to (it[2] as Long) }
        return DayCloseSummary(
            day = date,
            billCount = (summary[Metric.BILLS] ?: 0L).toInt(),
            netSales = summary[Metric.NET_SALES] ?: 0L,
            taxTotal = summary[Metric.TAX] ?: 0L,
            cancelledCount = (summary[Metric.CANCELLED_BILLS] ?: 0L).toInt(),
            cancelledAmount = summary[Metric.CANCELLED_AMOUNT] ?: 0L,
            paymentTotals = modes,
            outletName = repo.outletProfile().name,
        )
    }

    /**
     * Runs one job on the printer thread. Never throws out of the queue — a print failure
     * becomes a toast.
     */
    private fun enqueue(reportSuccess: Boolean = false, job: () -> PrintResult) {
        printQueue.execute {
            // Any exception from the job becomes Failed, so the printer thread survives. This
            // includes a cast failure inside dayClose.
            val message = when (val result = runCatching(job).getOrElse { PrintResult.Failed(it.message ?: it.toString()) }) {
                PrintResult.Printed -> if (reportSuccess) "Printed" else null
                // "Not configured" is a legitimate state, only worth telling someone who
                // asked for a printout.
                PrintResult.NotConfigured -> if (reportSuccess) "Printer is switched off in Settings" else null
                is PrintResult.Failed -> Strings.printFailed(result.message)
            }
            if (message != null) onUi { onMessage(message) }
        }
    }

    // -- Cloud sync (SyncClient owns the algorithm; this just wires it up). -------------

    fun syncConfig(): SyncConfig? = SyncConfig.fromSettings(repo)

    fun saveSyncConfig(config: SyncConfig) {
        config.save(repo)
        // A changed config supersedes whatever loop was running against the old values.
        startBackgroundSync()
        onMessage("Saved")
    }

    /**
     * Starts (or replaces) the background sync loop. Without a sync config nothing is
     * started.
     */
    fun startBackgroundSync() {
        // The old loop is closed first so two loops never run at once. Without a config, none is
        // left running.
        background?.close()
        background = null
        val config = syncConfig() ?: return
        background = SyncClient(driver, db, config).startBackgroundSync { result ->
            onUi { syncFinished(result) }
        }
    }

    /** The "Sync now" button/shortcut: drains on its own thread (never the Swing EDT). */
    fun syncNow() {
        val config = syncConfig()
        if (config == null) {
            onMessage("Cloud sync is not set up yet")
            return
        }
        syncQueue.execute {
            // Each press uses a fresh client with the config read at press time.
            val client = SyncClient(driver, db, config)
            val result = client.drain()
            onUi {
                syncFinished(result)
                // The error text falls back to the HTTP status, then to an empty string.
                onMessage(if (result.ok) Strings.syncOk(result.sent) else Strings.syncFailed(result.error ?: result.httpStatus?.toString() ?: ""))
            }
        }
    }

    private fun syncFinished(result: SyncResult) {
        lastSync = result
        onSyncDone(result)
    }

    /** Marshals a callback onto the Swing event thread. */
    private fun onUi(block: () -> Unit) = SwingUtilities.invokeLater(block)
}
