/*
 * Declares the row types that PosDatabase.list builds by reflection. Each constructor's order must
 * match the selected columns, so SELECT * works only while the fields keep the table's column
 * order. Integers, money and flags are all Long, because list reads only Long, Double, ByteArray
 * and text. A non-null Long reads a NULL as 0, and only Long? and String? fields can hold NULL.
 * The last four classes follow the columns of named queries instead of tables.
 */
package com.pos.core.db

// One class per table, named as SQLDelight names them; fields in the table's column order.

data class App_user(
    val id: Long, val name: String, val role: String, val pin_hash: String, val active: Long,
    val max_discount_bp: Long, val created_at: Long,
)

data class Audit_log(
    val id: Long, val at: Long, val actor: String, val action: String, val detail: String, val authorised_by: String?,
)

data class Category(val id: Long, val name: String, val sort_order: Long, val active: Long)

/**
 * SalesImport matches sales rows to this class by name, then by short_code or num_code. A code
 * that is NULL is simply left out of that lookup.
 */
data class Menu_item(
    val id: Long, val category_id: Long, val name: String, val price_paise: Long, val online_price_paise: Long?,
    val tax_rate_bp: Long, val price_includes_tax: Long, val food_type: String, val short_code: String?,
    val num_code: String?, val hsn: String, val is_favorite: Long, val open_price: Long, val image: String?,
    val track_stock: Long, val active: Long, val sort_order: Long,
)

data class Menu_variant(
    val id: Long, val menu_item_id: Long, val name: String, val price_paise: Long, val online_price_paise: Long?,
    val sort_order: Long,
)

data class Addon_group(
    val id: Long, val menu_item_id: Long, val name: String, val min_select: Long, val max_select: Long,
    val sort_order: Long,
)

data class Addon(
    val id: Long, val group_id: Long, val name: String, val price_paise: Long, val online_price_paise: Long?,
    val sort_order: Long,
)

data class Dining_table(val id: Long, val name: String, val area: String, val active: Long, val sort_order: Long)

data class Waiter(val id: Long, val name: String, val phone: String, val note: String, val active: Long)

/**
 * birth_date and anniversary are String? and read back null when NULL, while created_at is a Long.
 */
data class Customer(
    val id: Long, val phone: String, val name: String, val note: String, val locality: String, val gstin: String?,
    val email: String, val birth_date: String?, val anniversary: String?, val tags: String, val favorite: Long,
    val no_updates: Long, val created_at: Long,
)

data class Customer_price(val customer_id: Long, val menu_item_id: Long, val price_paise: Long)

/**
 * Thirty-three columns, so a hand-written SELECT must list them in exactly this order. Nullable
 * ids such as table_id and customer_id stay null instead of becoming 0.
 */
data class Bill(
    val id: Long, val bill_no: Long, val order_type: String, val table_id: Long?, val customer_id: Long?,
    val waiter_id: Long?, val covers: Long, val note: String, val status: String, val aggregator_order_id: String,
    val subtotal_paise: Long, val discount_paise: Long, val tax_paise: Long, val delivery_paise: Long,
    val container_paise: Long, val round_off_paise: Long, val total_paise: Long, val tip_paise: Long,
    val waived_paise: Long, val points_used: Long, val complimentary: Long, val complimentary_reason: String?,
    val commission_bp: Long, val gateway: String?, val payment_note: String?, val created_by: String,
    val created_at: Long, val printed_at: Long?, val settled_at: Long?, val settled_by: String?,
    val cancel_reason: String?, val cancelled_by: String?, val synced_at: Long?,
)

/**
 * addon_ids is a single String, since the reader has no list type. menu_item_id, variant_id and
 * kot_id stay null when NULL.
 */
data class Bill_item(
    val id: Long, val bill_id: Long, val menu_item_id: Long?, val name_snapshot: String, val qty: Long,
    val price_paise: Long, val tax_rate_bp: Long, val price_includes_tax: Long, val variant_id: Long?,
    val addon_ids: String, val note: String, val kot_id: Long?, val void_reason: String?, val voided_by: String?,
    val created_at: Long,
)

data class Kot(
    val id: Long, val bill_id: Long, val kot_no: Long, val created_by: String, val created_at: Long, val ready_at: Long?,
)

/**
 * bill_id and customer_id are both nullable, so a row may carry either one, neither or both.
 */
