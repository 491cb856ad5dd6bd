/*
 * Forwards a chosen order type, or null, to the state's type filter.
 */
package com.pos.desktop

import com.pos.core.data.OrderType

class TypeFilter(private val state: PosState) : (OrderType?) -> Unit {
    override fun invoke(type: OrderType?) {
        state.filterType(type)
    }
}
