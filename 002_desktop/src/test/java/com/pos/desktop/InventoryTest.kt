package com.pos.desktop

import com.pos.core.cloud.CloudClient
import com.pos.core.data.OutletProfile
import com.pos.core.data.StockEntryType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

/** The Inventory tab's day stock through [PosState] as [startSession] builds it. */
class InventoryTest {

    private val dir: File = Files.createTempDirectory("inventory-test").toFile()
    private val host = DatabaseHost(File(dir, "pos.db"))
    // No cloud runs here: the client points at a closed local port.
    private val session = startSession(host, dir, DemoMode.OFF, CloudClient("http://127.0.0.1:9"), onSignedOut = {})
    private val state = session.state

    init {
        state.completeOnboarding(OutletProfile("Stock Cafe"), "Owner", "1234", askPinOnStart = false)
        check(state.login(host.repo.users().first().id, "1234"))
    }

    @AfterEach
    fun close() {
        session.close()
        host.driver.close()
        dir.deleteRecursively()
    }

    @Test
    fun `a purchase from a vendor shows in the day's stock and in what the vendor is owed`() {
        val milk = checkNotNull(state.saveInventoryItem(null, "Milk", "l", 2_000, true))
        state.saveVendor(null, "Dairy", "", true)
        val dairy = state.vendorRows.single().vendor
        state.showDate(state.today())

        // 5 litres at ₹60 a litre.
        state.addStock(milk, StockEntryType.PURCHASE, 5_000, "", unitCostPaise = 6_000, vendorId = dairy.id)

        val row = state.stockRows.single { it.item.id == milk }
        assertEquals(5_000, row.inward)
        assertEquals(5_000, row.closing)
        assertFalse(row.isLow)
        state.reloadVendors()
        assertEquals(30_000, state.vendorRows.single().duePaise)
    }
}