data class Payment(
    val id: Long, val bill_id: Long?, val customer_id: Long?, val mode: String, val amount_paise: Long,
    val gateway: String?, val note: String, val created_by: String, val created_at: Long,
)

data class Bill_discount(
    val id: Long, val bill_id: Long, val scope: String, val target_id: Long?, val percent: Long, val value: Long,
    val amount_paise: Long, val reason: String, val authorised_by: String, val created_at: Long,
)

data class Cash_entry(
    val id: Long, val type: String, val amount_paise: Long, val note: String, val created_by: String,
    val created_at: Long,
)

/**
 * counted_paise is the only nullable money field here and keeps null, while a NULL expected_paise
 * would read as 0.
 */
data class Day_end(
    val id: Long, val day: String, val expected_paise: Long, val counted_paise: Long?, val note: String,
    val closed_by: String, val closed_at: Long,
)

/**
 * bill_nos is one String column; mode and promise_date are the only nullable fields.
 */
data class Customer_ledger(
    val id: Long, val customer_id: Long, val kind: String, val amount_paise: Long, val mode: String?,
    val bill_nos: String, val note: String, val advance_kept_paise: Long, val promise_date: String?,
    val created_by: String, val created_at: Long,
)

data class Inventory_item(
    val id: Long, val name: String, val unit: String, val low_milli: Long, val pack_name: String?,
    val pack_size_milli: Long?, val active: Long,
)

/**
 * Has no id column. A menu item's recipe is the list of these lines, and SalesImport sets
 * hasRecipe when that list is non-empty.
 */
data class Recipe_line(val menu_item_id: Long, val inventory_item_id: Long, val qty_milli: Long)

data class Option_recipe_line(
    val id: Long, val option_kind: String, val option_id: Long, val inventory_item_id: Long, val qty_milli: Long,
)

/**
 * vendor_id, bill_id, source and note read back as null. qty_milli and unit_cost_paise are plain
 * Long, so a NULL in them would become 0.
 */
data class Stock_entry(
    val id: Long, val inventory_item_id: Long, val type: String, val qty_milli: Long, val unit_cost_paise: Long,
    val vendor_id: Long?, val bill_id: Long?, val source: String?, val note: String?, val created_by: String,
    val at: Long,
)

data class Vendor(val id: Long, val name: String, val phone: String, val active: Long)

data class Vendor_payment(
    val id: Long, val vendor_id: Long, val amount_paise: Long, val mode: String, val note: String,
    val created_by: String, val created_at: Long,
)

/**
 * table_id and bill_id are nullable. reported is a Long flag, because bind writes true as 1 and
 * false as 0.
 */
data class Self_order(
    val id: Long, val remote_id: String, val table_id: Long?, val customer_name: String, val phone: String,
    val car_number: String, val car_colour: String, val spot: String, val note: String, val total_paise: Long,
    val created_at: Long, val status: String, val reason: String?, val bill_id: Long?, val reported: Long,
)

data class Self_order_line(
    val id: Long, val self_order_id: Long, val menu_item_id: Long?, val name: String, val qty: Long,
    val price_paise: Long, val variant_id: Long?, val addon_ids: String, val note: String,
)

// Named query results (SQLDelight names them after the query label).

data class CustomerSummaries(
    val id: Long, val name: String, val phone: String, val tags: String, val awardTitle: String, val visits: Long,
    val spentPaise: Long, val paidPaise: Long, val duePaise: Long, val advancePaise: Long, val lastVisitMs: Long,
)

/**
 * name and first_at may come back NULL and stay null. accepted_paise and orders are non-null, so a
 * NULL in them arrives as 0.
 */
data class QrCustomers(
    val id: Long, val name: String?, val phone: String, val first_at: Long?, val accepted_paise: Long, val orders: Long,
)

/**
 * The first three fields follow Recipe_line's order, and name and unit come after them.
 */
data class RecipeLinesWithNames(
    val menu_item_id: Long, val inventory_item_id: Long, val qty_milli: Long, val name: String, val unit: String,
)

/**
 * note is the only nullable field, so each of the other seven columns must be selected in this
 * order.
 */
data class VendorPurchases(
    val id: Long, val at: Long, val item_name: String, val unit: String, val qty_milli: Long,
    val unit_cost_paise: Long, val amount_paise: Long, val note: String?,
)
