package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.ImageStore
import com.pos.core.data.PosRepository
import com.pos.core.data.ReportService
import com.pos.core.data.Role
import com.pos.core.db.App_user
import java.io.File
import java.time.LocalDate

/**
 * Screen state for the desktop till. Most fields are Compose state, so writing one recomposes
 * whatever read it. The kitchen-display hooks default to no-ops, while the reprint, print, export
 * and self-order hooks must be supplied.
 */
class PosState(
    private val repo: PosRepository,
    private val reports: ReportService,
    private val demo: DemoMode,
    private val backupNow: (() -> File)? = null,

    /** Count of bills not yet synced upstream. */
    private val unsyncedCount: () -> Int,

    /** Kitchen-display hooks, by order id. */
    private val onKotSent: (orderId: Long, round: Long) -> Unit = { _, _ -> },
    private val onBillSettled: (orderId: Long) -> Unit = {},
    private val onBillCancelled: (orderId: Long) -> Unit = {},
    private val onItemVoided: (orderId: Long) -> Unit = {},

    /** Reprint hooks, by order id. */
    private val onReprint: (orderId: Long) -> Unit,
    private val onReprintKot: (orderId: Long) -> Unit,

    /** Fires when a bill's customer copy is printed. */
    private val onBillPrinted: (orderId: Long) -> Unit,

    /** Optional device outputs; null when none are wired. */
    private val devices: DeviceServices? = null,

    /** App-managed export folder for generated files (e.g. the sales-import template). */
    private val exportDir: () -> File,

    /** How long a toast stays up before it clears. */
    private val toastMillis: Long,

    /** Optional cloud session; null when none is configured. */
    private val cloud: CloudSession? = null,

    /** Fires when new self-orders arrive. */
    private val onNewSelfOrders: () -> Unit,

    private val images: ImageStore,
    private val whatsApp: WhatsAppService?,
) {

    // The KEY_ strings name saved settings. Changing one's text leaves any value saved under the
    // old text unread.
    companion object {
        /**
         * Role.valueOf needs an exact, case-sensitive match and throws on anything else.
         * runCatching turns an unknown or misspelt stored role into CASHIER instead of failing
         * sign-in.
         */
        fun roleOf(u: App_user): Role = runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)

        const val KEY_PIN_ON_START = "security.pin_on_start" // PIN every time the app opens

        /** Saved interface language and its values. */
        const val KEY_LANGUAGE = "ui.language"
        /**
         * Values stored under KEY_LANGUAGE, as ISO 639-1 codes.
         */
        const val LANG_HINDI = "hi"
        const val LANG_ENGLISH = "en"

        /** Analytics event names. */
        const val EV_APP_ERROR = "app_error"
        /**
         * Event names are compared as exact strings, so renaming one starts a separate series of
         * events.
         */
        const val EV_PRINTER_ERROR = "printer_error"
        const val EV_SYNC_ERROR = "sync_error"
        const val EV_SCREEN = "screen_view"
        const val EV_NEEDS_TABLE = "item_needs_table"
        const val EV_PIN_WRONG = "pin_wrong"
        const val EV_STAFF_LOGIN = "staff_login"
        const val EV_ORDER_CREATED = "order_created"
        const val EV_KOT = "kot_sent"
        const val EV_ORDER_SETTLED = "order_settled"
        const val EV_ORDER_CANCELLED = "order_cancelled"
        const val EV_QR_RECEIVED = "qr_order_received"
        const val EV_QR_ACCEPTED = "qr_order_accepted"
        const val EV_QR_REJECTED = "qr_order_rejected"
        const val EV_RECEIPT = "customer_receipt"
        const val EV_PHOTO = "item_photo"

        /** "Counter-only" latch: set when the owner picks counter-only on the Setup checklist. */
        const val KEY_COUNTER_ONLY = "setup.counter_only"

        /** True once the owner dismisses the whole setup checklist for good ("don't show again"). */
        const val KEY_SETUP_HIDDEN = "setup.checklist_hidden"

        /** True once the owner chooses "skip" on the Staff setup step. */
        const val KEY_STAFF_SKIPPED = "setup.staff_skipped"

        /** A Home "Setup" chip the owner clicked, for the screen to highlight.
         *  [HL_MENU_ADD] is the "+" on the Home menu's category rail. */
        const val HL_MENU_ADD = "hl.menu_add"
        /**
         * Values for highlightTarget, naming the Setup chip the owner clicked.
         */
        const val HL_PRINTER = "hl.printer"
        const val HL_STAFF = "hl.staff"

        /** Home "Setup" chip ids — the keys on the row of outlet checks in the Billing view. */
        const val SETUP_MENU = "menu"
        /**
         * Ids for the Setup chips on the Billing view's outlet-check row.
         */
        const val SETUP_SEATING = "seating"
        const val SETUP_PRINTER = "printer"
        const val SETUP_STAFF = "staff"
        const val SETUP_FIRST_BILL = "first_bill"

        /** The reporting code prefix of a table, e.g. `T07`. */
        const val TABLE_PREFIX = "T"

        /** App-wide (PC-local) memory of the GST % last chosen on the Menu screen, so a new
         *  item's Tax group starts at the user's usual slab. */
        const val KEY_LAST_ITEM_GST = "menu.last_item_gst_bp"

        /** Cap on how many tables can be added at once. */
        const val MAX_TABLES_AT_ONCE = 100

        /** Highest real day index a demo run has been anchored on. */
        const val KEY_DEMO_MAX_SEEN = "demo.max_seen_day"

        /** The outlet's permanent reference number (see [refId]), persisted once minted. */
        const val KEY_REF_ID = "outlet.ref_id"

        /** Number of digits in the outlet reference number. */
        private const val REF_ID_LENGTH = 7

        /** How far back the "Due Bills" window reaches when no From date is given. */
        const val DUE_LOOKBACK_YEARS = 5L

        /** -1 = "Favourites": menu items starred via [toggleFavourite]. */
        const val FAVOURITES = -1L
    }

    /** True once startup found users — drives the first screen (sign-in vs first-run). */
    private var hasUsers by mutableStateOf<Boolean?>(null)

    /** Whether the "security.pin_on_start" toggle is currently ON. Loaded in [loadSignIn]. */
    private var pinOnStartSetting by mutableStateOf(false)

    // --- Auth ---
    private var loginUsers by mutableStateOf<List<App_user>>(emptyList())

    /** Who's on till — set at [enterApp]; null if the app booted with no users. */
    private var user by mutableStateOf<App_user?>(null)

    /** Visible sign-in error (e.g. a bad PIN); null when there is none. */
    private var loginError by mutableStateOf<String?>(null)

    // --- Billing ---
    /** The outlet this till is logged into; the report header prints its name from here. */
    private var outlet by mutableStateOf<Outlet?>(null)

    /** Unsynced session bill count, for the sync-status dot. */
    private var unsynced by mutableIntStateOf(Int.MAX_VALUE)
    // menu and tables hold active rows only. The Edit Menu lists further down keep the inactive
    // ones too.
    private var categories by mutableStateOf<List<MenuCategory>>(emptyList())
    private var menu by mutableStateOf<List<MenuItem>>(emptyList())
    private var tables by mutableStateOf<List<DineTable>>(emptyList())

    /** Priced option groups per item id, for the picker ([requestItem]). */
    private var itemsWithOptions by mutableStateOf<Map<Long, MenuItemWithOptions>>(emptyMap())

    /** A picked item waiting for its option groups: (item, groups, remaining quantity). Drives
     *  the options dialog; cleared on confirm ([confirmOptions]) or cancel. */
    private var optionPick by mutableStateOf<Triple<MenuItem, List<MenuItemWithOptions>, Int>?>(null)

    /** What's typed since the last item entry — the Menu tab's command line. */
    private var codeInput by mutableStateOf("")
    // Starts at -1, the same value as FAVOURITES, so the category rail opens on Favourites rather
    // than on a real category.
    private var selectedCategoryState by mutableStateOf(-1L)
    private var search by mutableStateOf("")
    private var orderType by mutableStateOf(OrderType.DINE_IN)
    private var tableId by mutableStateOf<Long?>(null)
    private var bill by mutableStateOf<ServiceBill?>(null)
    private var lines by mutableStateOf<List<BillLine>>(emptyList())
    private var totals by mutableStateOf<Totals?>(null)

    /** Token for the current bill; null when none is in progress. */
    private var token by mutableStateOf<TokenInfo?>(null)

    /** Open bills for the list at the bottom left. */
    private var openOrders by mutableStateOf<List<ServiceBill>>(emptyList())

    /** Bill ids with at least one active (non-voided) KOT round. */
    private var kotSentBills by mutableStateOf<Set<Long>>(emptySet())

    // --- Customer & advance ---
    private var customer by mutableStateOf<Customer?>(null)
    private var customerDialogOpen by mutableStateOf(false)

    /** Covers + waiter the next NEW dine-in bill inherits (0 = unanswered). */
    private var pendingCovers: Long = 0
    // pendingCovers, pendingWaiter and pendingNote are plain fields, not Compose state, so writing
    // them never triggers recomposition. Nothing on screen should read them directly.
    private var pendingWaiter: Long? = null

    /** The order note the next NEW bill inherits, typed before any line exists. */
    private var pendingNote: String = ""

    /** Active staff the bill's "Lock to" picker offers, and the full staff list. */
    private var waiters by mutableStateOf<List<WaiterOption>>(emptyList())
    private var allWaiters by mutableStateOf<List<WaiterOption>>(emptyList())

    /** Kitchen Order Tracking cards. */
    private var kotCards by mutableStateOf<List<KotCard>>(emptyList())

    /** Self-order tiles on the Menu screen, waiting to be accepted or rejected. */
    private var selfOrders by mutableStateOf<List<CapturedTicket>>(emptyList())

    /** Floor tables in a payment-reminder window — drives the tables-screen flash. */
    var reminders by mutableStateOf<List<TableReminder>>(emptyList())

    /** Customer purchase days (payment-reminder WhatsApp source). */
    private var customerDays by mutableStateOf<List<CustomerPurchaseDay>>(emptyList())

    /** Count behind the Billing-screen due-bills badge. */
    private var dueCustomers by mutableIntStateOf(0)

    // --- WhatsApp ---
    private var messageState by mutableStateOf<MessageState?>(null)

    /** True when [messageState] carries an error to show inside the WhatsApp modal. */
    private var messageIsError by mutableStateOf(false)

    // --- Payment modal ---
    var payOpen by mutableStateOf(false)

    /** Whether the saved interface language has been loaded. */
    private val languageLoaded = false

    // --- Navigation ---
    private var screenState by mutableStateOf<Any>(Screen.Billing)

    // --- Owner approval (PIN gate + alerts) ---
    /** Title of the direct "needs owner approval" dialog; null when it is closed. */
    private var approvalTitle by mutableStateOf<String?>(null)

    /** Last wrong-PIN message inside the owner-PIN modal; null => field looks normal. */
    private var approvalError by mutableStateOf<String?>(null)

    /** The action to run once the owner PIN (direct dialog) is verified. */
    private var pendingApproval: ((String) -> Unit)? = null

    // --- Reports ---
    private var reportDate by mutableStateOf(LocalDate.now())
    // The selected report day's bills and stock rows, both tied to reportDate.
    private var dayBills by mutableStateOf<List<com.pos.core.data.DayBill>>(emptyList())
    private var stockRows by mutableStateOf<List<StockRow>>(emptyList())

    // Order History inputs (persist across re-runs).
    private var historyFrom by mutableStateOf(LocalDate.now())
    // Both ends start on today, so Order History first covers a single day.
    private var historyTo by mutableStateOf(LocalDate.now())
    private var historySearch by mutableStateOf("")
    private var statusFilter by mutableStateOf<String?>(null)
    private var paymentFilter by mutableStateOf<String?>(null)
    private var typeFilter by mutableStateOf<String?>(null)
    private var customerFilter by mutableStateOf<String?>(null)

    // Selected bill ids — survives report re-runs.
    private var selectedOrders by mutableStateOf<Set<Long>>(emptySet())

    // Cached re-run of the running session's bills (Order History auto-load).
    private var orderRows by mutableStateOf<List<ServiceBill>>(emptyList())

    // Session-bill id -> outstanding due (only >0).
    private var dueByBill by mutableStateOf<Map<Long, Double>>(emptyMap())

    /** Low-stock count for today. */
    private var todayLowStock by mutableIntStateOf(0)

    // --- Edit Menu ---
    // Every row incl. inactive (the active-only [menu] above feeds billing).
    private var allCategories by mutableStateOf<List<MenuCategory>>(emptyList())
    // Includes inactive items, unlike the billing menu.
    private var allMenuItems by mutableStateOf<List<MenuItem>>(emptyList())

    /** Every floor table, active or not; the billing screen reads the active-only [tables]. */
    private var allTables by mutableStateOf<List<DineTable>>(emptyList())

    /** Menu & Categories left-list selection: 1 "Menu Categories", 2 "Menu Seating". */
    private var menuSection by mutableStateOf(1)
    private var allInventory by mutableStateOf<List<InventoryRow>>(emptyList())

    // --- Users admin ---
    private var allUsers by mutableStateOf<List<App_user>>(emptyList())

    // --- Setup outlet checks (Home → "Setup" chips on the Billing view) ---

    /** Bumped to (re)load the existence checks + counter-only flag. */
    private var setupVersion by mutableIntStateOf(0)

    // --- Home-tab shortcut (Home → "Setup" chips) ---
    /** The setup target to highlight (one of the HL_ keys); null when none. */
    private var highlightTarget by mutableStateOf<String?>(null)

    // The aggregator id as typed, paired with the error shown under it. A null error means nothing
    // is flagged.
    private var aggregatorIdText by mutableStateOf("")
    private var aggregatorIdError by mutableStateOf<String?>(null)
    private var openItemDialog by mutableStateOf(false)
    // The open-priced item waiting for a price, or null when no price is being picked.
    private var openPricePick by mutableStateOf<MenuItem?>(null)
    private var quickPay by mutableStateOf<String?>(null)
    private var quickGateway by mutableStateOf<String?>(null)
    // The KOT card whose details are open, or null when none is.
    private var kotInfo by mutableStateOf<KotCard?>(null)
    private var selectedReport by mutableStateOf<String?>(null)

    /** The outlet's permanent reference number, read or minted on first use. */
    private val refId: String by lazy { ensureRefId() }

    // The payment fields are held as the typed text, so an empty or half-typed entry stays exactly
    // as entered.
    private var tipText by mutableStateOf("")
    private var paidText by mutableStateOf("")
    private var settlementText by mutableStateOf("")
    // Customer rows for the customer list.
    private var customerRows by mutableStateOf<List<Customer>>(emptyList())
    private var cashSummary by mutableStateOf<CashSummary?>(null)
    // Cash-drawer entries, with their summary held just above.
    private var cashEntries by mutableStateOf<List<CashEntry>>(emptyList())
    private var gstMode by mutableStateOf<String?>(null)
    // null means no import is being previewed. An empty list is a separate state: a file was read
    // but produced no items.
    private var importPreview by mutableStateOf<List<MenuItem>?>(null)
    private var importFileName by mutableStateOf<String?>(null)

    /** Photos picked for the menu import, by file name. */
    private var importPhotos: Map<String, File> = emptyMap()
    // Vendor rows for the vendor screen.
    private var vendorRows by mutableStateOf<List<VendorRow>>(emptyList())
    // null means no sales import is loaded, which is distinct from an empty list.
    private var salesImport by mutableStateOf<List<ServiceBill>?>(null)
    private var salesImportFile by mutableStateOf<String?>(null)

    /** Bumped to refresh item photos and WhatsApp state. */
    private var photoVersion by mutableStateOf(0)
    // These are version counters: only a change of value matters, so bump them rather than setting
    // a fixed number.
    private var whatsAppVersion by mutableStateOf(0)
}
