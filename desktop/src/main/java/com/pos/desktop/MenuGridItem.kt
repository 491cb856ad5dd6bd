package com.pos.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pos.core.db.Menu_item

// Renders a single menu tile inside the item grid. Uses online_price_paise
// when selling online (falling back to price_paise), and tells MenuTile
// whether the item has options.
private class MenuGridItem(
    private val items: List<Menu_item>,
    private val online: Boolean,
    private val state: PosState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, idx: Int) {
        val item = items[idx]
        // A null online price means no separate online price, so the normal price is shown.
        val display = if (online) (item.online_price_paise ?: item.price_paise) else item.price_paise
        val hasOptions = item.id in state.itemsWithOptions
        // Keyed on state and item so the click lambda stays the same across recompositions and is
        // rebuilt only when either changes.
        val onClick = remember(state, item) { { state.onMenuItemClick(item) } }
        MenuTile(state, item, display, hasOptions, onClick)
    }
}

/** Cell [idx] of the menu grid over [items], for BillingScreen. */
@Composable
internal fun MenuGridCell(scope: LazyGridItemScope, items: List<Menu_item>, online: Boolean, state: PosState, idx: Int) =
    remember(items, online, state) { MenuGridItem(items, online, state) }(scope, idx)
