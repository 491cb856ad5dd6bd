/*
 * Draws one row of the items-manager table inside a lazy list. The class holds the item list,
 * category names, shared state and two selection holders, and acts as a composable taking (scope,
 * index). The internal function builds it and calls it at once. The Edit and Recipe buttons only
 * write their row's item into the matching MutableState, so the screen that reads those states
 * opens the right editor.
 */
package com.pos.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pos.core.db.Menu_item

/**
 * Implements the lazy-item content function type, so one instance can render any row by index.
 */
private class ItemsManagerItemContent(
    private val items: List<Menu_item>,
    private val categoryNames: Map<Long, String>,
    private val state: PosState,
    private val editItem: MutableState<Menu_item?>,
    private val recipeItem: MutableState<Menu_item?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(3f), verticalAlignment = Alignment.CenterVertically) {
                FoodTypeDot(item.food_type); Gap(6)
                ItemPhoto(state, item.image, Modifier.size(32.dp), 6)
                if (item.image != null) Gap(6)
                Text(item.name, fontWeight = FontWeight.Medium)
            }
            // Null codes are dropped before joining: short "PB" with num "12" gives "PB / 12",
            // only "PB" gives "PB", and neither gives an empty cell.
            Text(listOfNotNull(item.short_code, item.num_code).joinToString(" / "), Modifier.weight(1f))
            // An item whose category_id has no entry shows a blank category cell.
            Text(categoryNames[item.category_id].orEmpty(), Modifier.weight(2f))
            Text(Strings.rupees(item.price_paise), Modifier.weight(1.4f))
            Text(Strings.percentBp(item.tax_rate_bp), Modifier.weight(1f))
            Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) { ActiveText(item.active) }
            // Keyed on item, so the click lambda is rebuilt only when this row shows a different
            // item, not on every recomposition.
            val onEdit = remember(item) { { editItem.value = item } }
            OutlinedButton(onClick = onEdit,
                modifier = Modifier.width(90.dp).testTag(Tags.editItem(item.id))) { Text("Edit") }
            Gap(6)
            val onRecipe = remember(item) { { recipeItem.value = item } }
            OutlinedButton(onClick = onRecipe,
                modifier = Modifier.width(104.dp).testTag(Tags.recipe(item.id))) { Text("Recipe") }
        }
        HorizontalDivider()
    }
}

/** Row [index] of the items-manager table, for the Menu screen's list. */
@Composable
internal fun ItemsManagerItemContentAt(
    scope: LazyItemScope,
    index: Int,
    items: List<Menu_item>,
    categoryNames: Map<Long, String>,
    state: PosState,
    editItem: MutableState<Menu_item?>,
    recipeItem: MutableState<Menu_item?>,
) = ItemsManagerItemContent(items, categoryNames, state, editItem, recipeItem)(scope, index)
