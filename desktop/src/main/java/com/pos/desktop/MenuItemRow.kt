/*
 * Draws one card row of a lazy menu-item list. MenuItemRowAt builds a MenuItemRow from the list,
 * the category-name lookup and two shared MutableState holders, then calls it with the list scope
 * and index. The row only reads its inputs and writes the tapped item into one of the two holders.
 */
package com.pos.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pos.core.db.Menu_item

/** One row of the items manager list: photo, name, price details and the edit / recipe actions. */
private class MenuItemRow(
    private val items: List<Menu_item>,
    private val state: PosState,
    private val categoryNames: Map<Long, String>,
    private val editItem: MutableState<Menu_item?>,
    private val recipeItem: MutableState<Menu_item?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        Row(
            modifier = card(Modifier.fillMaxWidth(), 12, 2).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The photo and its gap are drawn only when the item has an image, so rows without one
            // start directly with the text column.
            if (item.image != null) {
                ItemPhoto(state, item.image, Modifier.size(48.dp), 8)
                Gap(10)
            }
            // Weight 1 gives this column all width left over, which keeps both buttons at the
            // right edge however long the name is.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FoodTypeDot(item.food_type)
                    Gap(6)
                    Text(item.name, fontWeight = FontWeight.SemiBold, maxLines = 2)
                }
                // Null parts are dropped before joining. For example, an active item whose
                // category_id has no entry in categoryNames and has no short_code shows only its
                // rupee price. Any active value other than 1 adds the inactive label.
                Text(
                    listOfNotNull(
                        Strings.rupees(item.price_paise),
                        categoryNames[item.category_id],
                        item.short_code,
                        Strings.INACTIVE.takeIf { item.active != 1L },
                    ).joinToString(" · "),
                    fontSize = 12.sp, maxLines = 1,
                    color = Palette.muted,
                )
            }
            // The click sets the shared editItem state to this item; the test tag includes the
            // item id, so each row's button can be found on its own.
            TextButton(onClick = { editItem.value = item }, modifier = Modifier.testTag(Tags.editItem(item.id))) {
                Text(Strings.EDIT)
            }
            TextButton(onClick = { recipeItem.value = item }, modifier = Modifier.testTag(Tags.recipe(item.id))) {
                Text(Strings.ACTION_RECIPE)
            }
        }
    }
}

/** Card row [index] of the items manager, for the Menu screen's narrow list. */
@Composable
internal fun MenuItemRowAt(
    scope: LazyItemScope,
    index: Int,
    items: List<Menu_item>,
    state: PosState,
    categoryNames: Map<Long, String>,
    editItem: MutableState<Menu_item?>,
    recipeItem: MutableState<Menu_item?>,
) = MenuItemRow(items, state, categoryNames, editItem, recipeItem)(scope, index)
