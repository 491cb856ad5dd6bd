package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.ImageStore
import com.pos.core.data.OrderType
import com.pos.core.data.PosRepository
import com.pos.core.data.ReportId
import com.pos.core.data.ReportService
import com.pos.core.domain.BillTotals
import java.io.File
import java.util.UUID

class PosState(
    private val repo: PosRepository,
    private val reports: ReportService,
    private val demo: DemoMode,
    private val backupNow: (() -> File)?,
    private val unsyncedCount: () -> Int,
    private val onKotSent: (Long, Long) -> Unit,
    private val onBillSettled: (Long) -> Unit,
    private val onBillCancelled: (Long) -> Unit,
    private val onItemVoided: (Long) -> Unit,
    private val onReprint: (Long) -> Unit,
    private val onReprintKot: (Long) -> Unit,
    private val onBillPrinted: (Long) -> Unit,
    private val devices: DeviceServices?,
    private val exportDir: () -> File,
    private val toastMillis: Long,
    private val cloud: CloudSession?,
    private val onNewSelfOrders: () -> Unit,
    private val images: ImageStore,
    private val whatsApp: WhatsAppService?,
) {
    /**
     * This value is read once at construction. It changes only through this class's own setter.
     */
    var hasUsers by mutableStateOf(repo.hasUsers())
        private set
    /**
     * PIN on start stays on unless the setting is exactly "false". A missing setting also counts
     * as on.
     */
    var pinOnStartSetting by mutableStateOf(repo.setting("security.pin_on_start") != "false")
        private set
    var loginUsers by mutableStateOf<List<App_user>>(emptyList())
        private set
    var user by mutableStateOf<App_user?>(null)
        private set

    var loginError by mutableStateOf<String?>(null)
        private set

    var outlet by mutableStateOf(repo.outletProfile())
        private set
    /**
     * This stays 0 until refreshUnsynced runs in init.
     */
    var unsynced by mutableIntStateOf(0)
        private set

    // ── data ──────────────────────────────────────────────────────────────────
    var categories by mutableStateOf<List<Category>>(emptyList())
        private set
    var menu by mutableStateOf<List<MenuItem>>(emptyList())
        private set
    var tables by mutableStateOf<List<RestaurantTable>>(emptyList())
        private set

    /** Menu items that have option groups. */
    var itemsWithOptions by mutableStateOf<Set<Long>>(emptySet())
        private set

    /** An item whose option picker is open. */
    var optionPick by mutableStateOf<MenuItem?>(null)

    var codeInput by mutableStateOf("")
    private var selectedCategoryState by mutableStateOf<Category?>(null)
    var search by mutableStateOf("")
    var orderType by mutableStateOf(OrderType.TAKEAWAY)
    var tableId by mutableStateOf<Long?>(null)
        private set

    /** The live in-memory bill (if any). */
    var bill by mutableStateOf<Bill?>(null)
        private set
    var lines by mutableStateOf<List<BillLine>>(emptyList())
        private set
    /** Computed bill totals. Default empty. */
    var totals by mutableStateOf(BillTotals.EMPTY)
        private set
    /** The active bill's reprint-access token (null until known). */
    var token by mutableStateOf<String?>(null)
        private set
    var openOrders by mutableStateOf<List<Bill>>(emptyList())
        private set
    /** Open bills whose KOT has been sent. */
    var kotSentBills by mutableStateOf<Set<Long>>(emptySet())
        private set
    var customer by mutableStateOf<Customer?>(null)
    var customerDialogOpen by mutableStateOf(false)
    /** The bill-level kitchen note, held while no bill exists. */
    var pendingNote: String = ""

    var waiters by mutableStateOf<List<Waiter>>(emptyList())
        private set
    var allWaiters by mutableStateOf<List<Waiter>>(emptyList())
        private set
    var kotCards by mutableStateOf<List<KotCard>>(emptyList())
        private set
    var selfOrders by mutableStateOf<List<SelfOrder>>(emptyList())
        private set

    var reminders by mutableStateOf<List<Reminder>>(emptyList())
        private set
    var customerDays by mutableStateOf<List<CustomerDay>>(emptyList())
        private set

    var dueCustomers by mutableIntStateOf(0)
        private set

    /** Transient footer message. */
    private var messageState by mutableStateOf<String?>(null)
    private var messageIsError by mutableStateOf(false)

    /** True while the bill-sheet payment dialog is open. */
    var payOpen by mutableStateOf(false)

    // Applies the saved UI language before the first screen state is built.
    private val languageLoaded: Boolean = run {
        // Only the exact value "hi" selects Hindi. A missing or any other value selects the
        // default language.
        Lang.setHindi(repo.setting("ui.language") == "hi")
        true
    }

    // ── Navigation + reports/history ──────────────────────────────────────────
    /** Top-level screen; Billing by default. */
    private var screenState by mutableStateOf(Strings.TAB_BILLING)
    /** Non-null while an action awaits a manager approval. */
    var approvalTitle by mutableStateOf<String?>(null)
        private set
    var approvalError by mutableStateOf<String?>(null)
        private set

    /**
     * The date is taken once when this state is built. It does not roll over by itself when the
     * day changes.
     */
    var reportDate by mutableStateOf(repo.today())
        private set
    var dayBills by mutableStateOf<List<Bill>>(emptyList())
        private set
    var stockRows by mutableStateOf<List<StockRow>>(emptyList())
        private set
    /**
     * Both ends start as the same single day, so the first History range covers just that day.
     */
    var historyFrom by mutableStateOf(repo.today())
    var historyTo by mutableStateOf(repo.today())
    var historySearch by mutableStateOf("")
    // Filters for the History grid.
    var statusFilter by mutableStateOf<String?>(null)
    var paymentFilter by mutableStateOf<String?>(null)
    var typeFilter by mutableStateOf<OrderType?>(null)
    var customerFilter by mutableStateOf<Customer?>(null)
    // Bulk-selected bill ids.
    var selectedOrders by mutableStateOf<Set<Long>>(emptySet())
        private set
    var orderRows by mutableStateOf<List<OrderRow>>(emptyList())
        private set

    /** Bill id → its outstanding due amount. */
    var dueByBill by mutableStateOf<Map<Long, Double>>(emptyMap())
        private set
    var todayLowStock by mutableIntStateOf(0)
        private set

    var allCategories by mutableStateOf<List<Category>>(emptyList())
        private set
    var allMenuItems by mutableStateOf<List<MenuItem>>(emptyList())
        private set
    var allTables by mutableStateOf<List<RestaurantTable>>(emptyList())
        private set
    var menuSection by mutableStateOf(0)
    var allInventory by mutableStateOf<List<InventoryItem>>(emptyList())
        private set
    var allUsers by mutableStateOf<List<App_user>>(emptyList())
        private set

    /**
     * Kotlin runs initializers and init blocks in declaration order. Every property above is
     * already set when these calls run. Properties declared below this block get their initial
     * values only afterwards, so anything these calls write to them is replaced.
     */
    init {
        // The cloud message hook is attached before the loads below, so messages raised during
        // start-up reach the footer. It replaces any handler already set on this session.
        cloud?.onMessage = { text, isError ->
            messageState = text
            messageIsError = isError
        }
        setLoginUsers(repo.users())
        reloadMenu()
        reloadReports()
        refreshUnsynced()
        autoLoginOwner()
    }

    var setupVersion by mutableIntStateOf(0)
        private set

    var highlightTarget by mutableStateOf<String?>(null)

    var aggregatorIdText by mutableStateOf("")
    var aggregatorIdError by mutableStateOf<String?>(null)

    var openItemDialog by mutableStateOf(false)
    var openPricePick by mutableStateOf<MenuItem?>(null)

    /** Payment method picked on the quick-bill box. */
    var quickPay by mutableStateOf(PayChoice.CASH)
    /** ONLINE mode: the payment system key (blank = none). */
    var quickGateway by mutableStateOf("")
    var kotInfo by mutableStateOf<Map<Long, String>>(emptyMap())
        private set
    var selectedReport by mutableStateOf(ReportId.SUMMARY)

    // Short outlet reference id: generated once from a random UUID and persisted;
    // a failed save is ignored.
    val refId: String by lazy {
        // Computed on first read, not at construction. Example: a UUID string such as
        // "3f9a2c1e-..." loses its hyphens, is cut to seven characters and upper-cased, giving
        // "3F9A2C1". If the save fails, the next process run reads no setting and generates a
        // different id.
        repo.setting("outlet.ref_id")
            ?: UUID.randomUUID().toString().filter { it.isLetterOrDigit() }.take(7).uppercase().also {
                runCatching { repo.putSetting("outlet.ref_id", it) }
            }
    }

    // ── settlement (pay dialog) ──
    var tipText by mutableStateOf("")
    var paidText by mutableStateOf("")
    var settlementText by mutableStateOf("")
    var customerRows by mutableStateOf<List<CustomerRow>>(emptyList())
        private set
    // ── Cash Drawer ──
    var cashSummary by mutableStateOf<CashSummary?>(null)
        private set
    var cashEntries by mutableStateOf<List<CashEntry>>(emptyList())
        private set
    // ── Settings ──
    var gstMode by mutableStateOf(repo.gstMode())
        private set
    // ── Import ──
    private var importPreview by mutableStateOf<ImportPreview?>(null)
    var importFileName by mutableStateOf("")
        private set
    /**
     * This is a plain field outside Compose state. The UI is notified only through importPreview
     * and importFileName.
     */
    private var importPhotos: Map<String, File> = emptyMap()
    // ── Purchases ──
    var vendorRows by mutableStateOf<List<VendorRow>>(emptyList())
        private set

    var salesImport by mutableStateOf<SalesImport?>(null)
    var salesImportFile by mutableStateOf("")

    var photoVersion by mutableStateOf(0)
        private set
    var whatsAppVersion by mutableStateOf(0)
        private set
}
