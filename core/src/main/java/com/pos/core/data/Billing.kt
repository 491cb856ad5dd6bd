/*
 * Holds the plain data types that billing code passes around. They cover a discount to apply, a
 * kitchen ticket with its live lines, and a history row that joins a bill to its status, payments,
 * due amount and customer. None of them holds logic beyond one alias property.
 */
package com.pos.core.data

import com.pos.core.db.Bill
import com.pos.core.db.Bill_item
import com.pos.core.db.Customer
import com.pos.core.db.Payment

/**
 * One discount on a bill. [value] is basis points when [percent], else paise; [target] is the category id (CATEGORY)
 * or menu item id (ITEM), null for ALL.
 */
data class DiscountInput(
    val scope: DiscountScope,
    val target: Long?,
    val percent: Boolean,
    val value: Long,
    val reason: String,
)

/** A kitchen ticket still being prepared, with its live (not voided) lines. */
data class KotCard(
    val kotId: Long,
    val kotNo: Long,
    val billId: Long,
    val billNo: Long,
    val orderType: String,
    val tableName: String?,
    val createdAt: Long,
    val createdBy: String,
    val note: String,
    val lines: List<Bill_item>,
)

/** One bill in the order history: its payments, what is still owed on it and its customer. */
data class OrderRow(
    val order: Bill,
    val status: OrderStatus,
    val payments: List<Payment>,
    val duePaise: Long,
    val customer: Customer? = null,
) {
    /**
     * This is another name for order and returns the same Bill.
     */
    val bill: Bill get() = order
}

/**
 * A day's bill is an ordinary Bill row.
 */
typealias DayBill = Bill
