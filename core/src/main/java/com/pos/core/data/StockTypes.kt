package com.pos.core.data

import com.pos.core.db.Inventory_item
import com.pos.core.db.Vendor

/**
 * One stock item's day: opening + inward − consumed − wastage + adjustment = closing (thousandths of its unit).
 * inward, consumed and wastage are amounts; adjustment (counts, opening counts, adjust entries) is signed.
 */
data class StockDayRow(
    val item: Inventory_item,
    val opening: Long,
    val inward: Long,
    val consumed: Long,
    val wastage: Long,
    val adjustment: Long,
    val closing: Long,
    val isLow: Boolean,
)

/** What was bought from a vendor at a rate, what was paid them, and what is still owed (may be ≤ 0). */
data class VendorTotal(val vendor: Vendor, val purchasedPaise: Long, val paidPaise: Long, val duePaise: Long)

/** An outside-sales import: how many menu items took stock out, and the names of those with no recipe yet. */
data class OutsideSalesResult(val lines: Int, val withoutRecipe: List<String>)
