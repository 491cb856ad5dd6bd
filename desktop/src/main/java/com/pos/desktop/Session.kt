package com.pos.desktop

import com.pos.core.cloud.CloudClient
import com.pos.core.data.Campaigns
import com.pos.core.data.ImageStore
import com.pos.core.data.PosRepository
import com.pos.core.data.ReportService
import java.io.File

/**
 * Builds everything that exists for one signed-in shop: the offline engine (repository, printers,
 * sync), the cloud channel and the WhatsApp service, wired together into one [PosState].
 */
fun startSession(
    host: DatabaseHost,
    dataDir: File,
    demo: DemoMode,
    client: CloudClient,
    onSignedOut: () -> Unit,
): AppSession {
    val repo = host.repo
    val backupDir = File(dataDir, "backups")
    // This is a lambda, so repo.today() is read at each call and the backup is named for the day
    // it runs, not the day the session started.
    val backup = { PosRepository.backup(host.driver, backupDir, repo.today()) }

    val reports = ReportService(host.db, repo)
    val devices = DeviceServices(repo, host.db, host.driver, reports)
    val images = ImageStore(File(dataDir, "images"))
    val cloud = CloudSession(client, repo, host.driver, images = images)

    // WhatsApp exists only when whatsAppLink returns a link. Otherwise wa is null, and
    // listOfNotNull leaves it out of the handles.
    val wa = whatsAppLink(dataDir)?.let {
        WhatsAppService(
            campaigns = Campaigns(host.db, repo),
            link = it,
            isSender = { repo.setting("wa.sender_pc") == "1" },
            setSender = { enabled -> repo.putSetting("wa.sender_pc", if (enabled) "1" else "0") },
        )
    }?.start()

    val state = PosState(
        repo,
        reports,
        demo,
        backup = backup,
        unsynced = { repo.unsyncedCount().toInt() },
        printKot = { bill, kot -> devices.printKot(bill, kot) },
        printBill = { bill -> devices.printBill(bill) },
        printCancelledKot = { billId -> devices.printCancelledKot(billId) },
        printVoid = { billItemId -> devices.printVoid(billItemId) },
        printBillOnCounter = { bill -> devices.printBill(bill, duplicate = true) },
        reprintKots = { bill -> devices.reprintKots(bill) },
        counterAutoPrint = { bill -> devices.printBill(bill) },
        devices = devices,
        cloud = cloud,
        onBell = { beep() },
        images = images,
        whatsApp = wa,
    )

    // These callbacks are set only after state exists, because PosState takes cloud in its
    // constructor.
    cloud.onImagesFetched = { state.photosChanged() }
    cloud.onSelfOrders = { arrived -> state.selfOrdersArrived(arrived) }

    // Report crashes to the cloud first, then hand them on to the previous handler.
    val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    // The crash report is wrapped in runCatching, so a failure while reporting never stops the
    // previous handler from running.
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        runCatching { cloud.reportCrash(throwable) }
        previousHandler?.uncaughtException(thread, throwable)
    }

    devices.onMessage = { message -> state.notify(message) }
    devices.onProblem = { event, text, details, show ->
        state.warn(text, event, details, show)
    }
    // Other counters are told to refresh only when the sync actually pulled rows.
    devices.onSyncDone = { r ->
        state.refreshUnsynced()
        if (r.pulled > 0) state.otherCountersChanged()
    }
    devices.startBackgroundSync()
    // Re-pull right after the account changes.
    cloud.onAccountChanged = { devices.startBackgroundSync() }
    // Signed out by the server: tear the session down to the login screen.
    cloud.onSignedOut = onSignedOut
    val cloudHandle = cloud.start()

    // Once a day, and never crash the app over it.
    try {
        // The backup is skipped when today's file is already in backups.
        val todayBackupExists = File(backupDir, "pos-${repo.today()}.db").exists()
        if (!todayBackupExists) backup()
    } catch (e: Exception) { state.notify(e.message ?: e.toString()) }

    wa?.onChanged = { state.whatsAppChanged() }

    return AppSession(
        state = state,
        // The crash handler is put back on close, so the next session's handler does not chain this one's.
        stop = listOfNotNull(cloudHandle, wa, AutoCloseable { Thread.setDefaultUncaughtExceptionHandler(previousHandler) }),
        cloud = cloud,
    )
}
