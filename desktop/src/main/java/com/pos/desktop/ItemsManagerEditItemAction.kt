/*
 * A callback that, each time it is invoked, sets the shared edit state to its menu item.
 */
package com.pos.desktop

import androidx.compose.runtime.MutableState
import com.pos.core.db.Menu_item

private class ItemsManagerEditItemAction(
    private val item: Menu_item,
    private val editItem: MutableState<Menu_item?>,
) : () -> Unit {
    override fun invoke() {
        editItem.value = item
    }
}
