/*
 * Renders the category chip for one lazy-list index: it shows as selected when its id matches the
 * shared filter state, and clicking it stores that id there.
 */
package com.pos.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pos.core.db.Category

class CategoryFilterChipContent(
    private val items: List<Category>,
    private val filterCategory: MutableState<Long?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ): Unit = run {
        // A list lookup, so an index outside items throws.
        val c = items[index]
        CategoryChip(
            c.name,
            filterCategory.value == c.id,
            { filterCategory.value = c.id },
        )
    }
}
