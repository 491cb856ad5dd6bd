/*
 * Draws the category rail entry at a lazy-list index, highlighted when its id equals
 * state.selectedCategory; its click action is remembered per state and category so recomposition
 * reuses one instance.
 */
package com.pos.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pos.core.db.Category

class CategoryRailContent(
    private val categories: List<Category>,
    private val state: PosState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val c = categories[index]
        RailItem(
            label = c.name,
            selected = state.selectedCategory == c.id,
            accent = Palette.brand,
            onClick = remember(state, c) { CategoryRailSelect(state, c) },
        )
    }
}
