/*
 * Checks stock keeping across five cases: bills taking recipe, size and add-on stock out; items
 * tracked one-for-one; vendor purchases and payments; physical counts; and sales imported from an
 * outside file. TestRepo.useStock and the recording calls change stock, and stockForDay reads each
 * item's row for a day. Quantities are in thousandths of a unit, so 1_000 is one piece or one
 * litre.
 */
package com.pos.core.data

import com.pos.core.db.Menu_item
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Menu rows and bills are written with plain SQL here: the menu and bill parts are built elsewhere. */
class StockTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own TestDb and Milk item.
     */
    private val t = TestDb()
    private val repo = t.repo

    /** db.insert outside a transaction reads last_insert_rowid on a fresh connection (0), so tests insert in one. */
    private fun ins(sql: String, vararg args: Any?) = t.db.transactionWithResult { t.db.insert(sql, *args) }
    private val cat = ins("INSERT INTO category(name) VALUES ('Tea')")
    private val milk = repo.addInventoryItem("Milk", "L", 5_000, "Asha")

    /**
     * Each dish costs 2_000 and may carry a letter code for the sales import to match.
     */
    private fun dish(name: String, code: String? = null) = ins(
        "INSERT INTO menu_item(category_id, name, price_paise, short_code) VALUES (?, ?, 2000, ?)", cat, name, code,
    )

    /** A settled bill; each line is (menu item, qty, variant, add-on ids, void reason). */
    private fun settledBill(vararg lines: List<Any?>): Long {
        // The bill is written straight in as PAID, with bill number 1 each time.
        val bill = ins(
            "INSERT INTO bill(bill_no, order_type, status, created_by, created_at) VALUES (1, 'TAKEAWAY', 'PAID', 'Asha', ?)", t.now,
        )
        // Each line is a List, so destructuring reads its first five elements. A null add-on list
        // is stored as an empty string.
        lines.forEach { (item, qty, variant, addons, void) ->
            t.db.execute(
                "INSERT INTO bill_item(bill_id, menu_item_id, name_snapshot, qty, price_paise, variant_id, addon_ids, void_reason, " +
                    "created_at) VALUES (?, ?, 'x', ?, 2000, ?, ?, ?, ?)", bill, item, qty, variant, addons ?: "", void, t.now,
            )
        }
        // useStock takes stock out for the bill's lines once they are all written.
        repo.useStock(bill, "Asha")
        return bill
    }

    /**
     * Finds one stock item's row among all rows for a day, today by default. single fails if the
     * row is missing.
     */
    private fun row(item: Long, day: java.time.LocalDate = repo.today()) = repo.stockForDay(day).single { it.item.id == item }

    @Test
    fun `a settled bill takes recipe, size and add-on stock out and the day row shows it`() {
        val kulhad = repo.addInventoryItem("Kulhad small", "pcs", 0, "Asha")
        val cheese = repo.addInventoryItem("Cheese", "pcs", 0, "Asha")
        val chai = dish("Chai")
        val small = ins("INSERT INTO menu_variant(menu_item_id, name, price_paise) VALUES (?, 'Small', 2000)", chai)
        val group = ins("INSERT INTO addon_group(menu_item_id, name) VALUES (?, 'Extras')", chai)
        val extra = ins("INSERT INTO addon(group_id, name, price_paise) VALUES (?, 'Cheese', 1000)", group)
        // Each option uses 1_000, one piece, per unit sold.
        val optionStock = "INSERT INTO option_recipe_line(option_kind, option_id, inventory_item_id, qty_milli) VALUES (?, ?, ?, 1000)"
        t.db.execute(optionStock, "VARIANT", small, kulhad)
        t.db.execute(optionStock, "ADDON", extra, cheese)
        repo.setRecipe(chai, milk, 120, "Asha")
        // The opening count is dated yesterday, so today opens with 10_000.
        repo.recordStock(milk, StockEntryType.OPENING, 10_000, "opening count", "Asha", repo.entryTime(repo.today().minusDays(1)))

        // Two chai with size Small and the Cheese add-on, plus five chai voided as the wrong item.
        settledBill(listOf(chai, 2L, small, "$extra", null), listOf(chai, 5L, null, "", "wrong item"))
        repo.recordStock(milk, StockEntryType.WASTAGE, 4_800, "spoiled", "Asha")

        // Only the two live cups use milk: 2 × 120 = 240. Closing is 10_000 − 240 − 4_800 = 4_960.
        assertEquals(StockDayRow(row(milk).item, 10_000, 0, 240, 4_800, 0, 4_960, true), row(milk))
        // Two Small sizes take 2 × 1_000 kulhad from nothing, leaving −2_000.
        assertEquals(-2_000L, row(kulhad).closing)
        assertEquals(2_000L, row(cheese).consumed)
        assertEquals(2, repo.optionRecipes(chai).size)
        // Yesterday closes at its 10_000 opening; today's sale and wastage don't reach back.
        assertEquals(10_000L, row(milk, repo.today().minusDays(1)).closing)
    }

    @Test
    fun `a tracked item counts down its same-named stock 1 per sale and untracking keeps the stock item`() {
        val water = dish("Water Bottle")
        // Tracking creates a stock item named after the dish.
        repo.setTrackStock(water, true, "Asha")
        val stock = repo.trackedStockFor(water)!!
        assertEquals("Water Bottle", stock.name)
        settledBill(listOf(water, 3L, null, "", null))
        // Three bottles sold use 3 × 1_000.
        assertEquals(3_000L, row(stock.id).consumed)

        repo.setTrackStock(water, false, "Asha")
        assertNull(repo.trackedStockFor(water))
        // Untracking clears the dish's recipe but keeps the stock item.
        assertTrue(repo.recipe(water).isEmpty())
        assertTrue(repo.allInventoryItems().any { it.id == stock.id })
    }

    @Test
    fun `a purchase from a vendor and a part payment leave the rest due`() {
        // A null id makes a new vendor, and the name is trimmed.
        repo.saveVendor(null, " Gopal Dairy ", "9800000001", true, "Asha")
        val vendor = repo.vendorTotals().single().vendor
        repo.recordPurchase(milk, 20_000, 5_500, vendor.id, "morning", "Asha", t.now) // 20 L at ₹55
        repo.recordPurchase(milk, 1_000, 0, null, null, "Asha", t.now) // no vendor: owed to nobody
        repo.payVendor(vendor.id, 60_000, PaymentMode.CASH, "part", "Asha")

        // The vendor's purchases total 20 × 5_500 = 110_000, paid 60_000, leaving 50_000 due. The
        // purchase without a vendor adds to nobody's total.
        assertEquals(VendorTotal(vendor, 110_000, 60_000, 50_000), repo.vendorTotals().single())
        assertEquals("Gopal Dairy", vendor.name)
        assertEquals(listOf(110_000L), repo.vendorPurchases(vendor.id).map { it.amount_paise })
        // Inward stock counts both purchases: 20_000 + 1_000.
        assertEquals(21_000L, row(milk).inward)
        assertThrows<IllegalArgumentException> { repo.payVendor(vendor.id, 0, PaymentMode.CASH, "", "Asha") }
        // Zero payments and payments by DUE are refused, as is a negative purchase quantity.
        assertThrows<IllegalArgumentException> { repo.payVendor(vendor.id, 100, PaymentMode.DUE, "", "Asha") }
        assertThrows<IllegalArgumentException> { repo.recordPurchase(milk, -1_000, 5_500, vendor.id, null, "Asha", t.now) }
        assertEquals(1, repo.vendorPayments(vendor.id).size)
    }

    @Test
    fun `a count records the difference from the books`() {
        repo.recordStock(milk, StockEntryType.PURCHASE, 3_000, null, "Asha")
        // Moving the clock on puts the count strictly after the purchase.
        t.now += 60_000

        // The count returns counted minus book stock: 2_500 − 3_000 = −500.
        assertEquals(-500L, repo.recordCount(milk, 2_500, actor = "Asha", at = t.now))
        assertEquals(2_500L, repo.stockAt(milk, t.now))
        // The count applies from its own moment; at t.now − 1 the books still show 3_000.
        assertEquals(3_000L, repo.stockAt(milk, t.now - 1))
        assertEquals(-500L, row(milk).adjustment)
        // Counting the same figure again finds no difference.
        assertEquals(0L, repo.recordCount(milk, 2_500, actor = "Asha", at = t.now))
        assertThrows<IllegalArgumentException> { repo.recordCount(milk, -1, actor = "Asha", at = t.now) }
        // Stock item names are unique regardless of case.
        assertThrows<IllegalArgumentException> { repo.addInventoryItem("milk", "L", 0, "Asha") }
    }

    @Test
    fun `a sales file matches menu items by name or code, skips an unknown one and is imported once a day`() {
        val chai = dish("Chai", code = "CH")
        val samosa = dish("Samosa")
        repo.setRecipe(chai, milk, 120, "Asha")
        // The table's own header is a title row. The real header, with "Qty.", is the first data
        // row, and the blank row at the end is ignored.
        val table = ImportTable(
            listOf("Item-wise sales report", "", ""),
            listOf(
                listOf("Item Name", "Category", "Qty."), listOf("Chai", "Tea", "10"), listOf(" ch ", "Tea", "2"),
                listOf("Samosa", "Snacks", "3.0"), listOf("Pizza", "Snacks", "1"), listOf("", "", ""),
            ),
        )
        val menu = t.db.list<Menu_item>("SELECT * FROM menu_item")

        // recipeLines is passed in so each matched line can say whether its dish has a recipe.
        val preview = SalesImport.preview(table, menu, repo::recipeLines)

        // " ch " matches Chai by its code, so 10 + 2 merge into 12, and "3.0" reads as 3. Only
        // Chai has a recipe, hence true.
        assertEquals(listOf(SalesLine(chai, "Chai", 12, true), SalesLine(samosa, "Samosa", 3, false)), preview.lines)
        assertEquals(listOf("Pizza"), preview.unmatched)
        assertEquals(15L, preview.totalQty)
        val day = repo.today().minusDays(1)
        val result = repo.recordOutsideSales(day, preview.lines, "Imported", "Asha")
        // Two lines are recorded, and Samosa is listed because it has no recipe.
        assertEquals(OutsideSalesResult(2, listOf("Samosa")), result)
        // 12 cups × 120 = 1_440 of milk, booked on the day the sales are for.
        assertEquals(1_440L, row(milk, day).consumed)
        // The same day cannot be imported twice.
        assertThrows<IllegalStateException> { repo.recordOutsideSales(day, preview.lines, "Imported", "Asha") }
        val noQty = ImportTable(listOf("Item", "Amount"), emptyList())
        // A table with no quantity column is refused.
        assertThrows<IllegalArgumentException> { SalesImport.preview(noQty, menu, repo::recipeLines) }
    }
}
