/*
 * Builds the JSON text that CloudClient.publishQr sends, describing what guests may order.
 * Variants, add-on groups and add-ons are each read in one query and grouped in memory by their
 * parent id. Each item's JSON is then assembled from those maps, with no query per item. Items,
 * categories and tables come from their own queries filtered to active rows. Everything is wrapped
 * with the enabled flag and the outlet's name and cloud ref ID.
 */
package com.pos.core.cloud

import com.pos.core.data.PosRepository
import com.pos.core.db.Addon
import com.pos.core.db.Addon_group
import com.pos.core.db.Category
import com.pos.core.db.Dining_table
import com.pos.core.db.Menu_item
import com.pos.core.db.Menu_variant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The catalogue guests order from, for [CloudClient.publishQr]: the outlet, whether ordering is on, the active
 * categories and items (open-price items left out) with sizes and add-on groups, and the active tables the
 * cloud mints QR tokens for.
 */
fun qrMenuJson(repo: PosRepository, enabled: Boolean): String {
    // All queries run on the repository's database.
    val db = repo.db
    // Sorting happens before groupBy, and groupBy keeps encounter order, so each item's sizes stay
    // in sort_order then id order. These three lists are not filtered by any active flag.
    val variants = db.list<Menu_variant>("SELECT * FROM menu_variant ORDER BY sort_order, id").groupBy { it.menu_item_id }
    // Add-on groups hang off menu items, and their add-ons hang off the groups.
    val groups = db.list<Addon_group>("SELECT * FROM addon_group ORDER BY sort_order, id").groupBy { it.menu_item_id }
    val addons = db.list<Addon>("SELECT * FROM addon ORDER BY sort_order, id").groupBy { it.group_id }
    // The join drops items whose category is inactive, even when the item itself is active.
    // Open-price items are left out because they have no fixed price a guest could order at.
    val items = db.list<Menu_item>(
        "SELECT m.* FROM menu_item m JOIN category c ON c.id = m.category_id " +
            "WHERE m.active = 1 AND c.active = 1 AND m.open_price = 0 ORDER BY m.sort_order, m.name",
    ).map { m ->
        JSONObject().put("id", m.id).put("categoryId", m.category_id).put("name", m.name).put("pricePaise", m.price_paise)
            .put("onlinePricePaise", m.online_price_paise ?: JSONObject.NULL).put("taxRateBp", m.tax_rate_bp)
            .put("priceIncludesTax", m.price_includes_tax == 1L).put("foodType", m.food_type).put("image", m.image ?: JSONObject.NULL)
            .put("favorite", m.is_favorite == 1L)
            .put("variants", JSONArray(variants[m.id].orEmpty().map {
                // An item with no variants gets an empty array rather than a missing key.
                JSONObject().put("id", it.id).put("name", it.name).put("pricePaise", it.price_paise)
            }))
            .put("addonGroups", JSONArray(groups[m.id].orEmpty().map { g ->
                JSONObject().put("id", g.id).put("name", g.name).put("min", g.min_select).put("max", g.max_select)
                    .put("addons", JSONArray(addons[g.id].orEmpty().map {
                        // Add-ons carry only an id, name and price; the limits live on their
                        // group.
                        JSONObject().put("id", it.id).put("name", it.name).put("pricePaise", it.price_paise)
                    }))
            }))
    }
    // Only active categories are listed, matching the filter on items.
    val categories = db.list<Category>("SELECT * FROM category WHERE active = 1 ORDER BY sort_order, name")
        .map { JSONObject().put("id", it.id).put("name", it.name).put("sort", it.sort_order) }
    // Each active table listed here is one the cloud may mint a QR token for.
    val tables = db.list<Dining_table>("SELECT * FROM dining_table WHERE active = 1 ORDER BY sort_order, name")
        .map { JSONObject().put("id", it.id).put("name", it.name).put("area", it.area) }
    // The ref ID is "" when no cloud account has been linked.
    return JSONObject().put("enabled", enabled)
        .put("outlet", JSONObject().put("name", repo.outletProfile().name).put("refId", repo.setting("cloud.ref_id").orEmpty()))
        .put("categories", JSONArray(categories)).put("items", JSONArray(items)).put("tables", JSONArray(tables))
        .toString()
}
