package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.AddonGroupInput
import com.pos.core.data.CashEntryType
import com.pos.core.data.CashSummary
import com.pos.core.data.ChannelTotal
import com.pos.core.data.CustomerAccount
import com.pos.core.data.CustomerDay
import com.pos.core.data.CustomerDetails
import com.pos.core.data.CustomerHistory
import com.pos.core.data.CustomerStatement
import com.pos.core.data.DiscountInput
import com.pos.core.data.GstMode
import com.pos.core.data.ImageStore
import com.pos.core.data.ImportPreview
import com.pos.core.data.KotCard
import com.pos.core.data.Loyalty
import com.pos.core.data.MenuImport
import com.pos.core.data.MenuOptions
import com.pos.core.data.OptionInput
import com.pos.core.data.OrderRow
import com.pos.core.data.OrderStatus
import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.data.PaymentMode
import com.pos.core.data.PaymentReminder
import com.pos.core.data.PosRepository
import com.pos.core.data.Report
import com.pos.core.data.ReportId
import com.pos.core.data.ReportService
import com.pos.core.data.Role
import com.pos.core.data.SalesImport
import com.pos.core.data.SalesImportPreview
import com.pos.core.data.SelfOrderView
import com.pos.core.data.StockDayRow
import com.pos.core.data.StockEntryType
import com.pos.core.data.VendorTotal
import com.pos.core.db.App_user
import com.pos.core.db.Bill
import com.pos.core.db.Bill_discount
import com.pos.core.db.Bill_item
import com.pos.core.db.Cash_entry
import com.pos.core.db.Category
import com.pos.core.db.Customer
import com.pos.core.db.CustomerSummaries
import com.pos.core.db.Day_end
import com.pos.core.db.Dining_table
import com.pos.core.db.Inventory_item
import com.pos.core.db.Menu_item
import com.pos.core.db.Option_recipe_line
import com.pos.core.db.QrCustomers
import com.pos.core.db.RecipeLinesWithNames
import com.pos.core.db.Vendor
import com.pos.core.db.VendorPurchases
import com.pos.core.db.Vendor_payment
import com.pos.core.db.Waiter
import com.pos.core.domain.BillTotals
import com.pos.core.printing.PrinterConfig
import com.pos.core.printing.PrinterRole
import com.pos.core.printing.PrinterType
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/**
 * Screen state for the desktop till. Most fields are Compose state, so writing one recomposes
 * whatever read it. The kitchen-display hooks default to no-ops, while the reprint, print and
 * self-order hooks must be supplied. Most setters are private, so changes have to go through
 * this class.
 */
