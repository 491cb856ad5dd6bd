/*
 * Forwards a chosen order status, or null, to the state's status filter.
 */
package com.pos.desktop

import com.pos.core.data.OrderStatus

class StatusFilter(private val state: PosState) : (OrderStatus?) -> Unit {
    override fun invoke(status: OrderStatus?) {
        state.filterStatus(status)
    }
}
