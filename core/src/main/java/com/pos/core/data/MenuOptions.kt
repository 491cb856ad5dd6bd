package com.pos.core.data

import com.pos.core.db.Addon
import com.pos.core.db.Addon_group
import com.pos.core.db.Menu_variant

/** A menu item's sizes and add-ons as saved, in their saved order; each add-on names its group in [groups]. */
data class MenuOptions(
    val variants: List<Menu_variant>,
    val addons: List<Addon>,
    val groups: List<Addon_group> = emptyList(),
)

/** One size or add-on to save: its prices and the stock one sale of it uses. */
data class OptionInput(
    val name: String,
    val pricePaise: Long,
    val onlinePricePaise: Long? = null,
    val uses: List<StockUse> = emptyList(),
)

/** An add-on group: pick at least [min] and at most [max] of [addons] (max 0 = no limit). */
data class AddonGroupInput(val name: String, val min: Long, val max: Long, val addons: List<OptionInput>)

/** [qtyMilli] thousandths of an inventory item's unit. */
data class StockUse(val inventoryItemId: Long, val qtyMilli: Long)