class PosState(
    private val repo: PosRepository,
    private val reports: ReportService,
    private val demo: DemoMode,
    private val backupNow: (() -> File)? = null,

    /** Count of bills not yet synced upstream. */
    private val unsyncedCount: () -> Int,

    /** Kitchen-display hooks, by order id. */
    private val onKotSent: (billId: Long, kotNo: Long) -> Unit = { _, _ -> },
    private val onBillSettled: (orderId: Long) -> Unit = {},
    /** Called with the id of a cancelled bill. */
    private val onBillCancelled: (orderId: Long) -> Unit = {},
    /** Called with the id of a voided bill line. */
    private val onItemVoided: (billItemId: Long) -> Unit = {},

    /** Reprint hooks, by order id. */
    private val onReprint: (orderId: Long) -> Unit,
    private val onReprintKot: (orderId: Long) -> Unit,

    /** Fires when a bill's customer copy is printed. */
    private val onBillPrinted: (orderId: Long) -> Unit,

    /** Optional device outputs; null when none are wired. */
    val devices: DeviceServices? = null,

    /** App-managed export folder for generated files (e.g. the sales-import template). */
    private val exportDir: () -> File = { desktopDir() },

    /** How long a toast stays up before it clears. */
    val toastMillis: Long = 5_000L,

    /** Optional cloud session; null when none is configured. */
    val cloud: CloudSession? = null,

    /** Fires when new self-orders arrive. */
    private val onNewSelfOrders: () -> Unit,

    private val images: ImageStore,
    val whatsApp: WhatsAppService? = null,
) {

    // The KEY_ strings name saved settings. Changing one's text leaves any value saved under the
    // old text unread.
    companion object {
        /**
         * Role.valueOf needs an exact, case-sensitive match and throws on anything else.
         * runCatching turns an unknown or misspelt stored role into CASHIER instead of failing
         * sign-in.
         */
        fun roleOf(u: App_user): Role =
            runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)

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

        /** -1 = "Favourites": menu items marked as favourite (is_favorite). */
        const val FAVOURITES = -1L

        const val FAVOURITES_ID = -1L

        /** Max length of an aggregator order number. */
        const val AGGREGATOR_NO_MAX = 30
    }

    /**
     * True once startup found users — drives the first screen (sign-in vs first-run).
     * This value is read once at construction. It changes only through this class's own setter.
     */
    var hasUsers by mutableStateOf(repo.hasUsers())
        private set

    /**
     * Whether the "security.pin_on_start" toggle is currently ON.
     * PIN on start stays on unless the setting is exactly "false". A missing setting also counts
     * as on.
     */
    var pinOnStartSetting by mutableStateOf(repo.setting("security.pin_on_start") != "false")
        private set

    // --- Auth ---
    var loginUsers by mutableStateOf<List<App_user>>(emptyList())
        private set

    /** Who's on till — set at [login]; null if the app booted with no users. */
    var user by mutableStateOf<App_user?>(null)
        private set

    /** Visible sign-in error (e.g. a bad PIN); null when there is none. */
    var loginError by mutableStateOf<String?>(null)
        private set

    // --- Billing ---
    /** The outlet this till is logged into; the report header prints its name from here. */
    var outlet by mutableStateOf(repo.outletProfile())
        private set

    /**
     * Unsynced session bill count, for the sync-status dot.
     * This stays 0 until refreshUnsynced runs in init.
     */
    var unsynced by mutableIntStateOf(0)
        private set

    // ── data ──────────────────────────────────────────────────────────────────
    // menu and tables hold active rows only. The Edit Menu lists further down keep the inactive
    // ones too.
    var categories by mutableStateOf<List<Category>>(emptyList());    private set
    var menu by mutableStateOf<List<Menu_item>>(emptyList());          private set
    var tables by mutableStateOf<List<Dining_table>>(emptyList())
        private set

    /** Ids of menu items that have options configured. */
    var itemsWithOptions by mutableStateOf<Set<Long>>(emptySet())
        private set

    /** The item awaiting an option pick. */
    var optionPick by mutableStateOf<Menu_item?>(null)

    /** What's typed since the last item entry — the Menu tab's command line. */
    var codeInput by mutableStateOf("")

    // Backing state that lets the public setter also clear the search.
    private var selectedCategoryState by mutableStateOf<Long?>(null)
    /** Changing the category clears the search. */
    var selectedCategory: Long?
        get() = selectedCategoryState
        set(value) { selectedCategoryState = value; search = "" }
    var search by mutableStateOf("")
    var orderType by mutableStateOf(OrderType.DINE_IN)
        private set
    var tableId by mutableStateOf<Long?>(null)
        private set

    // current bill
    /** The live in-memory bill (if any). */
    var bill by mutableStateOf<Bill?>(null)
        private set
    var lines by mutableStateOf<List<Bill_item>>(emptyList()); private set
    /** Computed bill totals. Default empty. */
    var totals by mutableStateOf(BillTotals.EMPTY)
        private set

    /** Token for the current bill; null when none is in progress. */
    var token by mutableStateOf<Long?>(null); private set

    /** Open bills for the list at the bottom left. */
    var openOrders by mutableStateOf<List<Bill>>(emptyList())
        private set

    /** Bill ids with at least one active (non-voided) KOT round. */
    var kotSentBills by mutableStateOf<Set<Long>>(emptySet())
        private set

    // --- Customer & advance ---
    var customer by mutableStateOf<Customer?>(null)
        private set
    var customerDialogOpen by mutableStateOf(false)

    /** Covers + waiter the next NEW dine-in bill inherits (0 = unanswered). */
    private var pendingCovers by mutableStateOf(0L)
    private var pendingWaiter by mutableStateOf<Long?>(null)

    /** The order note the next NEW bill inherits, typed before any line exists. */
    private var pendingNote by mutableStateOf("")

    /** Active staff the bill's "Lock to" picker offers, and the full staff list. */
    var waiters by mutableStateOf<List<Waiter>>(emptyList())
        private set
    var allWaiters by mutableStateOf<List<Waiter>>(emptyList())
        private set

    /** Kitchen Order Tracking cards. */
    var kotCards by mutableStateOf<List<KotCard>>(emptyList())
        private set

    /** Self-order tiles on the Menu screen, waiting to be accepted or rejected. */
    var selfOrders by mutableStateOf<List<SelfOrderView>>(emptyList())
        private set

    var reminders by mutableStateOf<List<PaymentReminder>>(emptyList())
        private set
    var customerDays by mutableStateOf<List<Pair<Customer, CustomerDay>>>(emptyList())
        private set

    /** Count behind the Billing-screen due-bills badge. */
    private var dueCustomers by mutableIntStateOf(0)

    /** Transient footer message. */
    private var messageState by mutableStateOf<String?>(null)

    /** Toast text. Setting it marks it as a plain message; [warn] flags it as an error. */
    var message: String?
        get() = messageState
        set(value) {
            messageState = value
            // Any assignment, including one from warn, resets the error flag, so a plain message
            // never keeps a previous error's styling.
            messageIsError = false
        }
    var messageIsError by mutableStateOf(false)
        private set

    // --- Payment modal ---
    /** True while the bill-sheet payment dialog is open. */
    var payOpen by mutableStateOf(false)

    /** Whether the saved interface language has been loaded. */
    // Applies the saved UI language before the first screen state is built.
    private val languageLoaded: Boolean = run {
        // Only the exact value "hi" selects Hindi. A missing or any other value selects the
        // default language.
        Lang.hindi = repo.setting("ui.language") == "hi"
        true
    }

    // --- Navigation ---
    /** Top-level screen; Billing by default. */
    private var screenState by mutableStateOf(Strings.TAB_BILLING)

    /** The open tab. Leaving a tab clears its search inputs and reports the switch. */
    var screen: String
        get() = screenState
        set(value) {
            if (value != screenState) {
                search = ""
                codeInput = ""
                // The history search is reset only when it is non-empty.
                if (historySearch.isNotEmpty()) {
                    searchHistory("")
                }
            }
            if (value != screenState) {
                track("screen_view", "to" to value)
            }
            // This assignment comes after track, so the event's "screen" is the tab being left and
            // "to" is the new one.
            screenState = value
        }

    // --- Owner approval (PIN gate + alerts) ---
    /** Title of the direct "needs owner approval" dialog; null when it is closed. */
    var approvalTitle by mutableStateOf<String?>(null)
        private set

    /** Last wrong-PIN message inside the owner-PIN modal; null => field looks normal. */
    var approvalError by mutableStateOf<String?>(null)
        private set

    /** The action to run once the owner PIN (direct dialog) is verified. */
    private var pendingApproval: ((String) -> Unit)? = null

    // --- Reports ---
    /**
     * The date is taken once when this state is built. It does not roll over by itself when the
     * day changes.
     */
    var reportDate by mutableStateOf(repo.today())
        private set
    // The selected report day's bills and stock rows, both tied to reportDate.
    var dayBills by mutableStateOf<List<Bill>>(emptyList())
        private set
    var stockRows by mutableStateOf<List<StockDayRow>>(emptyList())
        private set

    // Order History inputs (persist across re-runs).
    /**
     * Both ends start as the same single day, so the first History range covers just that day.
     */
    var historyFrom by mutableStateOf(repo.today())
        private set
    // Both ends start on today, so Order History first covers a single day.
    var historyTo by mutableStateOf(repo.today())
        private set
    var historySearch by mutableStateOf("")
        private set
    // Filters for the History grid.
    var statusFilter by mutableStateOf<OrderStatus?>(null)
        private set
    var paymentFilter by mutableStateOf<PaymentMode?>(null)
        private set
    var typeFilter by mutableStateOf<OrderType?>(null)
        private set
    var customerFilter by mutableStateOf<Customer?>(null)
        private set

    // Selected bill ids — survives report re-runs.
    var selectedOrders by mutableStateOf<Set<Long>>(emptySet())

    // Cached re-run of the running session's bills (Order History auto-load).
    var orderRows by mutableStateOf<List<OrderRow>>(emptyList())
        private set

    // Session-bill id -> outstanding due (only >0).
    /** Amount still due, per bill id. */
    var dueByBill by mutableStateOf<Map<Long, Long>>(emptyMap())
        private set

    /** Low-stock count for today. */
    private var todayLowStock by mutableIntStateOf(0)
    val lowStockCount: Int get() = todayLowStock

    // --- Edit Menu ---
    // Every row incl. inactive (the active-only [menu] above feeds billing).
    var allCategories by mutableStateOf<List<Category>>(emptyList())
        private set
    // Includes inactive items, unlike the billing menu.
    var allMenuItems by mutableStateOf<List<Menu_item>>(emptyList())
        private set

    /** Every floor table, active or not; the billing screen reads the active-only [tables]. */
    var allTables by mutableStateOf<List<Dining_table>>(emptyList())
        private set

    /** Menu & Categories left-list selection: 1 "Menu Categories", 2 "Menu Seating". */
    var menuSection by mutableStateOf(1)
    var allInventory by mutableStateOf<List<Inventory_item>>(emptyList())
        private set

    // --- Users admin ---
    var allUsers by mutableStateOf<List<App_user>>(emptyList())
        private set

    // --- Setup outlet checks (Home → "Setup" chips on the Billing view) ---

    /** Bumped to (re)load the existence checks + counter-only flag. */
    var setupVersion by mutableIntStateOf(0)
        private set

    // --- Home-tab shortcut (Home → "Setup" chips) ---
    /** The setup target to highlight (one of the HL_ keys); null when none. */
    var highlightTarget by mutableStateOf<String?>(null)

    // The aggregator id as typed, paired with the error shown under it. A null error means nothing
    // is flagged.
    var aggregatorIdText by mutableStateOf("")
        private set
    var aggregatorIdError by mutableStateOf<String?>(null)
        private set
    var openItemDialog by mutableStateOf(false)
    // The open-priced item waiting for a price, or null when no price is being picked.
    var openPricePick by mutableStateOf<Menu_item?>(null)

    /** Payment method picked on the quick-bill box. */
    var quickPay by mutableStateOf(PayChoice.CASH)
    /** ONLINE mode: the payment system key (blank = none). */
    var quickGateway by mutableStateOf("")
    /** KOT id -> (KOT number, creation time) for the current bill; reloaded by refreshBill. */
    var kotInfo by mutableStateOf<Map<Long, Pair<Long, Long>>>(emptyMap())
        private set
    var selectedReport by mutableStateOf(ReportId.SUMMARY)

    /** The outlet's permanent reference number, read or minted on first use. */
    // Short outlet reference id: generated once from a random UUID and persisted;
    // a failed save is ignored.
    val refId: String by lazy {
        // Computed on first read, not at construction. Example: a UUID string such as
        // "3f9a2c1e-..." loses its hyphens, is cut to seven characters and upper-cased, giving
        // "3F9A2C1". If the save fails, the next process run reads no setting and generates a
        // different id.
        repo.setting("outlet.ref_id")
            ?: UUID.randomUUID().toString().filter { it.isLetterOrDigit() }.take(REF_ID_LENGTH).uppercase().also {
                runCatching { repo.putSetting("outlet.ref_id", it) }
            }
    }

    // ── settlement (pay dialog) ──
    // The payment fields are held as the typed text, so an empty or half-typed entry stays exactly
    // as entered.
    var tipText by mutableStateOf("")
    var paidText by mutableStateOf("")
    var settlementText by mutableStateOf("")
    /**
     * Setters are private, so the UI only observes these lists and changes them through the reload
     * methods.
     */
    // Customer rows for the customer list.
    var customerRows: List<CustomerSummaries> by mutableStateOf(emptyList())
        private set
    // ── Cash Drawer ──
    var cashSummary: CashSummary? by mutableStateOf(null)
        private set
    // Cash-drawer entries, with their summary held just above.
    var cashEntries: List<Cash_entry> by mutableStateOf(emptyList())
        private set
    // ── Settings ──
    /** GST display mode. */
    var gstMode by mutableStateOf(repo.gstMode())
        private set

    // ── Import ──
    // ---- menu import --------------------------------------------------------
    // null means no import is being previewed. An empty list is a separate state: a file was read
    // but produced no items.
    private val importPreviewState = mutableStateOf<ImportPreview?>(null)
    /**
     * Backed by Compose state so the preview dialog recomposes when this changes.
     */
    var importPreview: ImportPreview?
        get() = importPreviewState.value
        set(v) { importPreviewState.value = v }

    private val importFileNameState = mutableStateOf("")
    var importFileName: String
        get() = importFileNameState.value
        set(v) { importFileNameState.value = v }

    /**
     * Keyed by photoKey. Kept as a plain field because the UI doesn't display it.
     * This is a plain field outside Compose state. The UI is notified only through importPreview
     * and importFileName.
     */
    private var importPhotos: Map<String, File> = emptyMap()

    // ── Purchases ──
    // Vendor rows for the vendor screen.
    var vendorRows: List<VendorTotal> by mutableStateOf(emptyList())
        private set

    // null means no sales import is loaded, which is distinct from an empty list.
    /** The previewed outside-sales import, null = none. */
    var salesImport: SalesImportPreview? by mutableStateOf(null)

    /** The previewed import file's name. */
    var salesImportFile: String by mutableStateOf("")

    /** Bumped to refresh item photos and WhatsApp state. */
    // Bumped by photosChanged(), so readers recompose.
    var photoVersion by mutableStateOf(0)
        private set

    /** The bytes of a stored menu photo, or null when it isn't here (yet). */
    fun photoBytes(name: String): ByteArray? = runCatching { images.file(name).takeIf { it.exists() }?.readBytes() }.getOrNull()

    // These are version counters: only a change of value matters, so bump them rather than setting
    // a fixed number.
    // Bumped by whatsAppChanged(), so readers recompose.
    var whatsAppVersion by mutableStateOf(0)
        private set

    // An empty string when no one is logged in.
    val actor: String get() = user?.name.orEmpty()
    // Falls back to cashier when no user is logged in, as well as for unknown role names.
    val role: Role get() = user?.let { roleOf(it) } ?: Role.CASHIER
    // Always false when no one is logged in, even though role then reads as cashier. Roles are
    // compared by their enum declaration order.
    fun can(min: Role) = user != null && role >= min

    // 0 when no customer is selected or the lookup fails
    val customerAdvance: Long get() = customer?.let { c -> runCatching { repo.advanceBalance(c.id) }.getOrDefault(0L) } ?: 0L
    // Does nothing when no customer is selected.
    fun refreshCustomer() { customer = customer?.let { repo.customer(it.id) } }
    // Asks the repository again on every read, with nothing cached. It is 0 when no customer is
    // selected or the lookup throws.
    val customerDue: Long get() = customer?.let { c -> runCatching { repo.customerDue(c.id) }.getOrDefault(0L) } ?: 0L

    /** Optionally shows [text] as an error and reports it as [event] with the current order context. */
    fun warn(
        text: String,
        event: String = "app_error",
        details: Map<String, String> = emptyMap(),
        show: Boolean = true,
    ) {
        if (show) {
            // The text must be set before the flag, because the message setter clears
            // messageIsError.
            message = text
            messageIsError = true
        }
        // The event is sent even when show is false, and the text is cut to 200 characters.
        track(
            event,
            "message" to text.take(200),
            "has_order" to (bill != null).toString(),
            "lines" to lines.size.toString(),
            *details.toList().toTypedArray(),
        )
    }

    /** Sends an event to the cloud session, if any; failures are ignored. */
    fun track(name: String, vararg params: Pair<String, String>) {
        val c = cloud ?: return
        // Later pairs replace earlier keys, so a param named "screen", "order_type" or "role"
        // overrides the default context value.
        runCatching {
            c.track(
                name,
                mapOf(
                    "screen" to screenState,
                    "order_type" to orderType.name,
                    "role" to role.name,
                ) + params,
            )
        }
    }

    fun setHindi(on: Boolean) {
        try {
            // Tab labels depend on the language, so the open tab is looked up again after switching.
            val tabs = {
                listOf(
                    Strings.TAB_TABLES,
                    Strings.TAB_BILLING,
                    Strings.TAB_BILLS,
                    Strings.TAB_KOT,
                    Strings.TAB_CUSTOMERS,
                    Strings.TAB_CASH,
                    Strings.TAB_INVENTORY,
                    Strings.TAB_MENU,
                    Strings.TAB_REPORTS,
                    Strings.TAB_SETTINGS,
                    Strings.TAB_WHATSAPP,
                )
            }
            // The index is taken before the language changes, since the tab labels are then looked
            // up again in the new language. A screen not in the list (-1) is left as it is.
            val open = tabs().indexOf(screenState)
            // The language switches in memory before it is saved, so a failed putSetting still
            // leaves it switched.
            Lang.hindi = on
            repo.putSetting("ui.language", if (on) "hi" else "en")
            if (open >= 0) {
                // This writes screenState directly, so the screen setter does not clear the search
                // inputs or send a screen_view event.
                screenState = tabs()[open]
            }
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun completeOnboarding(
        profile: OutletProfile,
        ownerName: String,
        pin: String,
        askPinOnStart: Boolean = true,
    ) = try {
            // All checks run before any write, so bad input saves nothing; a failed require lands
            // in the catch below and is shown as a warning.
            require(profile.name.isNotBlank()) { Strings.NAME_REQUIRED }
            require(isValidGstin(profile.gstin)) { "GSTIN must be 15 characters like 27ABCDE1234F1Z5" }
            require(ownerName.isNotBlank()) { Strings.NAME_REQUIRED }
            require(isValidPin(pin)) { Strings.PIN_INVALID }
            repo.addUser(ownerName, Role.OWNER, pin, ownerName.trim())
            repo.saveOutletProfile(profile, ownerName.trim())
            repo.putSetting("security.pin_on_start", askPinOnStart.toString())
            pinOnStartSetting = askPinOnStart
            outlet = repo.outletProfile()
            hasUsers = repo.hasUsers()
            loginUsers = repo.users()
            autoLoginOwner()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            // Runs whether onboarding succeeded or failed.
            refreshUnsynced()
        }

    /** Is there any login user other than the owner? */
    val hasStaff: Boolean get() = loginUsers.any { roleOf(it) != Role.OWNER }

    /**
     * Whether the login screen is shown on start: when the owner turned the
     * PIN on, or as soon as there is staff besides the owner.
     */
    val pinRequiredOnStart: Boolean get() = pinOnStartSetting || hasStaff

    /** Owner-only. */
    fun setPinOnStart(on: Boolean) = try {
        // A non-owner fails this check, which is caught below, so nothing is saved.
        check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
        repo.putSetting("security.pin_on_start", on.toString())
        pinOnStartSetting = on
        message = Strings.SAVED
        allCategories = repo.allCategories()
        allMenuItems = repo.allMenuItems()
        allTables = repo.allTables()
        allInventory = repo.allInventoryItems()
        // The full user list is loaded only for the owner role and above.
        if (role >= Role.OWNER) allUsers = repo.allUsers()
        loginUsers = repo.users()
        reloadMenu()
        reloadReports()
    } catch (e: Exception) {
        warn(e.message ?: e.toString())
    } finally {
        refreshUnsynced()
    }

    val setupHidden: Boolean get() = repo.setting("setup.checklist_hidden") == "true"

    /** The outlet runs without tables (Pick Up / Delivery only). */
    val counterOnly: Boolean get() = repo.setting("setup.counter_only") == "true"

    /** The first-run checklist, each step read from the current data and settings. */
    fun setupSteps(): List<SetupStep> {
        // Null when the setting is missing or not a number; then every menu item counts toward the
        // menu step.
        val openItem = repo.setting("menu.open_item_id")?.toLongOrNull()
        // One role with a printer other than NONE is enough to complete the step.
        val printerConfigured = PrinterRole.entries
            .any { PrinterConfig.load(repo, it).type !=
                PrinterType.NONE }
        return listOf(
            SetupStep(
                "menu", Strings.SETUP_MENU,
                "Import your Excel menu (Petpooja export works) or add items one by one.",
                // the open item alone does not count as a menu
                menu.any { it.id != openItem },
            ),
            SetupStep(
                "seating", Strings.SETUP_SEATING,
                "Add tables floor by floor, or choose counter only (Pick Up / Delivery).",
                tables.isNotEmpty() || repo.setting("setup.counter_only") == "true",
            ),
            SetupStep(
                "printer", Strings.SETUP_PRINTER,
                "Thermal printer for bills and KOT (USB or network).", printerConfigured,
            ),
            SetupStep(
                "staff", Strings.SETUP_STAFF,
                "Cashier or manager with their own PIN. Skip if you bill yourself.",
                hasStaff || waiters.isNotEmpty() ||
                    repo.setting("setup.staff_skipped") == "true",
                true,
            ),
            SetupStep(
                "first_bill", Strings.SETUP_FIRST_BILL,
                "Pick Up \u2192 tap items \u2192 Settle & Save.",
                repo.hasPaidBills(),
            ),
        )
    }

    /** Stores a checklist choice and bumps [setupVersion]. */
    private fun saveSetupChoice(key: String) = try {
        repo.putSetting(key, "true")
        // Bumped only after the write succeeds. Settings are not Compose state, so this counter is
        // what tells the UI to read the checklist again.
        setupVersion += 1
    } catch (e: Exception) {
        warn(e.message ?: e.toString())
    } finally {
        refreshUnsynced()
    }

    fun markCounterOnly() = saveSetupChoice("setup.counter_only")

    fun skipStaff() = saveSetupChoice("setup.staff_skipped")

    fun hideSetup() = saveSetupChoice("setup.checklist_hidden")

    private fun autoLoginOwner() {
        // Signs in only when nobody is signed in, no PIN is needed on start, and the owner is the
        // one and only login user; singleOrNull gives null for zero users or several.
        if (user == null && !pinRequiredOnStart) loginUsers.singleOrNull()
            ?.takeIf { roleOf(it) == Role.OWNER }?.let { startAs(it) }
    }

    fun login(userId: Long, pin: String): Boolean {
        val u = try {
            repo.login(userId, pin)
        } catch (e: Exception) {
            loginError = e.message ?: e.toString()
            return false
        }
        // A null user means the PIN did not match, while an exception means the lookup itself
        // failed; only the null case is tracked as a wrong PIN.
        if (u == null) {
            loginError = Strings.WRONG_PIN
            track("pin_wrong")
            return false
        }
        startAs(u)
        track("staff_login", "user_role" to roleOf(u).name)
        return true
    }

    private fun startAs(u: App_user) {
        loginError = null
        user = u
        message = null
        reloadMenu()
        reloadReports()
        refreshUnsynced()
        refreshSelfOrders()
        refreshAlerts()
        // The screen switches last, after the data for the new user has been reloaded.
        screen = homeScreen
    }

    fun logout() {
        user = null
        screen = Strings.TAB_BILLING
        message = null
        // A logged-out till must not keep showing an open bill.
        bill = null
        token = null
        customer = null
        payOpen = false
        // Drops any action still waiting for a PIN, so it cannot later run under the next user's
        // session.
        dismissApproval()
        refreshBill()
        loginUsers = repo.users()
    }

    // ─── approvals ───
    /**
     * A manager or above runs [action] straight away; anyone else is asked for
     * a manager's PIN first. [action] gets the name of whoever approved.
     */
    fun withApproval(title: String, action: (String) -> Unit) {
        // With nobody signed in, the action is dropped without asking for a PIN.
        val u = user ?: return
        if (roleOf(u) >= Role.MANAGER) {
            try {
                action(u.name)
            } catch (e: Exception) {
                warn(e.message ?: e.toString())
            } finally {
                refreshUnsynced()
            }
            return
        }
        // Only one action can wait at a time; a second request replaces the first.
        pendingApproval = action
        approvalError = null
        approvalTitle = title
    }

    fun submitApproval(pin: String) {
        val approver = repo.approve(pin, Role.MANAGER)
        // A wrong PIN keeps the pending action and title, so the dialog stays up and the PIN can
        // be tried again.
        if (approver == null) {
            approvalError = Strings.WRONG_PIN
            return
        }
        // The pending action is read before dismissApproval clears it; in the other order it would
        // always be null and the approved action would never run.
        val action = pendingApproval
        dismissApproval()
        if (action != null) try {
            action(approver.name)
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun dismissApproval() {
        pendingApproval = null
        approvalTitle = null
        approvalError = null
    }

    /** Billing stops once the demo has expired. */
    val billingBlocked: Boolean get() = demo.isExpired(demoToday())
    fun demoDaysLeft(): Long = demo.daysLeft(demoToday())

    /**
     * Demo runs never let the day go backwards: the latest day seen is stored, so setting the
     * clock back still returns that stored day. An unreadable stored value counts as none.
     */
    private fun demoToday(): LocalDate {
        if (!demo.enabled) return repo.today()
        val seen = repo.setting("demo.max_seen_day")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val clock = repo.today()
        // For example, a stored day of the 10th and a clock reading the 8th returns the 10th.
        if (seen != null && !clock.isAfter(seen)) return seen
        // A failed write is ignored; the clock day is still returned for this call.
        runCatching { repo.putSetting("demo.max_seen_day", clock.toString()) }
        return clock
    }

    // ---------- selectors ----------

    val visibleMenu: List<Menu_item>
        get() {
            val q = search.trim().lowercase()
            return menu.filter { item ->
                val catOk = selectedCategory == null || item.category_id == selectedCategory ||
                    (selectedCategory == FAVOURITES_ID && item.is_favorite == 1L)
                // An empty query matches every item. Names match anywhere, while short codes match
                // only as a prefix and a null code acts as empty.
                val qOk = q.isEmpty() || item.name.lowercase().contains(q) ||
                    (item.short_code ?: "").lowercase().startsWith(q)
                catOk && qOk
            }
        }

    fun reloadMenu() {
        cloud?.menuChanged()
        categories = repo.categories()
        menu = repo.menuItems()
        tables = repo.tables()
        itemsWithOptions = repo.itemsWithOptions()
        // Favourites become the default only when no category is picked yet, so a user's own pick
        // survives a reload.
        if (selectedCategoryState == null && menu.any { it.is_favorite == 1L }) selectedCategoryState = FAVOURITES_ID
        waiters = repo.waiters()
    }

    /** true when at least one menu item is marked as a favourite. */
    val hasFavourites: Boolean get() = menu.any { it.is_favorite == 1L }

    /** ORDER-TYPE selection. A saved tableless bill that moves to or from an online
     *  type is retyped in place; otherwise the current bill is left and a new order
     *  of the chosen type starts. */
    fun chooseOrderType(type: OrderType) {
        // Retype in place only for a saved tableless bill that moves into or out of an online
        // type. Switching between two non-online types, or to dine-in, starts a new order instead.
        bill?.let { b ->
            if (b.table_id == null && type != OrderType.DINE_IN &&
                (type.isOnline() || OrderType.of(b.order_type)?.isOnline() == true)
            ) {
                try {
                    // The repository call comes first, so if it throws, orderType and the pay
                    // choice keep their old values.
                    repo.setOrderType(b.id, type, actor)
                    orderType = type
                    token = null
                    applyPayDefault()
                    refreshBill()
                } catch (e: Exception) {
                    warn(e.message ?: e.toString())
                } finally {
                    refreshUnsynced()
                }
                // Skip the new-order reset below, because the same bill stays on screen.
                return
            }
        }
        orderType = type
        if (type != OrderType.DINE_IN) {
            // A table does not exist for this order — clear any stale pick.
            tableId = null
        }
        // Only auto-open the TABLES screen if the table is still to be assigned.
        if (type == OrderType.DINE_IN && tableId == null && tables.isNotEmpty()) screen = Strings.TAB_TABLES
        // if a saved bill was showing, drop its customer prefill.
        if (bill != null) {
            // The customer is cleared only when a saved bill was shown, so a customer picked for a
            // not-yet-saved order carries over.
            customer = null
        }
        bill = null
        token = null
        // the aggregator number is per-order — entering a new order type starts with a
        // blank field, never carrying over what was typed for the previous type.
        aggregatorIdText = ""
        aggregatorIdError = null
        applyPayDefault()
        refreshBill()
    }

    fun changeAggregatorId(text: String) {
        // The text is cut to AGGREGATOR_NO_MAX, and only non-blank input clears a shown error.
        aggregatorIdText = text.take(AGGREGATOR_NO_MAX)
        if (text.isNotBlank()) aggregatorIdError = null
    }

    /** Online order types default to the ONLINE pay choice; leaving an online type
     *  falls back from ONLINE to CASH, any other choice is kept. */
    private fun applyPayDefault() {
        if (orderType.isOnline()) quickPay = PayChoice.ONLINE
        else if (quickPay == PayChoice.ONLINE) quickPay = PayChoice.CASH
    }

    /** Commission (basis points) for the current order type; 0 when it can't be read. */
    val commissionBp: Long
        get() = runCatching { repo.commissionBp(orderType) }.getOrElse { 0L }

    /** Commission (basis points) for an order type; 0 when it can't be read. */
    fun commissionBpFor(type: OrderType): Long =
        runCatching { repo.commissionBp(type) }.getOrElse { 0L }

    /** OWNER-only: set the commission for an order type. */
    fun setCommission(type: OrderType, bp: Long) {
        try {
            // check throws IllegalStateException with this message, which the catch below shows as
            // a warning.
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
            repo.setCommissionBp(type, bp, actor)
            message = Strings.SAVED
            // Every cached list is reloaded after the save.
            allCategories = repo.allCategories(); allMenuItems = repo.allMenuItems(); allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users(); reloadMenu(); reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Today's totals per order channel. Empty on failure. */
    fun channelTotalsToday(): List<ChannelTotal> =
        runCatching { repo.channelTotals(repo.today(), repo.today()) }.getOrElse { emptyList() }

    /** The pay choices offered for the current bill: ONLINE and CASH for an online
     *  order type, every choice except ONLINE otherwise. */
    val payChoices: List<PayChoice>
        get() = if (orderType.isOnline()) listOf(
            PayChoice.ONLINE,
            PayChoice.CASH,
        )
        else PayChoice.entries.filter { it != PayChoice.ONLINE }

    /** Store the aggregator's order number on a bill. No-op for non-online types.
     *  Empty text is tolerated. */
    private fun commitAggregatorId(billId: Long) {
        if (!orderType.isOnline()) return
        // Surrounding spaces and one leading "#" are dropped, so " #A12 " is stored as "A12". A
        // repeated or empty value writes nothing.
        val no = aggregatorIdText.trim().removePrefix("#").trim()
        if (no.isNotEmpty() && repo.bill(billId)?.aggregator_order_id != no) {
            repo.setAggregatorOrderId(billId, no, actor)
        }
    }

    /** True when an online order is ready to commit — shows the required-number error otherwise. */
    private fun aggregatorIdReady(): Boolean {
        if (orderType.isOnline() && aggregatorIdText.isBlank()) {
            aggregatorIdError = Strings.orderNoRequired(Strings.orderTypeName(orderType.name))
            return false
        }
        return true
    }

    /** Tapping a table: the table IS the dine-in context, so make that explicit
     *  (orderType = DINE_IN, tableId set) and load the table's open bill, if any. */
    fun chooseTable(id: Long) {
        try {
            orderType = OrderType.DINE_IN
            tableId = id
            val open = repo.openBillForTable(id)
            // An empty table with no bill showing keeps the current customer pick.
            if (bill != null || open != null) {
                customer = open?.customer_id?.let { repo.customer(it) }
            }
            bill = open
            token = null
            refreshBill()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Tapping a menu item: open-price items ask for a price, items with options
     *  open the option dialog, the rest are added directly. */
    fun add(item: Menu_item) {
        when {
            // The demo block must be tested before the price or option pick, or the dialog would
            // open anyway.
            item.open_price == 1L && billingBlocked -> warn("Demo period ended \u2014 contact us to continue billing. Your bills, reports and stock stay available.")
            item.open_price == 1L -> openPricePick = item
            itemsWithOptions.contains(item.id) && billingBlocked -> warn("Demo period ended \u2014 contact us to continue billing. Your bills, reports and stock stay available.")
            // open the option dialog immediately on tap.
            itemsWithOptions.contains(item.id) -> optionPick = item
            else -> addChosen(item)
        }
    }

    /** A tap on a menu tile; the same as [add]. */
    fun onMenuItemClick(item: Menu_item) = add(item)

    /** Options for a menu item, for the option dialog; empty when they can't be read. */
    fun options(menuItemId: Long): MenuOptions =
        runCatching { repo.options(menuItemId) }.getOrElse { MenuOptions(emptyList(), emptyList()) }

    fun addByCode() {
        // The typed code stays in the field when nothing matches, so it can be corrected.
        val item = repo.findByCode(codeInput)
        if (item == null) { warn(Strings.CODE_NOT_FOUND); return }
        codeInput = ""
        add(item)
    }

    /** Payment choices offered on a bill. */
    enum class PayChoice(val mode: PaymentMode?) {
        CASH(PaymentMode.CASH),
        UPI(PaymentMode.UPI),
        CARD(PaymentMode.CARD),
        OTHER(PaymentMode.OTHER),
        DUE(PaymentMode.DUE),
        /**
         * A split payment has no single PaymentMode.
         */
        PART(null),
        // Online order paid through a delivery aggregator. Offered only for online
        // order types.
        ONLINE(PaymentMode.ONLINE),
    }

    /** Adds a variable-price item to the current bill, creating the bill first if needed. */
    fun addOpenItem(name: String, pricePaise: Long) {
        try {
            requireBillingOpen()
            // Returns before any bill is created. The finally block still refreshes the unsynced
            // state.
            if (needsTableFirst()) return
            // Pending details, the customer and the aggregator id are applied only when this call
            // creates the bill. Items added to an existing bill skip them.
            val id = bill?.id ?: repo.createBill(orderType, tableId, actor).also { newId ->
                // Attach the customer and any details captured before the bill existed.
                customer?.let { repo.setBillCustomer(newId, it.id, actor) }
                if (pendingCovers > 0) repo.setCovers(newId, pendingCovers, actor)
                pendingWaiter?.let { repo.setWaiter(newId, it, actor) }
                if (pendingNote.isNotBlank()) repo.setNote(newId, pendingNote, actor)
                commitAggregatorId(newId)
                track("order_created", "table" to (tableId != null).toString(), "customer" to (customer != null).toString())
            }
            repo.addOpenItem(id, name, pricePaise, actor)
            // The dialog stays open if adding fails, so the entry is not lost.
            openItemDialog = false
            bill = repo.bill(id)
            refreshBill()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /**
     * Adds a menu item with an optional variant, add-ons and price override,
     * creating the bill first if needed.
     */
    fun addChosen(
        item: Menu_item,
        variantId: Long? = null,
        addonIds: List<Long> = emptyList(),
        pricePaise: Long? = null,
    ) {
        try {
            // Pickers close even when billing is closed or a table is still needed.
            optionPick = null
            openPricePick = null
            requireBillingOpen()
            if (needsTableFirst()) return
            val id = bill?.id ?: repo.createBill(orderType, tableId, actor).also { newId ->
                customer?.let { repo.setBillCustomer(newId, it.id, actor) }
                if (pendingCovers > 0) repo.setCovers(newId, pendingCovers, actor)
                pendingWaiter?.let { repo.setWaiter(newId, it, actor) }
                if (pendingNote.isNotBlank()) repo.setNote(newId, pendingNote, actor)
                commitAggregatorId(newId)
                track("order_created", "table" to (tableId != null).toString(), "customer" to (customer != null).toString())
            }
            repo.addItem(id, item.id, 1, variantId, addonIds, pricePaise)
            bill = repo.bill(id)
            refreshBill()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun addFirstMatch() {
        visibleMenu.firstOrNull()?.let {
            add(it)
            // Search is cleared only when a match was added.
            search = ""
        }
    }

    fun changeQty(line: Bill_item, newQty: Long) {
        try {
            repo.changeQty(line.id, newQty, actor)
            refreshBill()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Remove a line — gated behind approval. */
    fun voidItem(line: Bill_item, reason: String) {
        withApproval(Strings.APPROVE_VOID) { approver -> voidApproved(line, reason, approver) }
    }

    fun sendKot(print: Boolean = true) {
        try {
            requireBillingOpen()
            bill?.let { b ->
                commitAggregatorId(b.id)
                repo.sendKot(b.id, actor)?.let { kotNo ->
                    if (b.order_type == "TAKEAWAY" && token == null) token = kotNo
                    track("kot_sent", "print" to print.toString(), "lines" to lines.size.toString())
                    message = Strings.kotSent(kotNo)
                    refreshBill()
                    if (print) onKotSent(b.id, kotNo)
                }
            }
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /**
     * Print bill: sends any pending KOT to the kitchen, marks the bill printed
     * and hands it to the bill printer.
     */
    fun printBillNow() {
        try {
            requireBillingOpen()
            bill?.let { b ->
                repo.sendKot(b.id, actor)?.let { kotNo -> onKotSent(b.id, kotNo) }
                repo.markBillPrinted(b.id, actor)
                onBillPrinted(b.id)
                message = Strings.billPrinted(b.bill_no)
                refreshBill()
            }
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Demo/quota gate: the payment surface opens only when billing isn't blocked. */
    fun openPay() {
        // The block warning takes precedence. An empty bill opens nothing and shows no warning.
        if (billingBlocked) {
            warn("Demo period ended — contact us to continue billing. Your bills, reports and stock stay available.")
        } else if (lines.isNotEmpty()) {
            payOpen = true
        }
    }

    /** Bill-level discount, flat or percent (basis points), applied after approval. */
    fun applyDiscount(flatPaise: Long?, percentBp: Long?) {
        val b = bill ?: return
        val subtotal = totals.subtotalPaise
        // Flat takes precedence over percent, and both absent gives 0. Percent is in basis points
        // and truncates: a 50000 subtotal at 1250 bp gives 50000 * 1250 / 10000 = 6250 paise.
        val paise = flatPaise ?: percentBp?.let { subtotal * it / 10000 } ?: 0L
        // The amount is checked before approval is asked, so an approver never sees a discount
        // below zero or above the subtotal.
        if (paise < 0 || paise > subtotal) {
            warn("Discount cannot be more than the subtotal")
            return
        }
        withApproval(Strings.APPROVE_DISCOUNT) { approver -> applyDiscountApproved(b, paise, approver) }
    }

    fun pay(
        payments: Map<PaymentMode, Long>,
        changePaise: Long = 0,
        tipPaise: Long = 0,
        waivedPaise: Long = 0,
        gateway: String = "",
        note: String = "",
        print: Boolean = true,
    ) {
        // Stop here while the aggregator order id is still missing.
        if (!aggregatorIdReady()) {
            // Closing the payment surface here keeps the user from retrying until the aggregator
            // id is ready.
            payOpen = false
            return
        }
        // Any waived amount needs approval before settling.
        if (waivedPaise > 0) {
            withApproval(Strings.APPROVE_WAIVE) { approver ->
                payApproved(payments, changePaise, tipPaise, waivedPaise, gateway, note, print, approver)
            }
        } else {
            try {
                // Only reached when waivedPaise is 0 or less, so it is passed as 0 and the current
                // actor settles without approval.
                settleNow(payments, changePaise, tipPaise, 0, gateway, note, actor, print)
            } catch (e: Exception) {
                warn(e.message ?: e.toString())
            } finally {
                refreshUnsynced()
            }
        }
    }

    private fun settleNow(
        payments: Map<PaymentMode, Long>,
        changePaise: Long,
        tipPaise: Long,
        waivedPaise: Long,
        gateway: String,
        note: String,
        settledBy: String,
        print: Boolean = true,
    ) {
        requireBillingOpen()
        // Re-read from the repository so the customer and total checked here are current, not the
        // cached bill.
        bill?.let { cachedBill ->
            val b = repo.bill(cachedBill.id) ?: return
            // Due needs a customer: stop before anything is saved and open the customer dialog.
            if ((payments[PaymentMode.DUE] ?: 0L) > 0 && b.customer_id == null) {
                payOpen = false
                customerDialogOpen = true
                // error() throws, so nothing reaches sendKot or settle. The dialog flags are set
                // first so they stay changed after the caller's catch shows the warning.
                error("Add the customer (mobile number) to give due")
            }
            commitAggregatorId(b.id)
            // Send any pending lines to the kitchen first.
            repo.sendKot(b.id, actor)?.let { kotNo ->
                if (b.order_type == "TAKEAWAY" && token == null) token = kotNo
                if (print) onKotSent(b.id, kotNo)
            }
            // Modes with zero or negative amounts are dropped before settling.
            repo.settle(b.id, payments.filterValues { it > 0 }, settledBy, tipPaise, waivedPaise, gateway, note)
            // Analytics for the settled order.
            track(
                "order_settled",
                "modes" to payments.filterValues { it > 0 }.keys.joinToString("+") { it.settleNowLabel() },
                "amount_rs" to ((b.total_paise + 50) / 100).toString(),
                "lines" to lines.size.toString(),
                "seconds" to ((System.currentTimeMillis() - b.created_at) / 1000).toString(),
                "print" to print.toString(),
            )
            payOpen = false
            // Copied to a local so the null check holds for the string built below.
            val tk = token
            message = (if (changePaise > 0) Strings.paidWithChange(b.bill_no, changePaise) else Strings.paid(b.bill_no)) +
                (if (tk != null) "  •  " + Strings.token(tk) else "")
            if (print) onBillSettled(b.id)
            tipText = ""; paidText = ""
            // This checks the key, not the amount, so a DUE entry of 0 still refreshes alerts.
            if (PaymentMode.DUE in payments) refreshAlerts()
            startNewOrder()
        }
    }

    fun holdOrder() {
        // Holding leaves the bill unsettled and only starts a fresh order. With no bill it does
        // nothing.
        val b = bill ?: return
        message = Strings.onHold(b.bill_no)
        startNewOrder()
    }

    /**
     * Save & Print (bottom-pane button): a dine-in bill that hasn't been printed
     * yet is printed; otherwise the settle footer opens with printing on.
     */
    fun saveAndPrint() {
        if (lines.isEmpty()) return
        when {
            // A dine-in bill that was already printed falls through to the settle footer.
            orderType == OrderType.DINE_IN && bill?.printed_at == null -> printBillNow()
            else -> settleWithFooter(print = true)
        }
    }

    /**
     * Save (bottom-pane button): a dine-in bill sends its KOT without printing and
     * a new order starts; other order types open the settle footer without printing.
     */
    fun saveOrder() {
        if (lines.isEmpty()) return
        if (orderType == OrderType.DINE_IN) {
            // sendKot catches its own errors, so a new order starts even if the KOT failed.
            sendKot(print = false)
            startNewOrder()
        } else {
            settleWithFooter(print = false)
        }
    }

    /** Voids [line] once approved, sends the void ticket and reloads the bill. */
    private fun voidApproved(line: Bill_item, reason: String, approver: String) {
        repo.voidItem(line.id, reason, actor, authorisedBy = approver)
        onItemVoided(line.id)
        refreshBill()
    }

    /** Applies an approved flat bill discount; like a cancellation, it is recorded under the approver. */
    private fun applyDiscountApproved(b: Bill, paise: Long, approver: String) {
        repo.setDiscount(b.id, paise, approver)
        refreshBill()
    }

    /** Settles once the waived part is approved, with the approver as the one who settled. */
    private fun payApproved(
        payments: Map<PaymentMode, Long>,
        changePaise: Long,
        tipPaise: Long,
        waivedPaise: Long,
        gateway: String,
        note: String,
        print: Boolean,
        approver: String,
    ) = settleNow(payments, changePaise, tipPaise, waivedPaise, gateway, note, approver, print)

    /** Pay from the compact footer. */
    fun settleWithFooter(print: Boolean) {
        if (lines.isEmpty()) return
        if (billingBlocked) {
            warn("Demo period ended — contact us to continue billing. Your bills, reports and stock stay available.")
            return
        }
        if (!aggregatorIdReady()) return
        val mode = quickPay.mode
        val tipPaise = parseRupees(tipText) ?: 0L
        // The tip is added to the payable, so a part settlement covers the tip as well.
        val due = totals.totalPaise + tipPaise
        // Settle only part of the payable; the rest is passed on as still owed.
        // Clamp to the payable; blank = the full due.
        val settled = parseRupees(settlementText)?.takeIf { it in 0..due } ?: due
        // Change is given only for cash and is never negative. Paying 10000 against 8000 settled
        // gives 2000 change.
        val changePaise = if (mode == PaymentMode.CASH) {
            ((parseRupees(paidText) ?: 0L) - settled).coerceAtLeast(0)
        } else {
            0L
        }
        when {
            // With no quick-pay mode chosen, the full payment dialog opens instead.
            mode == null -> openPay()
            // A due needs a customer to be owed by, so the customer dialog opens first.
            mode == PaymentMode.DUE && customer == null -> {
                customerDialogOpen = true
                warn("Add the customer (mobile number) to give due")
            }
            else -> {
                // The entered amount is cleared before paying, so the next bill defaults to the
                // full due.
                settlementText = ""
                pay(
                    payments = mapOf(mode to settled),
                    changePaise = changePaise,
                    tipPaise = tipPaise,
                    gateway = if (mode == PaymentMode.OTHER) quickGateway else "",
                    print = print,
                )
            }
        }
    }

    /** Set the delivery and container charges on the current bill. */
    fun setCharges(deliveryPaise: Long, containerPaise: Long) {
        try {
            val current = bill ?: error(Strings.ADD_ITEMS_FIRST)
            repo.setCharges(current.id, deliveryPaise, containerPaise, actor)
            refreshBill()
        } catch (ex: Exception) {
            warn(ex.message ?: ex.toString())
        } finally {
            refreshUnsynced()
        }
    }

    // Mark the bill complimentary (or back) once approved.
    fun setComplimentary(on: Boolean, reason: String) {
        val current = bill ?: return
        withApproval(Strings.APPROVE_COMPLIMENTARY) { approver ->
            try {
                repo.setComplimentary(current.id, on, reason, actor, authorisedBy = approver)
                refreshBill()
            } catch (ex: Exception) {
                warn(ex.message ?: ex.toString())
            } finally {
                refreshUnsynced()
            }
        }
    }

    // Apply the whole discount set as one operation. When its total exceeds
    // the user's ceiling, the set goes through approval instead.
    fun applyDiscountLines(inputs: List<DiscountInput>) {
        val current = bill ?: return
        val u = user ?: return
        val subtotal = totals.subtotalPaise
        // The total comes from a preview. If the preview fails, the warning is shown and nothing
        // is applied.
        val totalPaise = runCatching { repo.previewDiscount(current.id, inputs) }
            .getOrElse { warn(it.message ?: ""); return }
        val withinCeiling =
            subtotal > 0 && totalPaise * 10_000 <= subtotal * repo.maxDiscountBp(u)
        val apply: (String) -> Unit = { approver ->
            try {
                repo.applyDiscounts(
                    current.id, inputs, actor,
                    authorisedBy = approver,
                )
                refreshBill()
            } catch (ex: Exception) {
                warn(ex.message ?: ex.toString())
            } finally {
                refreshUnsynced()
            }
        }
        // An empty set removes every discount and never needs approval; the user acts as their own
        // approver.
        if (withinCeiling || inputs.isEmpty()) {
            try {
                apply(actor)
            } catch (ex: Exception) {
                warn(ex.message ?: ex.toString())
            } finally {
                refreshUnsynced()
            }
        } else {
            withApproval(Strings.APPROVE_DISCOUNT, apply)
        }
    }

    /** The discount lines on the current bill; empty when there is none or on failure. */
    fun discountLines(): List<Bill_discount> =
        bill?.let { runCatching { repo.billDiscounts(it.id) }.getOrNull() } ?: emptyList()

    // Change the payment mode of a settled bill; always needs approval.
    fun changePaymentMode(
        row: OrderRow,
        from: PaymentMode,
        to: PaymentMode,
        amountPaise: Long,
        gateway: String,
    ) {
        withApproval(Strings.APPROVE_PAYMENT_CHANGE) { approver ->
            try {
                repo.changePaymentMode(
                    row.order.id, from, to, amountPaise, actor,
                    gateway = gateway.takeIf { it.isNotBlank() },
                    authorisedBy = approver,
                )
                message = Strings.PAYMENT_CHANGED
                reloadReports()
            } catch (ex: Exception) {
                warn(ex.message ?: ex.toString())
            } finally {
                refreshUnsynced()
            }
        }
    }

    /** Move the current bill to another table. */
    fun moveTable(toTableId: Long) {
        try {
            val current = bill ?: return
            repo.moveTable(current.id, toTableId, actor)
            // The table id changes only after the repository move succeeds. On failure the bill
            // stays on its old table.
            tableId = toTableId
            // A table missing from the list yields an empty name in the message.
            val toName = tables.firstOrNull { it.id == toTableId }?.name.orEmpty()
            message = Strings.tableMoved(toName)
            refreshBill()
        } catch (ex: Exception) {
            warn(ex.message ?: ex.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** The current table's floor area; without one, the order type's name. */
    val areaLabel: String
        get() {
            val id = tableId
            if (id != null) {
                val area = tables.firstOrNull { it.id == id }?.area
                // A blank area falls through to the order type's name.
                if (!area.isNullOrBlank()) return area
            }
            return Strings.orderTypeName(orderType.name)
        }

    /** Dining tables with no open bill. */
    val freeTables: List<Dining_table>
        get() = tables.filter { t -> openOrders.none { it.table_id == t.id } }

    /** Set the current customer's GSTIN and reload the customer. */
    fun setCustomerGstin(gstin: String) {
        try {
            customer?.let {
                repo.setCustomerGstin(it.id, gstin, actor)
                customer = repo.customer(it.id)
            }
        } catch (ex: Exception) {
            warn(ex.message ?: ex.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Reload the customer summaries. */
    fun reloadCustomers() {
        try {
            customerRows = repo.customerSummaries()
        } catch (ex: Exception) {
            warn(ex.message ?: ex.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** The customer's history; null on failure. */
    fun customerHistoryFor(id: Long): CustomerHistory? =
        runCatching { repo.customerHistory(id) }.getOrNull()

    /** Today's cash summary; null on failure. */
    fun cashSummaryToday(): CashSummary? =
        runCatching { repo.cashSummary(repo.today()) }.getOrNull()

    /** Reload today's cash summary and the entries behind it. */
    fun reloadCash() {
        try {
            // The summary and entries are read separately. A failure in the second leaves the new
            // summary beside the old entries.
            cashSummary = repo.cashSummary(repo.today())
            cashEntries = repo.cashEntries(repo.today())
        } catch (ex: Exception) {
            warn(ex.message ?: ex.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Add a cash entry and reload today's cash ledger. */
    fun addCashEntry(type: CashEntryType, amountPaise: Long, note: String) {
        try {
            repo.addCashEntry(type, amountPaise, note, actor)
            message = Strings.SAVED
            cashSummary = repo.cashSummary(repo.today())
            cashEntries = repo.cashEntries(repo.today())
        } catch (ex: Exception) {
            warn(ex.message ?: ex.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Whether today's business day is already closed; false on failure. */
    fun dayClosed(): Boolean =
        runCatching { repo.dayEnd(repo.today()) != null }.getOrDefault(false)

    /** Close the business day (manager+), then reload the menu, tables, inventory,
     *  users and reports. */
    fun closeDay(countedPaise: Long?, note: String) {
        try {
            // error() throws, so the catch below shows NOT_ALLOWED as a warning and nothing is
            // closed.
            if (!can(Role.MANAGER)) error(Strings.NOT_ALLOWED)
            repo.closeDay(repo.today(), countedPaise, note, actor)
            message = Strings.DAY_CLOSED
            // Without a cloud session, the day closes locally only.
            cloud?.onDayEnd()
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            // The full user list loads only for OWNER and above, by the Role enum's order.
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (ex: Exception) {
            warn(ex.message ?: ex.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Past day closes; empty on failure. */
    fun dayEndHistory(): List<Day_end> =
        runCatching { repo.dayEndHistory() }.getOrDefault(emptyList())

    /** Set a user's maximum discount (owner), then reload the cached lists. */
    fun setUserMaxDiscount(u: App_user, bp: Long) {
        try {
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }

            repo.setUserMaxDiscount(u.id, bp, actor)

            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            // Relies on the declared order of Role, so this covers OWNER and any role after it.
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            // Runs on success, on a denied check and on a failed save alike.
            refreshUnsynced()
        }
    }

    /** Set or clear one item's flexible entry-price mode. */
    fun setOpenPrice(item: Menu_item, open: Boolean) {
        try {
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }

            repo.setOpenPrice(item.id, open, actor)

            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Import a picture into the image store and return its stored name, or null on failure. */
    fun importPhoto(file: File): String? {
        var result: String? = null
        try {
            result = try {
                images.import(file)
            } catch (e: Throwable) {
                // Any Throwable from the import, including Errors, becomes an
                // IllegalStateException so the outer catch can show this message; otherwise an
                // Error would escape uncaught. On failure the result stays null.
                throw IllegalStateException("That file is not a photo. Pick a JPG or PNG picture.")
            }
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
        return result
    }

    /** Attach (name) or detach (null) an item's photo; the image uploads later. */
    fun setItemPhoto(itemId: Long, name: String?) {
        try {
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }

            repo.setItemImage(itemId, name, actor)

            // Only an attached photo is queued for upload; removing one queues nothing.
            if (name != null) cloud?.queueImage(name)
            track("item_photo", "removed" to (name == null).toString())

            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Cancel the open bill once the cancellation is approved. */
    fun cancel(reason: String) {
        // With no open bill this returns without asking for approval.
        val current = bill ?: return

        // The cancellation is recorded under the approver, not the current actor.
        withApproval(Strings.APPROVE_CANCEL) { approver ->
            repo.cancelBill(current.id, reason, approver)
            onBillCancelled(current.id)

            startNewOrder()
            message = Strings.ORDER_CANCELLED
        }
    }

    /** Clear the current order and everything held for it. */
    fun startNewOrder() {
        bill = null
        token = null
        customer = null
        // Online orders default to the ONLINE choice, all others to CASH.
        quickPay = if (orderType.isOnline()) PayChoice.ONLINE else PayChoice.CASH
        aggregatorIdText = ""
        aggregatorIdError = null
        quickGateway = ""
        settlementText = ""
        pendingCovers = 0
        pendingWaiter = null
        pendingNote = ""
        // Only dine-in drops the table. It goes to the tables screen only when tables exist, so
        // with none the current screen is kept.
        if (orderType == OrderType.DINE_IN) {
            tableId = null
            if (tables.isNotEmpty()) screen = Strings.TAB_TABLES
        }
        refreshBill()
        reloadReports()
    }

    /** A dine-in sale needs a table first: go to the tables screen, or fail when there are none. */
    private fun needsTableFirst(): Boolean {
        if (orderType == OrderType.DINE_IN && tableId == null) {
            track("item_needs_table", "tables" to tables.size.toString())
            // error throws IllegalStateException, so with no tables the caller gets a failure
            // instead of true.
            if (tables.isEmpty()) error(Strings.SELECT_TABLE)
            screen = Strings.TAB_TABLES
            // true tells the caller to stop adding the item until a table is picked.
            return true
        }
        return false
    }

    /** Reset to a blank new sale and return to the home screen. */
    fun newOrder() {
        payOpen = false
        startNewOrder()
        // This overrides any tables screen set by startNewOrder.
        screen = homeScreen
    }

    /** Billing when there are no tables and the user is below manager, otherwise tables. */
    val homeScreen: String
        get() =
            if (tables.isEmpty() && !can(Role.MANAGER)) Strings.TAB_BILLING else Strings.TAB_TABLES

    /** Loyalty settings, or Loyalty(0, 100) when they can't be read. */
    fun loyalty(): Loyalty = try { repo.loyalty() } catch (_: Throwable) { Loyalty(0, 100) }

    /** Point balance of a customer, or 0 when it can't be read. */
    fun loyaltyPoints(customerId: Long): Long =
        try { repo.loyaltyPoints(customerId) } catch (_: Throwable) { 0L }

    /** Save the loyalty settings (owner). */
    fun saveLoyalty(earnPer100: Long, pointPaise: Long) {
        try {
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
            repo.setLoyalty(earnPer100, pointPaise, actor)
            message = Strings.SAVED
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Redeem points against the open bill, then refresh the bill. */
    fun usePoints(points: Long) {
        try {
            val current = bill
            // With no open bill nothing is redeemed and no message is shown.
            if (current != null) {
                repo.redeemPoints(current.id, points, actor)
                refreshBill()
                message = Strings.pointsUsed(points)
            }
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Switch the GST display mode (owner). */
    fun changeGstMode(mode: GstMode) {
        try {
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }

            repo.setGstMode(mode, actor)
            // The shown mode changes only after the repository has saved it.
            gstMode = mode

            message = Strings.SAVED

            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Customer suggestions for the typed text; empty when the search fails. */
    fun suggestCustomers(text: String): List<Customer> =
        try { repo.searchCustomers(text) } catch (_: Throwable) { emptyList() }

    /** Save the customer and attach them to the open bill. */
    fun setCustomer(phone: String, name: String, note: String, locality: String = "", close: Boolean = true) {
        try {
            // The length is checked on the normalized number, so spaces or signs typed by the user
            // do not count towards the 7 to 15 digits.
            require(PosRepository.normalizePhone(phone).length in 7..15) {
                "Enter a mobile number (7 to 15 digits)"
            }
            val id = repo.saveCustomer(phone, name, note, actor, locality)
            // The customer is linked to the bill only when a bill exists and is not already linked
            // to this id. With no bill it is kept only in customer.
            if (bill?.customer_id != id) bill?.id?.let { repo.setBillCustomer(it, id, actor) }
            customer = repo.customer(id)
            if (close) customerDialogOpen = false
            refreshBill()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Number of guests; read from the open bill, or held until a bill exists. */
    var covers: Long
        get() = bill?.covers ?: pendingCovers
        set(n) {
            try {
                val current = bill
                // With no bill the count is held in pendingCovers; refreshBill still runs in both
                // cases.
                if (current == null) pendingCovers = n else repo.setCovers(current.id, n, actor)
                refreshBill()
            } catch (e: Exception) {
                warn(e.message ?: e.toString())
            } finally {
                refreshUnsynced()
            }
        }

    /** Name of the assigned waiter, or null when none is assigned. */
    val waiterName: String?
        get() {
            // A waiter on the bill wins over the held one. An id that is missing from waiters
            // yields null, even though a waiter is assigned.
            val id = bill?.waiter_id ?: pendingWaiter ?: return null
            return waiters.firstOrNull { it.id == id }?.name
        }

    /** Short free-text note on the open bill, or the held note when there is none. */
    val orderNote: String
        get() = bill?.note ?: pendingNote

    /** Assign a waiter from the roster (null clears). */
    fun setWaiter(id: Long?) {
        try {
            // With no bill the choice is held in pendingWaiter until a bill exists.
            if (bill == null) pendingWaiter = id else repo.setWaiter(bill!!.id, id, actor)
            refreshBill()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun setOrderNote(text: String) {
        try {
            val current = bill
            // With no bill yet, the note is trimmed and held; once a bill exists, the text goes to
            // the repository as given.
            if (current == null) pendingNote = text.trim()
            else repo.setNote(current.id, text, actor)
            refreshBill()
        } catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }

    fun setItemNote(line: Bill_item, text: String) {
        try { repo.setItemNote(line.id, text, actor); refreshBill() }
        catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }

    fun reloadKots() {
        try { kotCards = repo.pendingKots() }
        catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }

    fun markKotReady(card: KotCard) {
        try { repo.markKotReady(card.kotId, actor); kotCards = repo.pendingKots() }
        catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }

    /** Details of the selected customer, or null when none is selected. */
    fun customerDetails(): CustomerDetails? = customer?.let { repo.customerDetails(it) }
    fun saveCustomerDetails(d: CustomerDetails) {
        try {
            customer?.let { repo.saveCustomerDetails(it.id, d, actor); customer = repo.customer(it.id); message = Strings.SAVED }
        } catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }

    /** Stars or unstars the selected customer. */
    fun toggleFavouriteCustomer() {
        try {
            customer?.let {
                val d = repo.customerDetails(it)
                repo.saveCustomerDetails(it.id, d.copy(favorite = !d.favorite), actor)
                customer = repo.customer(it.id)
            }
        } catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }

    /** Per-customer price book; empty on failure. */
    fun customerPrices(customerId: Long) =
        runCatching { repo.customerPrices(customerId) }.getOrDefault(emptyList())
    /** Re-applies the customer to their open bill so a price edit takes effect at once. */
    fun setCustomerPrice(customerId: Long, menuItemId: Long, pricePaise: Long) {
        try {
            repo.setCustomerPrice(customerId, menuItemId, pricePaise, actor)
            // Setting the same customer again makes the new price apply to the open bill at once.
            bill?.let { if (it.customer_id == customerId) repo.setBillCustomer(it.id, customerId, actor) }
            refreshBill()
        } catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }
    fun removeCustomerPrice(customerId: Long, menuItemId: Long) {
        try {
            repo.removeCustomerPrice(customerId, menuItemId, actor)
            // Re-applying the customer drops the removed price from the open bill.
            bill?.let { if (it.customer_id == customerId) repo.setBillCustomer(it.id, customerId, actor) }
            refreshBill()
        } catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }

    /** Customer statement for the date range, or null on failure. */
    fun statement(customerId: Long, from: LocalDate, to: LocalDate): CustomerStatement? =
        runCatching { repo.customerStatement(customerId, from, to) }.getOrNull()

    /** Collects the customer's whole current due in one receipt. */
    fun collectAllDue(customerId: Long, mode: PaymentMode) {
        try {
            val due = repo.customerDue(customerId)
            // A receipt is recorded only for a positive due, but the message is still shown,
            // including for zero.
            if (due > 0L) repo.receivePayment(customerId, due, mode, actor)
            message = Strings.allDueCollected(due)
            reloadOrders()
        } catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }
    fun customerAccount(customerId: Long): CustomerAccount? =
        runCatching { repo.customerAccount(customerId) }.getOrNull()
    fun ledger(customerId: Long) = runCatching { repo.ledger(customerId) }.getOrDefault(emptyList())
    fun customersWithDue() = runCatching { repo.customersWithDue() }.getOrDefault(emptyList())
    fun receivePayment(customerId: Long, amountPaise: Long, mode: PaymentMode,
                       billIds: List<Long>?, note: String, promiseDate: LocalDate?): Boolean {
        // Stays false if any step throws, even one after the receipt was recorded.
        var ok = false
        try {
            val r = repo.receivePayment(customerId, amountPaise, mode, actor, billIds, note, promiseDate)
            track("customer_receipt",
                "mode" to mode.name, "advance" to (r.advancePaise > 0).toString(),
                "promise" to (promiseDate != null).toString())
            // A promise date is shown only while some due remains.
            message = Strings.receiptDone(amountPaise, r.duePaise, r.advancePaise,
                if (r.duePaise > 0) promiseDate else null)
            // The selected orders are cleared so the next receipt does not reuse them.
            selectedOrders = emptySet(); reloadOrders(); reloadCustomers()
            ok = true
        } catch (e: Exception) { warn(e.message ?: e.toString()) }
        finally { refreshUnsynced() }
        return ok
    }

    val dueCustomerCount: Int get() = dueCustomers

    val alertCount: Int
        get() = reminders.size + customerDays.size + (if (lowStockCount > 0) 1 else 0)

    fun refreshAlerts() {
        reminders = runCatching { repo.paymentReminders() }.getOrDefault(emptyList())
        customerDays = runCatching { repo.customerDays() }.getOrDefault(emptyList())
        // A failed lookup shows zero rather than an old count.
        dueCustomers = runCatching { repo.customersWithDue().size }.getOrDefault(0)
    }

    /** Filtering by a customer widens an unsearched history to the last five years. */
    fun filterCustomer(c: Customer?) {
        customerFilter = c
        // A history that has a search term keeps its date range.
        if (c != null && historySearch.isEmpty()) historyFrom = repo.today().minusYears(5)
        reloadOrders()
    }

    fun openHistoryFresh() {
        historySearch = ""
        // A fresh history covers today only.
        historyFrom = repo.today()
        historyTo = repo.today()
        statusFilter = null
        paymentFilter = null
        typeFilter = null
        customerFilter = null
        selectedOrders = emptySet()
        screen = Strings.TAB_BILLS
        reloadOrders()
    }

    /** Writes the customer's statement as a workbook, never overwriting an earlier export. */
    fun exportStatement(customerId: Long, from: LocalDate, to: LocalDate) {
        try {
            repo.customer(customerId)?.let { c ->
                fun rupees(p: Long): BigDecimal = BigDecimal.valueOf(p, 2)

                val st = repo.customerStatement(customerId, from, to)
                val dir = exportDir().apply { mkdirs() }
                // Each run of characters outside A-Z, a-z and 0-9 becomes one underscore, so "A.
                // B" gives "A_B"; a blank name falls back to the phone.
                val base = "Statement_" + Regex("[^A-Za-z0-9]+").replace(c.name.ifBlank { c.phone }, "_") +
                    "_" + from + "_to_" + to
                var file = File(dir, "$base.xlsx")
                var n = 1
                // Appends " (1)", " (2)" and so on until the name is free, so a second export of
                // the same range becomes "base (1).xlsx" instead of replacing the first.
                while (file.exists()) file = File(dir, "$base (${n++}).xlsx")
                // An empty row separates the item lines from the totals; the order count sits in
                // the quantity column.
                val rows = st.items.map { (name, qty, amount) -> listOf(name, qty, rupees(amount)) } + listOf(
                    listOf(null, null, null),
                    listOf(Strings.BILLED, null, rupees(st.billedPaise)),
                    listOf(Strings.PAID, null, rupees(st.paidPaise)),
                    listOf(Strings.DUE_PENDING, null, rupees(st.duePaise)),
                    listOf(Strings.ORDERS, st.orders.size.toLong(), null),
                )
                OrdersExcel.writeXlsx(file, Strings.STATEMENT,
                    listOf(Strings.ITEM, Strings.QTY_SHORT, Strings.AMOUNT_RUPEES), rows)
                message = Strings.excelSaved(file.absolutePath)
            }
        } catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }

    // This section of PosState covers the menu import and
    // template export, the GST update, the customer history and the order history filters.
    // Members used here but declared in other parts of the class:
    //   val actor: String
    //   val role: Role
    //   fun can(min: Role): Boolean
    //   val bill: Bill?
    //   var customer: Customer? (private set)
    //   var customerDialogOpen: Boolean
    //   var message: String?
    //   var screen: String
    //   var historyFrom: LocalDate (private set)
    //   var historyTo: LocalDate (private set)
    //   var historySearch: String (private set)
    //   var statusFilter: OrderStatus? (private set)
    //   var paymentFilter: PaymentMode? (private set)
    //   var typeFilter: OrderType? (private set)
    //   val customerFilter: Customer?
    //   var selectedOrders: Set<Long>
    //   var orderRows: List<OrderRow> (private set)
    //   var dueByBill: Map<Long, Long> (private set)
    //   fun reloadMenu()
    //   fun refreshAlerts()
    //   private fun reloadReports()
    //   private fun refreshBill()
    //   fun refreshUnsynced()

    /** Read the chosen workbook and show the preview (nothing is saved yet). */
    fun previewImport(file: File) {
        try {
            val table = MenuImport.readTable(file)
            importPreview = MenuImport.preview(table)
            importFileName = file.name
            // Product photos named after the items, in the same folder as the sheet.
            importPhotos = MenuImport.photosNextTo(file)
        } catch (e: Exception) {
            // Some exceptions carry no message, so their string form is shown instead.
            warn(e.message ?: e.toString())
        } finally {
            // Runs whether the preview succeeded or failed.
            refreshUnsynced()
        }
    }

    /** Save the previewed menu, attach the matching photos and reload the menu data. */
    fun confirmImport() {
        try {
            // A failed check throws with NOT_ALLOWED as the message, which the catch below shows
            // through warn.
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            // With no preview there is nothing to import, but the reload below still runs.
            importPreview?.let { preview ->
                val r = repo.importMenu(preview.rows, actor)
                // Cleared only once importMenu has returned, so a failed import keeps the preview
                // for another try.
                importPreview = null
                var photos = 0
                // Photos are matched through photoKey of the item name; items without a matching
                // file keep their current image.
                r.itemIds.forEach { (name, id) ->
                    val file = importPhotos[MenuImport.photoKey(name)] ?: return@forEach
                    // A photo that can't be copied is skipped, not fatal.
                    val saved = runCatching { images.import(file) }.getOrNull() ?: return@forEach
                    repo.setItemImage(id, saved, actor)
                    // Without a cloud session the photo is saved locally only.
                    cloud?.queueImage(saved)
                    photos++
                }
                message = Strings.imported(r.categoriesCreated, r.itemsCreated, r.itemsUpdated, r.sizesSaved) +
                    (if (photos > 0) " " + Strings.importedPhotos(photos) else "")
            }
            // Reload everything a menu change touches.
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            // The full user list is loaded for owners only.
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Write a fill-in workbook (headers + example rows) to the export folder. */
    fun saveMenuTemplate() {
        try {
            val dir = exportDir().apply { mkdirs() }
            val t = Strings.TEMPLATE_SHEET
            val header = listOf("Item Name", "Category", "Price", "Short Code",
                "Number Code", "Veg/Non-Veg", "GST %", "Variation", "Online Price")
            // Null cells are written empty, as in the Large row's online price and the
            // single-price items' variation.
            val rows = listOf(
                // One item with several sizes — consecutive rows share the name.
                listOf<Any?>("Masala Chai", "Chai", 20L, "MC", "1", "Veg", 0L, "Small", 30L),
                listOf<Any?>("Masala Chai", "Chai", 30L, "MC", "1", "Veg", 0L, "Medium", 40L),
                listOf<Any?>("Masala Chai", "Chai", 40L, "MC", "1", "Veg", 0L, "Large", null),
                // A plain single-price item.
                listOf<Any?>("Samosa", "Snacks", 15L, "SM", "2", "Veg", 0L, null, 25L),
                listOf<Any?>("Egg Roll", "Snacks", 50L, "ER", "3", "Egg", 0L, null, null),
            )
            // If the plain name is taken, the first free numbered name is used, e.g.
            // "Menu_import_template (1).xlsx", then "(2)". The sequence is unbounded, so first
            // always finds a name.
            val file = java.io.File(dir, "Menu_import_template.xlsx")
                // Never overwrite an earlier template.
                .let { f -> if (!f.exists()) f else generateSequence(1) { it + 1 }
                    .map { n -> java.io.File(dir, "Menu_import_template ($n).xlsx") }
                    .first { !it.exists() } }
            OrdersExcel.writeXlsx(file, t, header, rows)
            message = Strings.excelSaved(file.absolutePath)
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Bulk GST: stamp one rate onto every menu item. */
    fun setAllItemsGst(rateBp: Long) {
        try {
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
            repo.setAllItemsGst(rateBp, actor)
            message = Strings.SAVED
            // Reload everything a menu change touches.
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** History of the current customer; null without a customer or when it can't be loaded. */
    fun customerHistory(): com.pos.core.data.CustomerHistory? =
        customer?.let { runCatching { repo.customerHistory(it.id) }.getOrNull() }

    /** Drop the customer from the open bill. */
    fun removeCustomer() {
        try {
            bill?.let { repo.setBillCustomer(it.id, null, actor) }
            // The customer is cleared locally even when no bill is open; the repository is updated
            // only when there is one.
            customer = null; customerDialogOpen = false; refreshBill()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /**
     * Every filter change reloads the list straight away.
     */
    fun setHistoryRange(from: LocalDate, to: LocalDate) { historyFrom = from; historyTo = to; reloadOrders() }
    fun searchHistory(text: String) { historySearch = text; reloadOrders() }
    fun filterStatus(status: OrderStatus?) { statusFilter = status; reloadOrders() }
    fun filterPayment(mode: PaymentMode?) { paymentFilter = mode; reloadOrders() }
    fun filterType(type: OrderType?) { typeFilter = type; reloadOrders() }

    /**
     * Only the date range and search text go to the query; status, type, payment and customer are
     * filtered here in memory. A null filter matches every row. Type is compared by enum name
     * against the stored string, and the payment filter matches an order if any one of its
     * payments uses that mode.
     */
    fun reloadOrders() {
        try {
            orderRows = repo.orders(historyFrom, historyTo, historySearch).filter {
                (statusFilter?.let { s -> it.status == s } ?: true) &&
                    (typeFilter?.let { t -> it.order.order_type == t.name } ?: true) &&
                    (paymentFilter?.let { m -> it.payments.any { p -> p.mode == m.name } } ?: true) &&
                    (customerFilter?.let { c -> it.order.customer_id == c.id } ?: true)
            }
            // Keep only selected orders that are still listed and still due.
            selectedOrders = selectedOrders
                .filter { id -> orderRows.any { it.order.id == id && it.duePaise > 0 } }
                .toSet()
            // Loaded without the filters, so it covers every bill with money still owed.
            dueByBill = repo.outstandingDue()
            refreshAlerts()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Show the orders still due over the last five years. */
    fun showDueOrders() {
        // Search, payment and type are reset, but customerFilter is not, so a selected customer
        // still narrows the due list.
        historySearch = ""
        historyFrom = repo.today().minusYears(DUE_LOOKBACK_YEARS); historyTo = repo.today()
        statusFilter = OrderStatus.DUE
        paymentFilter = null; typeFilter = null
        screen = Strings.TAB_BILLS
        reloadOrders()
    }

    fun openOrderNo(text: String) {
        try {
            val typed = text.trim().removePrefix("#").trim()
            // Blank input, or a lone "#", is reported as not found through the catch below.
            if (typed.isEmpty()) error(Strings.ORDER_NOT_FOUND)
            // match the bill number first, else the aggregator order id
            val rows = repo.orders(historyFrom, historyTo, typed)
            // An exact bill number match wins over a case-insensitive aggregator order id match.
            val m = rows.firstOrNull { it.order.bill_no.toString() == typed }
                ?: rows.firstOrNull { it.order.aggregator_order_id.equals(typed, true) }
                ?: error(Strings.ORDER_NOT_FOUND)
            val no = m.order.bill_no
            if (m.status == OrderStatus.OPEN) {
                screen = Strings.TAB_BILLING // open order → edit it
                repo.bill(m.order.id)?.let { resume(it) }
            } else {
                // Filters are cleared so they cannot hide the closed order being searched.
                statusFilter = null; paymentFilter = null; typeFilter = null
                screen = Strings.TAB_BILLS // closed order → bills
                searchHistory(no.toString())
            }
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun collectDue(row: OrderRow, mode: PaymentMode, paise: Long) {
        try {
            repo.collectDue(row.order.id, mode, paise, actor)
            message = Strings.dueCollected(row.order.bill_no, paise)
            reloadOrders()
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun orderItems(billId: Long): List<Bill_item> =
        runCatching { repo.billItems(billId) }.getOrDefault(emptyList())

    fun resumeOrder(row: OrderRow) {
        // Does nothing if the bill can no longer be loaded.
        val b = repo.bill(row.order.id) ?: return
        screen = Strings.TAB_BILLING
        resume(b)
    }

    fun reprintOrder(row: OrderRow) {
        try {
            onReprint(row.order.id)
            message = Strings.reprintSent(row.order.bill_no)
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun exportOrders() {
        try {
            val f = OrdersExcel.write(orderRows, tables.associate { it.id to it.name }, exportDir(), historyFrom, historyTo, repo.allWaiters().associate { w -> w.id to w.name })
            message = Strings.excelSaved(f.absolutePath)
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun exportReport(report: Report, from: LocalDate, to: LocalDate) {
        try {
            val dir = exportDir().apply { mkdirs() }
            // Each run of non-alphanumeric characters becomes one underscore, so the title is
            // usable as a file name.
            val base = Strings.reportTitle(report.id).replace(Regex("[^A-Za-z0-9]+"), "_") + "_$from" + "_to_" + to
            var f = File(dir, "$base.xlsx")
            var n = 1
            // Finds a free name by stripping any earlier " (n)" suffix and adding the next
            // counter, so "X.xlsx" becomes "X (1).xlsx", then "X (2).xlsx", never "X (1)
            // (2).xlsx".
            while (f.exists()) f = File(dir, "${f.nameWithoutExtension.substringBefore(" (")} (${n++}).xlsx")
            // Excel limits sheet names to 31 characters, so the title is cut to fit.
            OrdersExcel.writeXlsx(
                f, Strings.reportTitle(report.id).take(31),
                report.columns.map { Strings.columnTitle(it.key) },
                report.rows.map { row -> report.columns.indices.map { ci -> ReportFormat.excelValue(row, ci, report.columns[ci].type) } },
            )
            message = Strings.excelSaved(f.absolutePath)
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    // ---- reports ----
    fun showDate(date: LocalDate) { reportDate = date; reloadReports() }

    fun today(): LocalDate = repo.today()

    // ---- reprint ----
    fun reprint(b: Bill) {
        try {
            onReprint(b.id)
            message = Strings.reprintSent(b.bill_no)
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    // ---- stock ----
    fun addStock(itemId: Long, type: StockEntryType, qtyMilli: Long, note: String,
                 unitCostPaise: Long = 0L, vendorId: Long? = null) {
        try {
            // Entries are stamped using the report date being viewed, passed through
            // repo.entryTime.
            val at = repo.entryTime(reportDate)
            when {
                type == StockEntryType.COUNT -> {
                    val diff = repo.recordCount(itemId, qtyMilli, actor = actor, at = at)
                    // Falls back to an empty unit when the item is not in the loaded stock rows.
                    val unit = stockRows.firstOrNull { it.item.id == itemId }?.item?.unit ?: ""
                    message = Strings.countSaved(diff, unit)
                }
                // A purchase with neither cost nor vendor falls through to a plain stock entry.
                type == StockEntryType.PURCHASE && (unitCostPaise > 0 || vendorId != null) ->
                    repo.recordPurchase(itemId, qtyMilli, unitCostPaise, vendorId,
                        note.ifBlank { null }, actor, at)
                else -> {
                    // Wastage is always stored as a negative quantity, whatever sign was typed.
                    val signed = if (type == StockEntryType.WASTAGE) -kotlin.math.abs(qtyMilli) else qtyMilli
                    repo.recordStock(itemId, type, signed, note.ifBlank { null }, actor, at)
                }
            }
            reloadReports()
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /**
     * Any failure reads as zero stock.
     */
    fun booksStock(itemId: Long): Long =
        runCatching { repo.stockAt(itemId, repo.entryTime(reportDate)) }.getOrDefault(0)

    fun reloadVendors() {
        try {
            vendorRows = repo.vendorTotals()
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Save (add, when id = null) a supplier. */
    fun saveVendor(id: Long?, name: String, phone: String, active: Boolean) {
        try {
            // The permission check throws inside the try, so a refused user gets the same warning
            // path as a failed write, and unsynced state is still refreshed.
            if (!can(Role.MANAGER)) throw IllegalStateException(Strings.NOT_ALLOWED)
            repo.saveVendor(id, name, phone, active, actor)
            vendorRows = repo.vendorTotals()
            message = Strings.SAVED
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            // The comparison follows the declaration order of Role, so every role declared at or
            // after OWNER also reloads the user list.
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            // This runs after success, refusal and failure alike.
            refreshUnsynced()
        }
    }

    /** Record a supplier payment. */
    fun payVendor(vendor: Vendor, amountPaise: Long, mode: PaymentMode, note: String) {
        try {
            if (!can(Role.MANAGER)) throw IllegalStateException(Strings.NOT_ALLOWED)
            repo.payVendor(vendor.id, amountPaise, mode, note, actor)
            vendorRows = repo.vendorTotals()
            message = Strings.vendorPaid(vendor.name, Strings.rupees(amountPaise))
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Purchases from [vendorId]; empty when they can't be read. */
    fun vendorPurchases(vendorId: Long): List<VendorPurchases> = runCatching { repo.vendorPurchases(vendorId) }
        .getOrDefault(emptyList())

    /** Payment history for [vendorId]; empty when it can't be read. */
    fun vendorPayments(vendorId: Long): List<Vendor_payment> = runCatching { repo.vendorPayments(vendorId) }
        .getOrDefault(emptyList())

    /**
     * Read the chosen table and lay it against the menu: nothing is written
     * here, the preview is recorded by [confirmSalesImport].
     */
    fun previewSalesImport(file: File) {
        try {
            // Nothing is assigned when reading or matching throws, so a failed preview leaves the
            // earlier preview and file name in place.
            salesImport = SalesImport.preview(
                MenuImport.readTable(file),
                repo.menuItems(),
                { itemId -> repo.recipeLines(itemId) },
            )
            // This is set only after the preview succeeded, so the name always belongs to the
            // preview shown.
            salesImportFile = file.name
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Record the previewed import as outside sales for [reportDate]. */
    fun confirmSalesImport() {
        try {
            if (!can(Role.MANAGER)) throw IllegalStateException(Strings.NOT_ALLOWED)
            val preview = salesImport
            // With no preview, nothing is recorded, but the lists below still reload.
            if (preview != null) {
                val result = repo.recordOutsideSales(
                    reportDate, preview.lines, Strings.SALES_SOURCE, actor,
                )
                // The preview is cleared only after recording returns, so a failed write keeps it
                // available for another confirm.
                salesImport = null
                reloadReports()
                message = Strings.salesImported(result.lines, result.withoutRecipe.size)
            }
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /**
     * A failed build is reported as a warning and returns null rather than throwing to the screen.
     */
    fun report(id: ReportId, from: LocalDate, to: LocalDate): Report? = try {
        reports.build(id, from, to)
    } catch (e: Exception) {
        warn(e.message ?: e.toString())
        null
    }

    fun notify(text: String) { message = text }

    /** Shows [text] as a plain toast; the same as [notify]. */
    fun toast(text: String) = notify(text)

    /** Reload the management lists. */
    fun reloadManagement() {
        try {
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            allWaiters = repo.allWaiters()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun saveCategory(existing: Category?, name: String, sortOrder: Long, active: Boolean) {
        try {
            if (!can(Role.MANAGER)) throw IllegalStateException(Strings.NOT_ALLOWED)
            if (existing == null) {
                // Only a new category must have a non-blank name; updates pass the name through
                // unchecked.
                if (name.trim().isBlank()) throw IllegalArgumentException(Strings.NAME_REQUIRED)
                val id = repo.addCategory(name.trim(), sortOrder, actor)
                // The add call takes no active flag, so an inactive category is first inserted and
                // then switched off by an update.
                if (!active) repo.updateCategory(id, name, sortOrder, false, actor)
            } else {
                repo.updateCategory(existing.id, name, sortOrder, active, actor)
            }
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** The GST rate of the last created dish, a soft default for the next one. */
    val lastItemGstBp: Long
        get() = repo.setting("menu.last_item_gst_bp")?.toLongOrNull() ?: 0L

    private fun rememberItemGst(bp: Long) = repo.putSetting("menu.last_item_gst_bp", bp.toString())

    fun createMenuItem(edited: Menu_item): Menu_item? {
        var created: Menu_item? = null
        try {
            if (!can(Role.MANAGER)) throw IllegalStateException(Strings.NOT_ALLOWED)
            // A blank name is refused before anything is inserted, so no partial dish is left
            // behind.
            if (edited.name.isBlank()) throw IllegalArgumentException(Strings.NAME_REQUIRED)
            val id = repo.addMenuItem(
                edited.category_id,
                edited.name.trim(),
                edited.price_paise,
                edited.tax_rate_bp,
                edited.price_includes_tax == 1L,
                edited.food_type,
                edited.short_code?.trim()?.ifBlank { null },
                actor,
                edited.num_code?.trim()?.ifBlank { null },
                edited.is_favorite == 1L,
                edited.online_price_paise,
            )
            // Fields the insert doesn't take (inactive, HSN) go through an update.
            if (edited.active != 1L || edited.hsn.isNotBlank()) {
                // The copy carries the new id, so the update targets the row just inserted.
                repo.updateMenuItem(edited.copy(id = id), actor)
            }
            // Open price is set through its own call, after the insert and any update.
            if (edited.open_price == 1L) repo.setOpenPrice(id, true, actor)
            // The rate is remembered only once the insert and follow-up updates succeeded.
            rememberItemGst(edited.tax_rate_bp)
            // The dish is read back before the lists reload. It stays null when any step throws,
            // and callers then see null as the result.
            created = repo.allMenuItems().firstOrNull { it.id == id }
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
        return created
    }

    var maintPreEodSummary by mutableStateOf("")
    var maintEodDone by mutableStateOf("")

    var tipsAllocate by mutableStateOf(true)
    var tipsShift by mutableStateOf(false)

    var maintResult by mutableStateOf("")

    var maintWipeArmed by mutableStateOf(false)

    var maintWipeResult by mutableStateOf("")

    var editingMenuItemId by mutableStateOf<Long?>(null)
    var mmItemModal by mutableStateOf(false)

    var mmCatModal by mutableStateOf(false)

    var setupTab by mutableStateOf(0)

    var setupTablesGen by mutableStateOf(0)
    var tableSearch by mutableStateOf("")
    var tableSeatsFilter by mutableStateOf(0)
    var tableAreaFilter by mutableStateOf(0)

    var tblModal by mutableStateOf(false)

    var draftTableArea by mutableStateOf("")
    var savedAreas by mutableStateOf<List<String>?>(null)

    var tblGenTick by mutableStateOf(0)

    var setupWaitersGen by mutableStateOf(0)

    var wModal by mutableStateOf(false)
    var kotLabel: String by mutableStateOf("")
        private set
    var sheetStart by mutableStateOf("")
    var sheetEnd by mutableStateOf("")
    var kdsBoardRoute by mutableStateOf<String?>(null)
        private set
    var pminPass by mutableStateOf("")
    var pminProd by mutableStateOf(false)
    var pminNew by mutableStateOf("")
    var pminRepeat by mutableStateOf("")
    var pminPerturb by mutableStateOf(false)

    var swFilter by mutableStateOf("")

    var custPage by mutableStateOf(0)
        private set
    var selectedUserId by mutableStateOf<Long?>(null)
    var orderFilter by mutableStateOf("")
        private set
    var invGen by mutableStateOf(0)
    var lastAddedInventoryId by mutableStateOf<Long?>(null)
    var backDateDayMs by mutableStateOf<Long?>(null)
    var ownerInvUsingPin by mutableStateOf(false)
        private set
    var lastCompletedBillId by mutableStateOf<Long?>(null)
    var kdsRefreshTick by mutableStateOf(0)
        private set

    var stationLabel by mutableStateOf("")
        private set
    var stationLabelEdit by mutableStateOf("")
        private set

    fun saveMenuItem(existing: Menu_item?, edited: Menu_item) {
        try {
            // error() throws, so a caller without manager rights lands in the catch, gets a
            // warning and nothing is saved.
            if (!can(Role.MANAGER)) error(Strings.NOT_ALLOWED)
            if (edited.name.isBlank()) throw IllegalArgumentException(Strings.NAME_REQUIRED)
            if (existing == null) {
                // A blank short or numeric code is stored as null, not as an empty string.
                val newId = repo.addMenuItem(
                    edited.category_id, edited.name.trim(), edited.price_paise,
                    edited.tax_rate_bp, edited.price_includes_tax == 1L,
                    edited.food_type, edited.short_code?.trim()?.takeIf { it.isNotBlank() }, actor, edited.num_code?.trim()?.takeIf { it.isNotBlank() },
                    edited.is_favorite == 1L,
                    edited.online_price_paise
                )
                // addMenuItem takes no active flag or HSN, so a second update on the new id
                // applies them when they differ from a plain active item.
                if (edited.active != 1L || edited.hsn.isNotBlank()) {
                    repo.updateMenuItem(edited.copy(id = newId), actor)
                }
                // open_price is applied only through setOpenPrice; for an existing item it is
                // written only when it changed.
                if (edited.open_price == 1L) repo.setOpenPrice(newId, true, actor)
            } else {
                repo.updateMenuItem(edited.copy(id = existing.id), actor)
                if (edited.open_price != existing.open_price) {
                    repo.setOpenPrice(existing.id, edited.open_price == 1L, actor)
                }
            }
            rememberItemGst(edited.tax_rate_bp)
            // Every cached list is reloaded after a save so the screens show the stored rows;
            // users are only refetched for owners.
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            // Runs even when the save failed, so the unsynced count stays current after a partial
            // write.
            refreshUnsynced()
        }
    }
    fun saveOptions(menuItemId: Long, variants: List<OptionInput>, groups: List<AddonGroupInput>) {
        try {
            if (!can(Role.MANAGER)) error(Strings.NOT_ALLOWED)
            repo.saveOptions(menuItemId, variants, groups, actor)
            val item = repo.allMenuItems().firstOrNull { it.id == menuItemId }
            // A zero base price with variants present takes the cheapest variant's dine price,
            // e.g. variants 12000 and 9000 give 9000. The online price is kept if already set,
            // else the lowest variant online price, or null when no variant has one. The
            // isNotEmpty check keeps minOf off an empty list.
            if (item != null && item.price_paise == 0L && variants.isNotEmpty()) {
                val minDine = variants.minOf { it.pricePaise }
                val minOnline = variants.mapNotNull { it.onlinePricePaise }.minOrNull()
                repo.updateMenuItem(item.copy(
                    price_paise = minDine, online_price_paise = item.online_price_paise ?: minOnline
                ), actor)
            }
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /**
     * The default keeps the existing note when the caller does not pass one.
     */
    fun saveWaiter(existing: Waiter?, name: String, phone: String, active: Boolean, note: String = existing?.note ?: "") {
        try {
            if (!can(Role.MANAGER)) error(Strings.NOT_ALLOWED)
            if (name.isBlank()) throw IllegalArgumentException(Strings.NAME_REQUIRED)
            if (existing == null) {
                val newId = repo.addWaiter(name, phone, actor, note)
                // addWaiter takes no active flag, so an inactive waiter is created first and then
                // switched off.
                if (!active) repo.updateWaiter(newId, name, phone, false, actor, note)
            } else {
                repo.updateWaiter(existing.id, name, phone, active, actor, note)
            }
            allWaiters = repo.allWaiters()
            // Bumped so observers of setupVersion redraw after a waiter change.
            setupVersion += 1
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }
    /**
     * The default keeps the existing area when the caller does not pass one.
     */
    fun saveTable(existing: Dining_table?, name: String, active: Boolean, area: String = existing?.area ?: "") {
        try {
            if (!can(Role.MANAGER)) error(Strings.NOT_ALLOWED)
            if (existing == null) {
                val clean = name.trim()
                if (clean.isBlank()) throw IllegalArgumentException(Strings.NAME_REQUIRED)
                val newId = repo.addTable(clean, actor, area)
                // addTable takes no active flag, so an inactive table is created first and then
                // switched off.
                if (!active) repo.updateTable(newId, name, false, actor)
            } else repo.updateTable(existing.id, name, active, actor, area)
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }
    fun addTables(area: String, count: Int, prefix: String): List<String> {
        var added = emptyList<String>()
        try {
            if (!can(Role.MANAGER)) error(Strings.NOT_ALLOWED)
            // Accepts 1 to 100 tables per call; anything else is reported through warn and nothing
            // is added.
            if (count !in 1..MAX_TABLES_AT_ONCE) throw IllegalArgumentException(Strings.tableCountRange(MAX_TABLES_AT_ONCE))
            // A blank prefix falls back to "T".
            val px = prefix.trim().ifBlank { "T" }
            val taken = repo.allTables().map { it.name.trim().uppercase() }.toSet()
            // Continue numbering after the highest existing "<prefix><number>" table
            var n = (repo.allTables().mapNotNull { t ->
                val nm = t.name.trim()
                if (nm.startsWith(px)) nm.removePrefix(px).toIntOrNull() else null
            }.maxOrNull() ?: 0) + 1
            // Generation is endless and take(count) stops it. Names are checked against existing
            // ones without regard to case, so a clash is skipped rather than reused. Example:
            // tables T1, T3 and t5 give n = 4 because "t5" does not start with "T", then T5 is
            // skipped as taken, so count 2 yields T4 and T6.
            val names = generateSequence { n++ }
                .map { "$px$it" }
                .filter { it.uppercase() !in taken }
                .take(count).toList()
            names.forEach { repo.addTable(it, actor, area.trim()) }
            // added is set only after every insert succeeds, so any failure returns an empty list.
            added = names
            val label = area.trim().ifBlank { Strings.NO_AREA }
            message = Strings.tablesAdded(names.size, label)
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
        return added
    }

    /**
     * A repository failure is reported through warn and returns an empty list, so callers cannot
     * tell "no lines" from "load failed".
     */
    fun recipe(menuItemId: Long): List<RecipeLinesWithNames> = try {
        repo.recipe(menuItemId)
    } catch (e: Exception) {
        warn(e.message ?: e.toString()); emptyList()
    }

    fun setRecipeLine(menuItemId: Long, inventoryItemId: Long, qtyMilli: Long) {
        try {
            // check throws IllegalStateException before any write; the catch below turns it into a
            // warning.
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            // Zero or negative quantities are rejected; a line is dropped through
            // removeRecipeLine, not by setting 0.
            require(qtyMilli > 0) { Strings.INVALID_NUMBER }
            repo.setRecipe(menuItemId, inventoryItemId, qtyMilli, actor)
            // After the write, every cached list is reloaded so all screens see the same data.
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            // Only OWNER and above reload allUsers; lower roles keep the list they already had.
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            // Runs on every attempt, including rejected ones, so the unsynced count is always
            // refreshed.
            refreshUnsynced()
        }
    }

    fun removeRecipeLine(menuItemId: Long, inventoryItemId: Long) {
        try {
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            repo.removeRecipeLine(menuItemId, inventoryItemId, actor)
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    // ---- Inventory (create / edit an item) -----------------------------------------

    /**
     * Creates a new item or edits an existing one. Returns the item's id once it is saved,
     * or null if it was rejected (the reason is surfaced by [warn]).
     */
    fun saveInventoryItem(
        existing: Inventory_item?,
        name: String,
        unit: String,
        lowMilli: Long,
        active: Boolean,
        packName: String = existing?.pack_name ?: "",
        packSizeMilli: Long = existing?.pack_size_milli ?: 0L,
        usedIn: Map<Long, Long>? = null,
    ): Long? {
        // Stays null on any rejection or failed write. It is set before the reloads, so a failing
        // reload still returns the id alongside a warning.
        var saved: Long? = null
        try {
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            // Whitespace-only input counts as blank.
            require(name.isNotBlank() && unit.isNotBlank()) { Strings.NAME_REQUIRED }
            val id = if (existing == null) {
                val newId = repo.addInventoryItem(name.trim(), unit.trim(), lowMilli, actor)
                // addInventoryItem takes no active flag, so an inactive item is created first and
                // then switched off with a second write.
                if (!active) repo.updateInventoryItem(newId, name, unit, lowMilli, false, actor)
                newId
            } else {
                repo.updateInventoryItem(existing.id, name, unit, lowMilli, active, actor)
                existing.id
            }
            // Packaging rides along with name/unit/low and is always written.
            // "Used in" recipe lines are applied only when the caller included them.
            repo.setInventoryPack(id, packName, packSizeMilli, actor)
            // Only null skips this call; an empty map is still passed to setUsedIn.
            if (usedIn != null) repo.setUsedIn(id, usedIn, actor)
            saved = id
            invGen++
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
        return saved
    }

    // ---- Menu-item availability & optional stock -----------------------------------

    fun usedIn(inventoryItemId: Long): Map<Long, Long> =
        runCatching { repo.usedIn(inventoryItemId) }.getOrDefault(emptyMap())

    /**
     * Failures give an empty list with no warning, unlike recipe().
     */
    fun optionStock(menuItemId: Long): List<Option_recipe_line> =
        runCatching { repo.optionRecipes(menuItemId) }.getOrDefault(emptyList())

    /** The stock item directly tied to [menuItemId]'s count, or null if it isn't tracked. */
    fun trackedStockFor(menuItemId: Long): Inventory_item? =
        runCatching { repo.trackedStockFor(menuItemId) }.getOrNull()

    /** Turns per-piece stock tracking for [menuItemId] on or off. */
    fun setTrackStock(menuItemId: Long, on: Boolean) {
        try {
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            repo.setTrackStock(menuItemId, on, actor)
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /**
     * Saves a product's whole optional stock list in one go: the lines in [lines] are
     * upserted (qty > 0) as recipe lines, and any other ingredient line the menu item had
     * is removed, except the line of its tracked per-piece stock item.
     */
    fun saveItemStock(menuItemId: Long, lines: Map<Long, Long>) {
        try {
            check(can(Role.MANAGER)) { Strings.NOT_ALLOWED }
            // Read before the removals so the tracked item's line is excluded from them.
            val tracked = repo.trackedStockFor(menuItemId)?.id
            // Removals run before the upserts. Any key present in lines is never removed here.
            repo.recipe(menuItemId).map { it.inventory_item_id }
                .filter { it != tracked && it !in lines.keys }
                .forEach { repo.removeRecipeLine(menuItemId, it, actor) }
            // Keys with qty 0 or less are skipped here and were spared above, so an existing line
            // keeps its old quantity. For example, {5 to 0} leaves item 5's line unchanged.
            lines.filterValues { it > 0 }
                .forEach { (inv, qty) -> repo.setRecipe(menuItemId, inv, qty, actor) }
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    // ---- Outlet (owner-only) -------------------------------------------------------

    fun saveOutlet(profile: OutletProfile) {
        try {
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
            require(profile.name.isNotBlank()) { Strings.NAME_REQUIRED }
            require(isValidGstin(profile.gstin)) { "GSTIN must be 15 characters like 27ABCDE1234F1Z5" }
            repo.saveOutletProfile(profile, actor)
            // Re-read from the repository instead of assigning profile, so outlet holds what was
            // actually stored.
            outlet = repo.outletProfile()
            message = Strings.SAVED
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /**
     * The role parameter shadows the signed-in user's role property.
     */
    fun addUser(name: String, role: Role, pin: String) {
        try {
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
            require(isValidPin(pin)) { Strings.PIN_INVALID }
            repo.addUser(name, role, pin, actor)
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            // The signed-in user's role, not the new user's.
            if (this.role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Edit a user's name / role / active. Owner-only. */
    fun updateUser(u: App_user, name: String, role: Role, active: Boolean) {
        try {
            // A failed check throws before anything is written; the catch below turns the message
            // into a warning.
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
            repo.updateUser(u.id, name, role, active, actor)
            // Editing yourself refreshes the signed-in user; if the user is no longer listed, the
            // old value is kept.
            if (user?.id == u.id) user = repo.users().firstOrNull { it.id == u.id } ?: user
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            // The state's own role, not the one being assigned.
            if (this.role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            // Runs even when the update failed, so the unsynced count always reflects whatever did
            // reach the database.
            refreshUnsynced()
        }
    }

    /** Reset a user's PIN (owner-only). */
    fun resetPin(u: App_user, pin: String) {
        try {
            check(can(Role.OWNER)) { Strings.NOT_ALLOWED }
            // The PIN is validated only after the owner check, so a non-owner sees the permission
            // message first.
            require(isValidPin(pin)) { Strings.PIN_INVALID }
            repo.changePin(u.id, pin, actor)
            message = Strings.SAVED
            allCategories = repo.allCategories()
            allMenuItems = repo.allMenuItems()
            allTables = repo.allTables()
            allInventory = repo.allInventoryItems()
            if (role >= Role.OWNER) allUsers = repo.allUsers()
            loginUsers = repo.users()
            reloadMenu()
            reloadReports()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Runs the backup provider, if one was given, and reports where the file went. */
    fun backup() {
        try {
            // With no provider, or a provider that returns null, nothing happens and no message is
            // shown.
            backupNow?.invoke()?.absolutePath?.let { message = Strings.backupDone(it) }
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    val canBackup: Boolean get() = backupNow != null

    private fun requireBillingOpen() {
        // Throws IllegalStateException, so callers must catch it like other failures here.
        check(!billingBlocked) {
            "Demo period ended \u2014 contact us to continue billing. Your bills, reports and stock stay available."
        }
    }

    private fun reloadReports() {
        dayBills = repo.billsForDay(reportDate)
        stockRows = repo.stockForDay(reportDate)
        // Today's low-stock count — always today, even when the
        // stock report is viewing another day.
        todayLowStock = runCatching { repo.stockForDay(repo.today()).count { it.isLow } }.getOrDefault(0)
        reloadOrders()
    }

    /** Loads a saved bill back as the current order so it can be edited/paid. */
    fun resume(b: Bill) {
        try {
            // An unknown or missing stored order type is treated as takeaway.
            orderType = OrderType.of(b.order_type) ?: OrderType.TAKEAWAY
            tableId = b.table_id
            aggregatorIdText = b.aggregator_order_id
            aggregatorIdError = null
            applyPayDefault()
            bill = repo.bill(b.id)
            customer = b.customer_id?.let { repo.customer(it) }
            // Takeaway orders reuse their first KOT number as the token.
            token =
                repo.kotNumbers(b.id).firstOrNull()?.takeIf { orderType == OrderType.TAKEAWAY }
            // Reloads the bill's lines, totals and KOT info from the database, since the fields
            // set above do not include them.
            refreshBill()
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Asks for a KOT reprint of the current bill. */
    fun reprintKot() {
        try {
            bill?.let {
                onReprintKot(it.id)
                message = Strings.kotReprintSent(it.bill_no)
            }
        } catch (e: Exception) {
            warn(e.message ?: e.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /** Whether any of this order's items are already on a KOT (sent to kitchen). */
    val hasSentItems: Boolean get() = lines.any { it.kot_id != null }

    /** Re-reads the current bill's lines + totals from the database. */
    private fun refreshBill() {
        // The id is captured before the bill is replaced, so lines, totals and KOTs come from the
        // same bill.
        val id = bill?.id
        bill = id?.let { repo.bill(it) }
        lines = id?.let { repo.billItems(it) } ?: emptyList()
        // With no current bill, lines and totals are cleared to empty.
        totals = id?.let { repo.totals(it) } ?: BillTotals.EMPTY
        bill?.customer_id?.let { customer = repo.customer(it) }
        // Maps each KOT id to its number and creation time; a failed lookup gives an empty map.
        kotInfo = id?.let { b -> runCatching { repo.kots(b) }.getOrDefault(emptyList()).associate { it.id to (it.kot_no to it.created_at) } } ?: emptyMap()
        // Which open orders already have a KOT.
        openOrders = runCatching { repo.openBills() }.getOrDefault(emptyList())
        // This runs one KOT lookup per open order, and a failed lookup counts as no KOT.
        kotSentBills =
            openOrders.filter { runCatching { repo.kotNumbers(it.id) }.getOrDefault(emptyList()).isNotEmpty() }.map { it.id }.toSet()
    }

    // A failing counter shows as zero unsynced.
    fun refreshUnsynced() { unsynced = runCatching { unsyncedCount() }.getOrDefault(0) }

    /** Reloads the menu, current bill, orders, customers, KOTs and alerts. */
    fun otherCountersChanged() {
        reloadMenu()
        refreshBill()
        reloadOrders()
        reloadCustomers()
        reloadKots()
        refreshAlerts()
    }

    /** Customers for QR, or empty when the lookup fails. */
    fun qrCustomers(): List<QrCustomers> = runCatching { repo.qrCustomers() }.getOrDefault(emptyList())

    /** A customer by phone, or null when the lookup fails. */
    fun customerByPhone(phone: String): Customer? = runCatching { repo.customerByPhone(phone) }.getOrNull()

    fun whatsAppChanged() {
        // Assigning a new value is what notifies Compose readers; the number itself carries no
        // meaning.
        whatsAppVersion = whatsAppVersion + 1
    }

    fun photosChanged() {
        photoVersion = photoVersion + 1
    }

    fun refreshSelfOrders() { selfOrders = runCatching { repo.newSelfOrders() }.getOrDefault(emptyList()) }

    /** Refreshes the self-order list; if [added] is positive, records it, alerts the shell
     *  and shows a message. */
    fun selfOrdersArrived(added: Int) {
        refreshSelfOrders()
        // Zero or negative counts still refresh the list but raise no alert.
        if (added > 0) {
            track("qr_order_received", "count" to added.toString())
            onNewSelfOrders()
            message = Strings.newSelfOrders(added)
        }
    }

    /** Accepts a QR order, sends its KOT, refreshes the self-orders and bill, nudges the
     *  cloud poller and reports any skipped lines. */
    fun acceptSelfOrder(o: SelfOrderView) {
        act {
            val a = repo.acceptSelfOrder(o.order.remote_id, actor)
            track("qr_order_accepted", "table" to (o.order.table_id != null).toString(),
                "skipped" to a.skipped.size.toString())
            // sendKot may return null, in which case onKotSent is not called.
            repo.sendKot(a.billId, actor)?.let { onKotSent(a.billId, it) }
            refreshSelfOrders()
            refreshBill()
            cloud?.pollQr()
            if (a.skipped.isEmpty()) message = Strings.selfOrderAccepted(selfOrderPlace(o))
            else warn(Strings.selfOrderSkipped(a.skipped))
        }
    }

    /** Rejects a QR order with the cashier's [reason]. */
    fun rejectSelfOrder(o: SelfOrderView, reason: String) {
        act {
            repo.rejectSelfOrder(o.order.remote_id, reason, actor)
            // The reason sent to tracking is capped at 80 characters; the repository gets it in
            // full.
            track("qr_order_rejected", "reason" to reason.take(80))
            refreshSelfOrders()
            cloud?.pollQr()
            message = Strings.selfOrderRejected(selfOrderPlace(o))
        }
    }

    /** A label for the cashier: table name, else plate, else spot, else a generic label. */
    fun selfOrderPlace(o: SelfOrderView): String {
        val tableId = o.order.table_id
        if (tableId != null) {
            // A table id with no matching table falls through to the plate or spot label.
            tables.firstOrNull { it.id == tableId }?.name
                ?.let { return Strings.table(it) }
        }
        val place = o.order.car_number.ifBlank { o.order.spot }
        return place.ifBlank { Strings.QR_OPEN_ORDER }
    }

    /** Turns QR guest ordering on or off through the cloud session; without one, says how to log in. */
    fun setQrEnabled(on: Boolean) {
        val c = cloud
        if (c != null) c.setQrOrdering(on) else warn(Strings.QR_NEEDS_ACCOUNT)
    }

    /** Runs a catalog-management mutation: checks the [needs] role, then refreshes the lists. */
    private inline fun manage(needs: Role, block: () -> Unit) = act {
        // error() throws inside act, so a missing role shows as a warning, the block never runs
        // and no lists are reloaded.
        if (!can(needs)) error(Strings.NOT_ALLOWED)
        block()
        allCategories = repo.allCategories(); allMenuItems = repo.allMenuItems()
        allTables = repo.allTables(); allInventory = repo.allInventoryItems()
        // Relies on Role's declaration order: only OWNER and any role declared after it reload the
        // user list.
        if (role >= Role.OWNER) allUsers = repo.allUsers()
        loginUsers = repo.users(); reloadMenu(); reloadReports()
    }

    /** Runs [block], surfacing any error as a warning, then calls refreshUnsynced(). */
    private inline fun act(block: () -> Unit) {
        // Catches Exception only, so Errors still propagate; refreshUnsynced() runs whether or not
        // the block failed, and a null message falls back to toString().
        try { block() } catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }

    data class SetupStep(val id: String, val title: String, val note: String, val done: Boolean, val optional: Boolean = false)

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
        loginUsers = repo.users()
        reloadMenu()
        reloadReports()
        refreshUnsynced()
        autoLoginOwner()
    }
}
