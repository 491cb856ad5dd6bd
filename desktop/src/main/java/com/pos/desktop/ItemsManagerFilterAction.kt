package com.pos.desktop

import androidx.compose.runtime.MutableState
import com.pos.core.db.Category

private class ItemsManagerFilterAction(
    private val c: Category,
    private val filterCategory: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // Only the id is stored, so selection is matched by id, not object.
        filterCategory.value = c.id
    }
}

/** Shows only [c]'s items by keeping its id in [filterCategory]. */
internal fun filterCategoryAction(c: Category, filterCategory: MutableState<Long?>): () -> Unit =
    ItemsManagerFilterAction(c, filterCategory)
