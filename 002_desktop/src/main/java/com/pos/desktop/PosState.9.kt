package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.GstMode
import com.pos.core.data.ImageStore
import com.pos.core.data.Loyalty
import com.pos.core.data.OrderType
import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Customer
import com.pos.core.db.Menu_item
import java.io.File

class PosState(
    private val repo: PosRepository,
    private val cloud: CloudSession?,
    private val images: ImageStore,
    gstMode: GstMode,
    ) {
    /** Covers, waiter and note held until the order has a bill. */
    private var pendingCovers = 0L
    private var pendingWaiter: Long? = null
    private var pendingNote = ""

    companion object {
        /** Role stored on the user, or CASHIER when it is not a known role. */
        fun roleOf(u: App_user): Role =
            runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
    }

    /** Payment choices on the order page; PART has no single payment mode. */
    enum class PayChoice(val mode: PaymentMode?) {
        CASH(PaymentMode.CASH),
        UPI(PaymentMode.UPI),
        CARD(PaymentMode.CARD),
        OTHER(PaymentMode.OTHER),
        DUE(PaymentMode.DUE),
        PART(null),
        ONLINE(PaymentMode.ONLINE),
    }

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
                images.import_(file)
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

    /** GST display mode. */
    var gstMode by mutableStateOf(gstMode)
        private set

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
}
