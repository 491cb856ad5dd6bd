package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.ChannelTotal
import com.pos.core.data.MenuOptions
import com.pos.core.data.OrderType
import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Menu_item
import java.time.LocalDate

class PosState(
    private val repo: PosRepository,
    private val demo: DemoMode,
    private val cloud: CloudSession?,
) {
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
                    setToken(null)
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
            setCustomer(null)
        }
        bill = null
        setToken(null)
        // the aggregator number is per-order — entering a new order type starts with a
        // blank field, never carrying over what was typed for the previous type.
        aggregatorIdText = ""
        aggregatorIdError = null
        applyPayDefault()
        refreshBill()
    }

    var aggregatorIdText by mutableStateOf("")
        private set
    var aggregatorIdError by mutableStateOf<String?>(null)
        private set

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
                setCustomer(open?.customer_id?.let { repo.customer(it) })
            }
            bill = open
            setToken(null)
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
            itemsWithOptions.contains(item.id) -> setOptionPick(item)
            else -> addChosen(item)
        }
    }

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

    // ---------- mutable fields ----------

    var openItemDialog by mutableStateOf(false)
    var openPricePick by mutableStateOf<Menu_item?>(null)
    var quickPay by mutableStateOf(PayChoice.CASH)

    // ---------- roles ----------

    companion object {
        // A role string that matches no Role falls back to the least-privileged CASHIER.
        fun roleOf(u: App_user): Role = try { Role.valueOf(u.role) } catch (_: Throwable) { Role.CASHIER }
        const val FAVOURITES_ID = -1L

        /** Max length of an aggregator order number. */
        const val AGGREGATOR_NO_MAX = 30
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
}
