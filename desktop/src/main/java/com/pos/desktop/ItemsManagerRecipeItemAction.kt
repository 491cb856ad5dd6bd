/*
 * Wraps a menu item and the shared recipe state in a callback; each invoke stores that item in the
 * state, replacing any item held there before.
 */
package com.pos.desktop

import androidx.compose.runtime.MutableState
import com.pos.core.db.Menu_item

private class ItemsManagerRecipeItemAction(
    private val item: Menu_item,
    private val recipeItem: MutableState<Menu_item?>,
) : () -> Unit {
    override fun invoke() {
        recipeItem.value = item
    }
}

/** Opens [item]'s recipe in the dialog held by [recipeItem]. */
internal fun recipeItemAction(item: Menu_item, recipeItem: MutableState<Menu_item?>): () -> Unit =
    ItemsManagerRecipeItemAction(item, recipeItem)
