/*
 * Holds the customer-side data types: profile details, order history, statements, the khata
 * account with its ledger lines, reminders, special prices and loyalty settings. The history and
 * account types work out their figures from the lists they hold each time they are read, so they
 * are never stored apart from those lists.
 */
package com.pos.core.data

import com.pos.core.db.Bill
import com.pos.core.db.Customer
import java.time.LocalDate

/** The extra details of a customer; dates are yyyy-mm-dd or blank. */
data class CustomerDetails(
    val email: String = "",
    val birthDate: String = "",
    val anniversary: String = "",
    val tags: List<String> = emptyList(),
    val favorite: Boolean = false,
    val noUpdates: Boolean = false,
)

/** A customer's orders, newest first, with the visit figures of the settled ones. */
data class CustomerHistory(val orders: List<Bill>) {
    /**
     * Only PAID and DUE bills count as visits; every other status is left out of the figures. It
     * is recomputed on each access.
     */
    private val settled get() = orders.filter { it.status == OrderStatus.PAID.name || it.status == OrderStatus.DUE.name }
    /**
     * An empty history gives 0 visits and 0 spent.
     */
    val visits: Long get() = settled.size.toLong()
    val spentPaise: Long get() = settled.sumOf { it.total_paise }
    /**
     * This is null when the customer has no settled bill.
     */
    val lastVisitAt: Long? get() = settled.maxOfOrNull { it.created_at }
}

/** One item line of a statement: everything of one name the customer bought in the range. */
data class StatementItem(val name: String, val qty: Long, val amountPaise: Long)

/** A customer's settled bills in a date range: what they bought, were billed, paid and still owe. */
data class CustomerStatement(
    val items: List<StatementItem>,
    val orders: List<Bill>,
    val billedPaise: Long,
    val paidPaise: Long,
    val duePaise: Long,
)

/** A bill with money still owed on it. */
data class DueBill(val bill: Bill, val duePaise: Long)

/** The khata of one customer: what they owe (oldest bill first), the advance held and the pay-by date they gave. */
data class CustomerAccount(
    val customer: Customer,
    val duePaise: Long,
    val advancePaise: Long,
    val dueBills: List<DueBill>,
    val promiseDate: LocalDate?,
) {
    /** Positive: the customer owes; negative: advance held for them. */
    val balancePaise: Long get() = duePaise - advancePaise
    /**
     * This is the oldest owing bill's time, null when nothing is owed.
     */
    val dueSince: Long? get() = dueBills.minOfOrNull { it.bill.created_at }
}

/** One khata line; [balancePaise] is the balance after it (positive due, negative advance). */
data class LedgerEntry(
    val id: Long,
    val at: Long,
    val kind: LedgerKind,
    val amountPaise: Long,
    val mode: PaymentMode?,
    val billNos: List<Long>,
    val note: String,
    val advanceKeptPaise: Long,
    val promiseDate: LocalDate?,
    val by: String,
    val balancePaise: Long,
)

/** What a receipt left: the customer's due still outstanding and the part of it kept as advance. */
data class ReceiptResult(val duePaise: Long, val advancePaise: Long)

/** A customer who promised to pay by [promiseDate] (today or earlier) and still owes [duePaise]. */
data class PaymentReminder(val customer: Customer, val duePaise: Long, val promiseDate: LocalDate)

/**
 * Tells which of a customer's two dates is meant.
 */
enum class CustomerDay { BIRTHDAY, ANNIVERSARY }

/** A price the customer pays for a menu item instead of the menu price. */
data class CustomerPrice(val menuItemId: Long, val name: String, val menuPricePaise: Long, val pricePaise: Long)

/** Points earned per ₹100 paid (0 = off) and the value of one point in paise. */
data class Loyalty(val earnPer100: Long, val pointPaise: Long)
