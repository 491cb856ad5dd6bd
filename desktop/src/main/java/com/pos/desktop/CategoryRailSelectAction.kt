/*
 * Wraps a category click as a no-argument function that stores the category's id as the state's
 * selected category and changes nothing else.
 */
package com.pos.desktop

import com.pos.core.db.Category

private class CategoryRailSelectAction(private val state: PosState, private val category: Category): Function0<Unit> {
  override fun invoke() {
    state.selectedCategory = category.id
  }
}

/** The category rail's click for [category]. */
fun CategoryRailSelect(state: PosState, category: Category): () -> Unit = CategoryRailSelectAction(state, category)
