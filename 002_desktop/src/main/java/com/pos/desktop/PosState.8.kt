package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.CashEntryType
import com.pos.core.data.CashSummary
import com.pos.core.data.CustomerHistory
import com.pos.core.data.DiscountInput
import com.pos.core.data.OrderRow
import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Bill_discount
import com.pos.core.db.Cash_entry
import com.pos.core.db.CustomerSummaries
import com.pos.core.db.Day_end
import com.pos.core.db.Dining_table

class PosState(
    private val repo: PosRepository,
    private val cloud: CloudSession? = null,
) {
    /**
     * Setters are private, so the UI only observes these lists and changes them through the reload
     * methods.
     */
    var customerRows: List<CustomerSummaries> by mutableStateOf(emptyList())
        private set
    var cashSummary: CashSummary? by mutableStateOf(null)
        private set
    var cashEntries: List<Cash_entry> by mutableStateOf(emptyList())
        private set

    companion object {
        /** The user's role; an unknown stored role falls back to cashier. */
        fun roleOf(u: App_user): Role =
            runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
    }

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
                setCustomerDialogOpen(true)
                warn("Add the customer (mobile number) to give due")
            }
            else -> {
                // The entered amount is cleared before paying, so the next bill defaults to the
                // full due.
                setSettlementText("")
                pay(
                    payments = mapOf(mode to settled),
                    changePaise = changePaise,
                    tipPaise = tipPaise,
                    carryForwardPaise = due - settled,
                    paidVia = if (mode == PaymentMode.OTHER) quickGateway else "",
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
                    row.bill.id, from, to, amountPaise, actor,
                    gateway = gateway.takeIf { it.isNotBlank() },
                    authorisedBy = approver,
                )
                message = Strings.PAYMENT_CHANGED
                refresh()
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
            setTableId(toTableId)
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
                setCustomer(repo.customer(it.id))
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
            setAllCategories(repo.allCategories())
            setAllMenuItems(repo.allMenuItems())
            setAllTables(repo.allTables())
            setAllInventory(repo.allInventoryItems())
            // The full user list loads only for OWNER and above, by the Role enum's order.
            if (role >= Role.OWNER) setAllUsers(repo.allUsers())
            setLoginUsers(repo.users())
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

}
