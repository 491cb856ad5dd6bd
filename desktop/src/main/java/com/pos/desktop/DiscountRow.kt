/*
 * Holds one discount rule's form fields as Compose state and converts them into a DiscountInput
 * once they validate; input() returns null while any field is unusable.
 */
package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.pos.core.data.DiscountInput
import com.pos.core.data.DiscountScope

import java.math.BigDecimal

/** Mutable form state for one discount rule. */
class DiscountRow(
    scope: DiscountScope,
    target: Long?,
    percent: Boolean,
    value: String,
    reason: String,
) {
    var scope by mutableStateOf(scope)
    var target by mutableStateOf(target)
    var percent by mutableStateOf(percent)
    var value by mutableStateOf(value)
    var reason by mutableStateOf(reason)

    fun input(): DiscountInput? {
        val v =
            if (percent) {
                // A percent must be 0 to 100 with at most two decimals and is stored in
                // hundredths, so "12.5" becomes 1250 and "100" becomes 10000.
                value.trim().toBigDecimalOrNull()
                    ?.takeIf { it.signum() >= 0 && it.scale() <= 2 && it <= BigDecimal(100) }
                    ?.movePointRight(2)?.toLong()
            } else {
                parseRupees(value)
            }
        // A null value, a blank reason, or a missing target for any scope other than ALL yields
        // null.
        return if (v == null || reason.isBlank() || (scope != DiscountScope.ALL && target == null)) {
            null
        } else {
            DiscountInput(scope, target, percent, v, reason)
        }
    }
}
