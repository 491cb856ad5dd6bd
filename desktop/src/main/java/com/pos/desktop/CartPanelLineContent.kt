/*
 * Draws the cart row at a lazy-list index, giving CartLine a void action bound to that bill item
 * and the shared voidLine state.
 */
package com.pos.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pos.core.db.Bill_item

class CartPanelLineContent(
    private val items: List<Bill_item>,
    private val state: PosState,
    private val voidLine: MutableState<Bill_item?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // Keyed on line, so the action is rebuilt only when this index shows a different item.
        val onVoid = remember(line) { CartPanelVoidLineAction(line, voidLine) }
        CartLine(state, line, onVoid)
    }
}
