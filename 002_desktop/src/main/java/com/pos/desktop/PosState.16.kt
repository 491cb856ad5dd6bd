package com.pos.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.OrderType
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Bill
import com.pos.core.db.Customer
import com.pos.core.db.QrCustomers
import com.pos.core.domain.BillTotals
import java.io.File

class PosState(
    private val repo: PosRepository,
    private val backupNow: (() -> File)? = null,
    private val unsyncedCount: () -> Int = { 0 },
    private val onReprintKot: (Long) -> Unit = {},
    // Version counters backing photoVersion and whatsAppVersion.
    photoVersionState: MutableState<Int> = mutableStateOf(0),
    whatsAppVersionState: MutableState<Int> = mutableStateOf(0),
) {

    companion object {
        /**
         * An unrecognised role string falls back to CASHIER instead of throwing, so a bad stored
         * value never blocks loading a user.
         */
        fun roleOf(u: App_user): Role = runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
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
            if (user?.id == u.id) setUser(repo.users().firstOrNull { it.id == u.id } ?: user)
            setAllCategories(repo.allCategories())
            setAllMenuItems(repo.allMenuItems())
            setAllTables(repo.allTables())
            setAllInventory(repo.allInventoryItems())
            // The state's own role, not the one being assigned.
            if (this.role >= Role.OWNER) setAllUsers(repo.allUsers())
            setLoginUsers(repo.users())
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
            setMessage(Strings.SAVED)
            setAllCategories(repo.allCategories())
            setAllMenuItems(repo.allMenuItems())
            setAllTables(repo.allTables())
            setAllInventory(repo.allInventoryItems())
            if (role >= Role.OWNER) setAllUsers(repo.allUsers())
            setLoginUsers(repo.users())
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
            backupNow?.invoke()?.absolutePath?.let { setMessage(Strings.backupDone(it)) }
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
        setDayBills(repo.billsForDay(reportDate))
        setStockRows(repo.stockForDay(reportDate))
        // Today's low-stock count — always today, even when the
        // stock report is viewing another day.
        setTodayLowStock(runCatching { repo.stockForDay(repo.today()).count { it.isLow } }.getOrDefault(0))
        reloadOrders()
    }

    /** Loads a saved bill back as the current order so it can be edited/paid. */
    fun resume(b: Bill) {
        try {
            // An unknown or missing stored order type is treated as takeaway.
            setOrderType(OrderType.of(b.order_type) ?: OrderType.TAKEAWAY)
            setTableId(b.table_id)
            setAggregatorIdText(b.aggregator_order_id)
            setAggregatorIdError(null)
            applyPayDefault()
            setBill(repo.bill(b.id))
            setCustomer(b.customer_id?.let { repo.customer(it) })
            // Takeaway orders reuse their first KOT number as the token.
            setToken(
                repo.kotNumbers(b.id).firstOrNull()?.takeIf { orderType == OrderType.TAKEAWAY },
            )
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
                setMessage(Strings.kotReprintSent(it.bill_no))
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
        setBill(id?.let { repo.bill(it) })
        setLines(id?.let { repo.billItems(it) } ?: emptyList())
        // With no current bill, lines and totals are cleared to empty.
        setTotals(id?.let { repo.totals(it) } ?: BillTotals.EMPTY)
        bill?.customer_id?.let { setCustomer(repo.customer(it)) }
        // Maps each KOT id to its number and creation time; a failed lookup gives an empty map.
        setKotInfo(id?.let { b -> runCatching { repo.kots(b) }.getOrDefault(emptyList()).associate { it.id to (it.kot_no to it.created_at) } } ?: emptyMap())
        // Which open orders already have a KOT.
        setOpenOrders(runCatching { repo.openBills() }.getOrDefault(emptyList()))
        // This runs one KOT lookup per open order, and a failed lookup counts as no KOT.
        setKotSentBills(
            openOrders.filter { runCatching { repo.kotNumbers(it.id) }.getOrDefault(emptyList()).isNotEmpty() }.map { it.id }.toSet(),
        )
    }

    // A failing counter shows as zero unsynced.
    fun refreshUnsynced() = setUnsynced(runCatching { unsyncedCount() }.getOrDefault(0))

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

    // Bumped by photosChanged(), so readers recompose.
    var photoVersion: Int by photoVersionState
        private set

    // Bumped by whatsAppChanged(), so readers recompose.
    var whatsAppVersion: Int by whatsAppVersionState
        private set

    fun whatsAppChanged() {
        // Assigning a new value is what notifies Compose readers; the number itself carries no
        // meaning.
        whatsAppVersion = whatsAppVersion + 1
    }

    fun photosChanged() {
        photoVersion = photoVersion + 1
    }

    fun refreshSelfOrders() = setSelfOrders(runCatching { repo.newSelfOrders() }.getOrDefault(emptyList()))
}
