/*
 * Exercises the menu calls the rest of the app builds on: categories and items with their letter
 * and number codes, sizes and add-on groups with the stock they use, and tables and waiters. Each
 * test starts from a fresh TestDb, changes state through TestRepo, and reads it back through the
 * listing calls, so later steps depend on earlier ones. Switching a category, table or waiter off
 * hides it from the short lists, while the all-lists keep it.
 */
package com.pos.core.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MenuTest {

    @Test
    fun `items are added under categories and found by letter or number code`() {
        val t = TestDb()
        val chai = t.repo.addCategory("Chai", 1)
        val snacks = t.repo.addCategory("Snacks", 2)
        // The name is trimmed and the letter code upper-cased on save. fav and online become
        // is_favorite 1 and online_price_paise 2_500.
        val mc = t.repo.addMenuItem(chai, " Masala Chai ", 2_000, 500, true, code = "mc", numCode = "12", fav = true, online = 2_500)
        // The positional arguments after the veg flag are food type, code and actor. "Non-veg" is
        // stored as NON_VEG.
        val samosa = t.repo.addMenuItem(snacks, "Samosa", 1_500, 500, false, "Non-veg", "SM", "Asha")

        // Lookup trims and ignores case for letter codes and matches the number code as given. A
        // prefix such as "M" finds nothing.
        assertEquals(mc, t.repo.findByCode(" Mc ")?.id)
        assertEquals(mc, t.repo.findByCode("12")?.id)
        assertNull(t.repo.findByCode("M"))
        val item = t.repo.allMenuItems().first { it.id == mc }
        assertEquals(listOf("Masala Chai", "MC", 2_500L, 1L), listOf(item.name, item.short_code, item.online_price_paise, item.is_favorite))
        assertEquals("NON_VEG", t.repo.allMenuItems().first { it.id == samosa }.food_type)
        // A code another item already holds is refused in any case, and so is the code 1K.
        assertThrows<IllegalArgumentException> { t.repo.addMenuItem(snacks, "Kachori", 2_000, 0, false, code = "mc") }
        assertThrows<IllegalArgumentException> { t.repo.addMenuItem(snacks, "Kachori", 2_000, 0, false, code = "1K") }
        // Category names are unique regardless of case.
        assertThrows<IllegalArgumentException> { t.repo.addCategory("chai", 3) }

        // A stale copy saved through updateMenuItem keeps the open-price flag set on its own.
        t.repo.setOpenPrice(mc, true, "Asha")
        // item was read before setOpenPrice, so its copy still has open_price 0, yet only hsn and
        // price change.
        t.repo.updateMenuItem(item.copy(hsn = "0902", price_paise = 2_200), "Asha")
        val saved = t.repo.allMenuItems().first { it.id == mc }
        assertEquals(listOf(1L, "0902", 2_200L), listOf(saved.open_price, saved.hsn, saved.price_paise))

        // Switching Snacks off drops it from categories(), drops its Samosa from menuItems(), and
        // stops code SM from being found.
        t.repo.updateCategory(snacks, "Snacks", 2, false, "Asha")
        assertEquals(listOf("Chai"), t.repo.categories().map { it.name })
        assertEquals(listOf(mc), t.repo.menuItems().map { it.id })
        assertNull(t.repo.findByCode("SM"))

        // The open item is created on first call and then reused. Its id is kept in the
        // menu.open_item_id setting, and it stays out of allMenuItems.
        val open = t.repo.openItemId()
        assertEquals(open, t.repo.openItemId())
        assertEquals(open.toString(), t.repo.setting("menu.open_item_id"))
        assertFalse(t.repo.allMenuItems().any { it.id == open })
    }

    @Test
    fun `sizes and add-ons are saved with their stock use and read back`() {
        val t = TestDb()
        // The insert runs inside transactionWithResult so the id it returns is the new row's.
        val kulhad = t.db.transactionWithResult { t.db.insert("INSERT INTO inventory_item(name, unit) VALUES ('Kulhad', 'pcs')") }
        val chai = t.repo.addMenuItem(t.repo.addCategory("Chai", 1), "Masala Chai", 0, 0, true)
        // 1_000 thousandths is one whole kulhad per unit sold.
        val oneCup = listOf(StockUse(kulhad, 1_000))
        val extras = AddonGroupInput("Extras", 0, 2, listOf(OptionInput("Adrak", 500), OptionInput("Cheese", 2_000, uses = oneCup)))
        // The third OptionInput argument is the online price, so Large sells online at 5_000.
        val sizes = listOf(OptionInput("Small", 2_000, uses = oneCup), OptionInput("Large", 4_000, 5_000))
        t.repo.saveOptions(chai, sizes = sizes, addons = listOf(extras), "Asha")

        val o = t.repo.options(chai)
        assertEquals(listOf("Small" to 2_000L, "Large" to 4_000L), o.variants.map { it.name to it.price_paise })
        assertEquals(5_000L, o.variants[1].online_price_paise)
        assertEquals(listOf("Adrak", "Cheese"), o.addons.map { it.name })
        assertEquals(listOf(Triple("Extras", 0L, 2L)), o.groups.map { Triple(it.name, it.min_select, it.max_select) })
        assertTrue(o.addons.all { it.group_id == o.groups[0].id })
        // itemsWithOptions holds each item that has any size or add-on.
        assertEquals(setOf(chai), t.repo.itemsWithOptions())
        fun stockLines() =
            t.db.query("SELECT option_kind || ':' || option_id FROM option_recipe_line ORDER BY id", emptyArray()) { it.getString(0) }
        // Only options that use stock get option_recipe_line rows, tagged VARIANT or ADDON with
        // the option's id, in insert order.
        assertEquals(listOf("VARIANT:${o.variants[0].id}", "ADDON:${o.addons[1].id}"), stockLines())

        // A size that keeps its name keeps its id; dropped sizes, groups and their stock use go.
        t.repo.saveOptions(chai, listOf(OptionInput("small", 2_500)), emptyList(), "Asha")
        val again = t.repo.options(chai)
        assertEquals(listOf(o.variants[0].id to 2_500L), again.variants.map { it.id to it.price_paise })
        assertTrue(again.addons.isEmpty() && again.groups.isEmpty() && stockLines().isEmpty())
        // Saving no sizes and no groups leaves chai with no options at all.
        t.repo.saveOptions(chai, emptyList(), emptyList(), "Asha")
        assertTrue(t.repo.itemsWithOptions().isEmpty())

        // A minimum above the maximum is refused; Extras holds only two options.
        assertThrows<IllegalArgumentException> { t.repo.saveOptions(chai, emptyList(), listOf(extras.copy(min = 3, max = 2)), "Asha") }
        // Max 0 is accepted with min 0 in the import test, but min 3 with max 0 is refused too.
        assertThrows<IllegalArgumentException> { t.repo.saveOptions(chai, emptyList(), listOf(extras.copy(min = 3, max = 0)), "Asha") }
        val twice = listOf(OptionInput("Small", 1), OptionInput("SMALL", 2))
        // Size names must differ by more than case.
        assertThrows<IllegalArgumentException> { t.repo.saveOptions(chai, twice, emptyList(), "Asha") }
    }

    @Test
    fun `tables sort by area and number, keep their area when switched off, and waiters have optional phones`() {
        val t = TestDb()
        val t10 = t.repo.addTable("T10", area = "Inside")
        val t2 = t.repo.addTable("T2", "Asha", "Inside")
        // The second positional argument is the actor, so T1 has no area.
        t.repo.addTable("T1", "Asha")
        // The list runs T1, T2, T10, by number rather than as text; as text, T10 would come before
        // T2.
        assertEquals(listOf("T1", "T2", "T10"), t.repo.tables().map { it.name })
        // Table names are unique regardless of case.
        assertThrows<IllegalArgumentException> { t.repo.addTable("t1", "Asha") }

        t.repo.updateTable(t2, "T2", false, "Asha")
        // The switched-off table keeps its area but leaves tables().
        assertEquals("Inside", t.repo.allTables().first { it.id == t2 }.area)
        assertEquals(listOf("T1", "T10"), t.repo.tables().map { it.name })
        // A bill written straight onto T10 keeps it in use, so switching it off fails with
        // IllegalStateException.
        t.db.execute("INSERT INTO bill(bill_no, order_type, table_id, created_by, created_at) VALUES (1, 'DINE_IN', ?, 'Asha', 0)", t10)
        assertThrows<IllegalStateException> { t.repo.updateTable(t10, "T10", false, "Asha") }

        // An empty phone is allowed.
        val raju = t.repo.addWaiter("Raju", "", "Asha")
        t.repo.addWaiter("Sonu", "98765 43210", "Asha", "morning shift")
        t.repo.updateWaiter(raju, "Raju", "", false, "Asha", "")
        // Spaces are stripped from the phone on save. Switched-off Raju is hidden from waiters(),
        // while allWaiters keeps both.
        assertEquals(listOf("Sonu" to "9876543210"), t.repo.waiters().map { it.name to it.phone })
        assertEquals(2, t.repo.allWaiters().size)
        // A three-digit phone is refused.
        assertThrows<IllegalArgumentException> { t.repo.addWaiter("Pinky", "123", "Asha") }
    }
}
