/*
 * Tests the Inventory tab's stock through a PosState from TestSession, with an owner onboarded and
 * signed in by init for each test. One test records a vendor purchase and checks both the day's
 * stock row and what the vendor is owed. The other renders InventoryScreen in a TestScene and
 * checks that it lists items on opening and shows a new used-in link without a reload.
 */
package com.pos.desktop

import com.pos.core.data.OutletProfile
import com.pos.core.data.StockEntryType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The Inventory tab's day stock through [PosState] as [startSession] builds it. */
class InventoryTest {

    private val session = TestSession("inventory-test")
    private val state = session.state

    init {
        session.onboard(OutletProfile("Stock Cafe"), "Owner", "1234", askPinOnStart = false)
        check(session.signIn("Owner", "1234"))
    }

    @AfterEach
    fun close() = session.close()

    @Test
    fun `a purchase from a vendor shows in the day's stock and in what the vendor is owed`() {
        // checkNotNull fails the test if the save gives no item id.
        val milk = checkNotNull(state.saveInventoryItem(null, "Milk", "l", 2_000, true))
        state.saveVendor(null, "Dairy", "", true)
        val dairy = state.vendorRows.single().vendor
        // Shows today so stockRows covers the purchase made below.
        state.showDate(state.today())

        // 5 litres at ₹60 a litre.
        state.addStock(milk, StockEntryType.PURCHASE, 5_000, "", unitCostPaise = 6_000, vendorId = dairy.id)

        val row = state.stockRows.single { it.item.id == milk }
        // Nothing else moved today, so closing equals the 5000 taken in.
        assertEquals(5_000, row.inward)
        assertEquals(5_000, row.closing)
        assertFalse(row.isLow)
        state.reloadVendors()
        // Owed: 5 litres × 6000 paise = 30000 paise.
        assertEquals(30_000, state.vendorRows.single().duePaise)
    }

    @Test
    fun `the tab lists the stock items when it opens and shows a new used-in link at once`() {
        val repo = session.repo
        val chai = repo.addMenuItem(repo.addCategory("Tea", 1), "Chai", 2_000, 0, false)
        // Added through the repository before the screen opens, so the list must load when the tab
        // opens.
        repo.addInventoryItem("Milk", "l", 0)
        TestScene { InventoryScreen(state) }.use { screen ->
            assertTrue("Milk" in screen.texts())

            screen.click(Strings.INVENTORY_ITEMS)
            // Linking 200 of milk to chai must show as chai with that quantity at once.
            state.saveInventoryItem(state.allInventory.single(), "Milk", "l", 0, true, usedIn = mapOf(chai to 200))
            assertTrue("Chai ${Strings.qty(200, "l")}" in screen.texts())
        }
    }
}
