package com.pos.desktop

import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.data.Role
import com.pos.core.data.SelfOrderView
import com.pos.core.db.App_user

class PosState(
    private val repo: PosRepository,
    /** Called after a KOT is sent, with the bill id and the value the repository returned for it. */
    private val onKotSent: (billId: Long, count: Long) -> Unit,
    /** Called with the id of a cancelled bill. */
    private val onBillCancelled: (billId: Long) -> Unit,
    /** Called with the id of a voided bill line. */
    private val onItemVoided: (itemId: Long) -> Unit,
    /** Cloud link for nudging the QR poller, or null when not configured. */
    private val cloud: CloudSession?,
    /** Called when new self-orders have arrived. */
    private val onNewSelfOrders: () -> Unit,
) {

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

    /** Runs a catalog-management mutation: checks the [needs] role, then refreshes the lists. */
    private inline fun manage(needs: Role, block: () -> Unit) = act {
        // error() throws inside act, so a missing role shows as a warning, the block never runs
        // and no lists are reloaded.
        if (!can(needs)) error(Strings.NOT_ALLOWED)
        block()
        setAllCategories(repo.allCategories()); setAllMenuItems(repo.allMenuItems())
        setAllTables(repo.allTables()); setAllInventory(repo.allInventoryItems())
        // Relies on Role's declaration order: only OWNER and any role declared after it reload the
        // user list.
        if (role >= Role.OWNER) setAllUsers(repo.allUsers())
        setLoginUsers(repo.users()); reloadMenu(); reloadReports()
    }

    /** Runs [block], surfacing any error as a warning, then calls refreshUnsynced(). */
    private inline fun act(block: () -> Unit) {
        // Catches Exception only, so Errors still propagate; refreshUnsynced() runs whether or not
        // the block failed, and a null message falls back to toString().
        try { block() } catch (e: Exception) { warn(e.message ?: e.toString()) } finally { refreshUnsynced() }
    }

    enum class PayChoice(val mode: PaymentMode?) {
        CASH(PaymentMode.CASH), UPI(PaymentMode.UPI), CARD(PaymentMode.CARD),
        OTHER(PaymentMode.OTHER), DUE(PaymentMode.DUE), PART(null), // PART has no single payment mode
        ONLINE(PaymentMode.ONLINE);
    }

    data class SetupStep(val id: String, val title: String, val note: String, val done: Boolean, val optional: Boolean = false)

    companion object {
        /**
         * An unknown or malformed role string falls back to CASHIER instead of throwing.
         */
        fun roleOf(u: App_user): Role =
            runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
    }
}
