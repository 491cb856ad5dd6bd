/*
 * Turns another program's item-wise sales export into a preview and writes nothing. preview looks
 * for a header row near the top and uses columns to pick the item-name and quantity columns. Each
 * row's text is matched to the menu through key-normalized names, then codes. Quantities are
 * summed per menu item in first-seen order, and text that matches nothing is collected separately.
 */
package com.pos.core.data

import com.pos.core.db.Menu_item
import com.pos.core.db.Recipe_line
import java.math.RoundingMode

/** One menu item found in a sales file: the quantity sold (summed over its rows) and whether it has a recipe. */
data class SalesLine(val menuItemId: Long, val name: String, val qty: Long, val hasRecipe: Boolean)

/** A sales file laid against the menu; [unmatched] are the names not on the menu (skipped). */
data class SalesImportPreview(val lines: List<SalesLine>, val unmatched: List<String>) {
    val totalQty: Long get() = lines.sumOf { it.qty }
}

/** Reads an item-wise sales file from another billing program (e.g. Petpooja's item-wise report). Writes nothing. */
object SalesImport {
    private val NAME_HEADERS = setOf("item", "items", "item name", "name", "product", "product name", "dish", "particulars")
    private val QTY_WORD = Regex("""\b(qty|quantity)\b""")

    /**
     * Trims, lowercases and collapses whitespace runs, so "  Paneer   TIKKA " and "paneer tikka"
     * give the same key on both the file side and the menu side.
     */
    private fun key(s: String) = s.trim().lowercase().replace(Regex("""\s+"""), " ")

    private fun columns(row: List<String>): Pair<Int, Int>? {
        val h = row.map(::key)
        // Falls back to any header containing "name" unless it also says "category", so "category
        // name" is passed over.
        val name = h.indexOfFirst { it in NAME_HEADERS }.takeIf { it >= 0 }
            ?: h.indexOfFirst { "name" in it && "category" !in it }
        val qty = h.indexOfFirst { QTY_WORD.containsMatchIn(it) }
        return if (name >= 0 && qty >= 0) name to qty else null
    }

    /**
     * Matches each row's item to the menu by name, or by short or number code, and sums its quantity.
     * The header may sit below a few title rows. Rows without a positive quantity are skipped.
     */
    fun preview(table: ImportTable, menu: List<Menu_item>, recipeOf: (Long) -> List<Recipe_line>): SalesImportPreview {
        val sheet = listOf(table.header) + table.rows
        // Only the first 11 rows are tried as a header, and the table's own header row counts
        // among them.
        val headerAt = sheet.take(11).indexOfFirst { columns(it) != null }
        require(headerAt >= 0) { "This file needs an item name column and a quantity column." }
        val (nameCol, qtyCol) = columns(sheet[headerAt])!!
        val byName = menu.associateBy { key(it.name) }
        // When two items share a code, the later one in the menu wins; codes are only tried after
        // the name lookup misses.
        val byCode = menu.flatMap { m -> listOfNotNull(m.short_code, m.num_code).map { key(it) to m } }.toMap()
        val sold = LinkedHashMap<Menu_item, Long>()
        val unmatched = LinkedHashSet<String>()
        for (row in sheet.drop(headerAt + 1)) {
            val name = row.getOrNull(nameCol)?.trim().orEmpty()
            // Commas are dropped and the value is rounded half up. "1,234.5" gives 1235, while
            // "0.4", a blank cell or text gives 0, and that row is skipped.
            val qty = row.getOrNull(qtyCol)?.replace(",", "")?.trim()?.toBigDecimalOrNull()
                ?.setScale(0, RoundingMode.HALF_UP)?.toLong() ?: 0L
            if (name.isEmpty() || qty <= 0) continue
            val item = byName[key(name)] ?: byCode[key(name)]
            // The set keeps each unmatched trimmed text once, in first-seen order.
            if (item == null) unmatched += name else sold[item] = (sold[item] ?: 0L) + qty
        }
        val lines = sold.map { (m, qty) -> SalesLine(m.id, m.name, qty, recipeOf(m.id).isNotEmpty()) }
        return SalesImportPreview(lines, unmatched.toList())
    }
}
