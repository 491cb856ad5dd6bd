/*
 * Draws one order row of a lazy list as an OrderLine followed by a divider, where the detail and
 * collect actions put that row into the shared MutableState holders given to the constructor.
 */
package com.pos.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pos.core.data.OrderRow

class OrderItemContent(
    private val items: List<OrderRow>,
    private val tableNames: Map<Long, String>,
    private val state: PosState,
    private val detailState: MutableState<OrderRow?>,
    private val collectState: MutableState<OrderRow?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items, or this throws.
        val row = items[index]
        // The callbacks are remembered per row, so recomposing with the same row reuses them, and
        // each one only writes the row into its state holder for whatever screen observes it.
        OrderLine(
            order = row,
            tableNames = tableNames,
            onDetail = remember(row) { { detailState.value = row } },
            onCollect = remember(row) { { collectState.value = row } },
            state = state,
        )
        // Drawn after every row, the last one included.
        HorizontalDivider(color = Palette.Line)
    }
}
