package com.pos.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pos.core.data.OrderRow

class OrderItemContent(
    private val items: List<OrderRow>,
    private val tableNames: Map<Int?, String?>,
    private val state: PosState,
    private val detail: MutableState<OrderRow?>,
    private val collect: MutableState<OrderRow?>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Index must be valid for items, otherwise get throws.
        val r = items.get(index)
        OrderLine(
            r,
            tableNames,
            remember(r) { OrderDetailClick(r, detail) },
            remember(r) { OrderCollectClick(r, collect) },
            state
        )
        // The divider follows every row, including the last.
        HorizontalDivider(color = Palette.line)
    }
}
