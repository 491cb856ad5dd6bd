package com.pos.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.pos.core.data.OrderType
import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.data.ReportId
import com.pos.core.db.Bill_item
import com.pos.core.db.Menu_item

class PosState(
    private val repo: PosRepository,
    private val onKotSent: (billId: Long, kotNo: Long) -> Unit,
    private val onBillSettled: (billId: Long) -> Unit,
    private val onBillPrinted: (billId: Long) -> Unit,
    private val quickGatewayState: MutableState<String>,
    private val kotInfoState: MutableState<Map<Long, Pair<Long, Long>>>,
    private val selectedReportState: MutableState<ReportId>,
    private val refIdLazy: kotlin.Lazy<String>,
    private val tipTextState: MutableState<String>,
    private val paidTextState: MutableState<String>,
    private val settlementTextState: MutableState<String>,
) {

    // Order details captured before the bill exists; applied when it is created.
    private var pendingCovers = 0L
    private var pendingWaiter: Long? = null
    private var pendingNote = ""

    var quickGateway by quickGatewayState

    var kotInfo by kotInfoState
        private set

    var selectedReport by selectedReportState

    /**
     * Computed on first read, then reused.
     */
    val refId: String  by refIdLazy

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
    fun void_(line: Bill_item, reason: String) {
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
        bill?.let { b0 ->
            val b = repo.bill(b0.id) ?: return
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

    var tipText by tipTextState
    var paidText by paidTextState
    var settlementText by settlementTextState
}
