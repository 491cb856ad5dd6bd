package com.pos.desktop

import com.pos.core.cloud.CloudClient
import com.pos.core.cloud.DeviceInfo
import com.pos.core.data.ImageStore
import com.pos.core.data.PosRepository
import com.pos.core.data.ReportService
import com.pos.core.data.Role
import java.io.File

/**
 * [PosState] under the names [startSession] gives its hooks: what each one prints, and the bell for new
 * self-orders. Exports go to the desktop folder.
 */
fun PosState(
    repo: PosRepository,
    reports: ReportService,
    demo: DemoMode,
    backup: () -> File,
    unsynced: () -> Int,
    /** A KOT was sent: print it. */
    printKot: (billId: Long, kotNo: Long) -> Unit,
    /** A bill was settled with printing on: print it. */
    printBill: (billId: Long) -> Unit,
    printCancelledKot: (billId: Long) -> Unit,
    printVoid: (billItemId: Long) -> Unit,
    /** A settled bill's reprint: printed as a duplicate. */
    printBillOnCounter: (billId: Long) -> Unit,
    reprintKots: (billId: Long) -> Unit,
    /** "Print bill" on a running bill. */
    counterAutoPrint: (billId: Long) -> Unit,
    devices: DeviceServices?,
    cloud: CloudSession?,
    onBell: () -> Unit,
    images: ImageStore,
    whatsApp: WhatsAppService?,
): PosState = PosState(
    repo, reports, demo,
    backupNow = backup,
    unsyncedCount = unsynced,
    onKotSent = printKot,
    onBillSettled = printBill,
    onBillCancelled = printCancelledKot,
    onItemVoided = printVoid,
    onReprint = printBillOnCounter,
    onReprintKot = reprintKots,
    onBillPrinted = counterAutoPrint,
    devices = devices,
    exportDir = DesktopDirFunction,
    cloud = cloud,
    onNewSelfOrders = onBell,
    images = images,
    whatsApp = whatsApp,
)

/** The value `cloud.mode` takes when the till runs without a cloud account. */
const val CLOUD_MODE_OFFLINE = "offline"

/**
 * The first-run Welcome as main() builds it. Skipping it sets the old data aside ([onSkip]), remembers that
 * this till runs without an account, and opens the till.
 */
fun WelcomeState(
    cloud: CloudClient,
    self: DeviceInfo,
    repo: () -> PosRepository,
    onRestore: (File) -> Unit,
    onOpened: () -> Unit,
    onSkip: () -> Unit,
): WelcomeState = WelcomeState(
    client = cloud,
    device = self,
    repo = repo,
    restore = onRestore,
    onDone = { onOpened() },
    onSkip = {
        onSkip()
        repo().putSetting("cloud.mode", CLOUD_MODE_OFFLINE)
        onOpened()
    },
)

/** PINs of the demo users, as [Strings.DEMO_PINS] tells them. */
private const val DEMO_OWNER_PIN = "1234"
private const val DEMO_CASHIER_PIN = "1111"

/**
 * On a database with no outlet data yet: the chai-shop demo ([seedChaiShopDemo]), an owner and a cashier
 * with the demo PINs, and offline mode so the till opens without the Welcome. A database with data is left
 * alone. The demo expiry (DemoMode) is not touched.
 */
fun seedDemoDataIfEmpty(repo: PosRepository) {
    if (repo.hasOutletData()) return
    seedChaiShopDemo(repo)
    repo.addUser(Strings.DEMO_OWNER, Role.OWNER, DEMO_OWNER_PIN, Strings.DEMO_OWNER)
    repo.addUser(Strings.DEMO_CASHIER, Role.CASHIER, DEMO_CASHIER_PIN, Strings.DEMO_OWNER)
    if (repo.setting("cloud.mode").isNullOrBlank()) repo.putSetting("cloud.mode", CLOUD_MODE_OFFLINE)
}
