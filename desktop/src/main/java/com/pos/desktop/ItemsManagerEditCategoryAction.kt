/*
 * Wraps a category and the shared editor state in a callback; each invoke writes that category
 * into the state, replacing whatever category was there before.
 */
package com.pos.desktop

import androidx.compose.runtime.MutableState
import com.pos.core.db.Category

private class ItemsManagerEditCategoryAction(
    private val c: Category,
    private val editCategory: MutableState<Category?>,
) : () -> Unit {
    override fun invoke() {
        editCategory.value = c
    }
}

/** Opens [c] in the category editor held by [editCategory]. */
internal fun editCategoryAction(c: Category, editCategory: MutableState<Category?>): () -> Unit =
    ItemsManagerEditCategoryAction(c, editCategory)
