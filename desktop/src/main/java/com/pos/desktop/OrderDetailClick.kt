/*
 * Click handler that puts its fixed order row into detail; each invoke overwrites whatever row
 * that state held.
 */
package com.pos.desktop

import androidx.compose.runtime.MutableState
import com.pos.core.data.OrderRow
import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class OrderDetailClick internal constructor(
    private val r: OrderRow,
    private val detail: MutableState<OrderRow?>
) : Function0<Unit> {
    override fun invoke() {
        detail.value = r
    }
}
