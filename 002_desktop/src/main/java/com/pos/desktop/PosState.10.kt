package com.pos.desktop

import com.pos.core.data.CustomerAccount
import com.pos.core.data.CustomerDetails
import com.pos.core.data.CustomerStatement
import com.pos.core.data.KotCard
import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Bill_item
import com.pos.core.db.Customer
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate

class PosState(
    private val repo: PosRepository,
    /** Where exported workbooks are written. */
    private val exportDir: () -> java.io.File,
) {
    // Order note held until a bill exists.
    private var pendingNote: String = ""

    companion object {
        /** The user's stored role; unknown values fall back to cashier. */
        fun roleOf(u: App_user): Role =
            runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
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

}
