package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.ImageStore
import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.data.PosRepository
import com.pos.core.data.ReportService
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Bill
import com.pos.core.db.Bill_item
import com.pos.core.db.Category
import com.pos.core.db.Customer
import com.pos.core.db.Dining_table
import com.pos.core.db.Menu_item
import com.pos.core.domain.BillTotals

/**
 * Screen state for the desktop POS, held in Compose state so that composables reading it recompose
 * when it changes. Most setters are private, so changes have to go through this class.
 */
class PosState(
    private val repo: PosRepository,
    private val service: ReportService,
    val demo: DemoMode = DemoMode.OFF,
    private val onReset: (() -> Unit)? = null,
    private val nowMillis: () -> Int = { 0 },
    private val onPair: (Long, Long) -> Unit = { _, _ -> },
    private val onEvent1: (Long) -> Unit = {}, private val onEvent2: (Long) -> Unit = {},
    private val onEvent3: (Long) -> Unit = {}, private val onEvent4: (Long) -> Unit = {},
    private val onEvent5: (Long) -> Unit = {}, private val onEvent6: (Long) -> Unit = {},
    val devices: DeviceServices? = null,
    private val onIdle: () -> Unit = {},
    val toastMillis: Long = 5_000L,
    val cloud: CloudSession? = null,
    private val onDone: () -> Unit = {},
    val images: ImageStore = ImageStore(java.io.File(System.getProperty("java.io.tmpdir"), "tablebaba-images")),
    val whatsApp: WhatsAppService? = null,
) {
    companion object {
        /** The user's role; unknown role names fall back to cashier. */
        fun roleOf(u: App_user): Role = runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
    }

    var hasUsers by mutableStateOf(false)
        private set
    /** "PIN on start" setting. */
    var pinOnStartSetting by mutableStateOf(false)
        private set
    var loginUsers by mutableStateOf<List<App_user>>(emptyList())
        private set
    var user by mutableStateOf<App_user?>(null)
        private set
    var loginError by mutableStateOf<String?>(null)
    var outlet by mutableStateOf(OutletProfile("My POS", "", "INR", 1f, true, 10))
        private set
    var unsynced by mutableIntStateOf(0)
        private set

    // An empty string when no one is logged in.
    val actor: String get() = user?.name.orEmpty()
    // Falls back to cashier when no user is logged in, as well as for unknown role names.
    val role: Role get() = user?.let { roleOf(it) } ?: Role.CASHIER
    // Always false when no one is logged in, even though role then reads as cashier. Roles are
    // compared by their enum declaration order.
    fun can(min: Role) = user != null && role >= min

    // POS
    var categories by mutableStateOf<List<Category>>(emptyList());    private set
    var menu by mutableStateOf<List<Menu_item>>(emptyList());          private set
    var orderType by mutableStateOf(OrderType.DINE_IN)
        private set
    var tables by mutableStateOf<List<Dining_table>>(emptyList())
        private set
    var tableId by mutableStateOf<Long?>(null)
        private set
    /** Ids of menu items that have options configured. */
    var itemsWithOptions by mutableStateOf<Set<Long>>(emptySet())
        private set
    /** The item awaiting an option pick. */
    var optionPick by mutableStateOf<Menu_item?>(null)
    /** Item code being typed in. */
    var codeInput by mutableStateOf("")
    var openOrders by mutableStateOf<List<Bill>>(emptyList())
        private set
    /** Bills that have already had a KOT sent. */
    var kotSentBills by mutableStateOf<Set<Long>>(emptySet())
        private set

    // Backing state that lets the public setter also clear the search.
    private var selectedCategoryState by mutableStateOf<Long?>(null)
    /** Changing the category clears the search. */
    var selectedCategory: Long?
        get() = selectedCategoryState
        set(value) { selectedCategoryState = value; search = "" }
    var search by mutableStateOf("")

    // current bill
    var bill by mutableStateOf<Bill?>(null);   private set
    var lines by mutableStateOf<List<Bill_item>>(emptyList()); private set
    var totals by mutableStateOf(BillTotals(0, 0, 0, 0, 0, 0)); private set
    var token by mutableStateOf<Long?>(null); private set

    var customer by mutableStateOf<Customer?>(null)
        private set
    // 0 when no customer is selected or the lookup fails
    val customerAdvance: Long get() = customer?.let { c -> runCatching { repo.advanceBalance(c.id) }.getOrDefault(0L) } ?: 0L
    // Does nothing when no customer is selected.
    fun refreshCustomer() { customer = customer?.let { repo.customer(it.id) } }
    // Asks the repository again on every read, with nothing cached. It is 0 when no customer is
    // selected or the lookup throws.
    val customerDue: Long get() = customer?.let { c -> runCatching { repo.customerDue(c.id) }.getOrDefault(0L) } ?: 0L
}
