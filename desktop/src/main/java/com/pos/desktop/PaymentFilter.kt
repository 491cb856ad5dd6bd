/*
 * Forwards a chosen payment mode, or null, to the state's payment filter.
 */
package com.pos.desktop

import com.pos.core.data.PaymentMode

class PaymentFilter(private val state: PosState) : (PaymentMode?) -> Unit {
    override fun invoke(mode: PaymentMode?) {
        state.filterPayment(mode)
    }
}
