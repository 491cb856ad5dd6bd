/*
 * Holds the day-end cash figures and per-channel totals as plain data, with the derived amounts
 * computed on each read from the stored fields.
 */
package com.pos.core.data

/** A day's drawer cash: cash taken in, top-ups, and the expenses and withdrawals paid out (positive amounts). */
data class CashSummary(
    val cashSalesPaise: Long,
    val topUpsPaise: Long,
    val expensesPaise: Long,
    val withdrawalsPaise: Long,
) {
    /** Cash that should be in the drawer. */
    val expectedPaise: Long get() = cashSalesPaise + topUpsPaise - expensesPaise - withdrawalsPaise
}

/** Settled bills of one order channel ([orderType] is the OrderType name) and what is left after platform commission. */
data class ChannelTotal(val orderType: String, val bills: Long, val grossPaise: Long, val commissionPaise: Long) {
    /**
     * This is gross minus commission, and it goes negative if the commission exceeds the gross.
     */
    val netPaise: Long get() = grossPaise - commissionPaise
}
