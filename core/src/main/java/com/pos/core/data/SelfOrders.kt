package com.pos.core.data

import com.pos.core.db.Self_order
import com.pos.core.db.Self_order_line

/** A guest's QR order with its lines. */
data class SelfOrderView(val order: Self_order, val lines: List<Self_order_line>)

/** The bill a QR order went onto, and the names of its lines that are no longer on the menu. */
data class AcceptedSelfOrder(val billId: Long, val skipped: List<String>)
