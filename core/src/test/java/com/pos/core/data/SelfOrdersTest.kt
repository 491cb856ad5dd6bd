/*
 * Follows guest orders through the repository. They are saved once by remote id and listed as new.
 * Each is then accepted onto a bill, rejected with a reason, or closed, and stays listed until
 * marked reported. The fixture writes one active menu item, one inactive menu item and a table.
 * order() and line() build QrOrder values that differ only in id, table, phone and lines.
 */
package com.pos.core.data

import com.pos.core.cloud.QrOrder
import com.pos.core.cloud.QrOrderLine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SelfOrdersTest {
    private val t = TestDb()
    private val repo = t.repo
    private val cat = t.db.insert("INSERT INTO category(name) VALUES ('Chai')")
    private val chai = t.db.insert("INSERT INTO menu_item(category_id, name, price_paise) VALUES (?, 'Chai', 2000)", cat)
    /**
     * Vada is inactive, so accepting an order skips it.
     */
    private val vada = t.db.insert("INSERT INTO menu_item(category_id, name, price_paise, active) VALUES (?, 'Vada', 3000, 0)", cat)
    private val table = t.db.insert("INSERT INTO dining_table(name) VALUES ('T1')")

    private fun order(id: String, tableId: Long?, phone: String, vararg lines: QrOrderLine) =
        QrOrder(id, tableId, "Guest $id", phone, if (tableId == null) "KA01 1234" else "", "", "", "", 7_000, t.now, lines.toList())

    private fun line(item: Long, name: String, qty: Long, note: String = "") = QrOrderLine(item, name, qty, 2_000, null, emptyList(), note)

    @Test
    fun `guest orders are saved once, accepted onto the table's bill, rejected with a reason, reported and closed`() {
        val atTable = order("q1", table, "+91 98000 00001", line(chai, "Chai", 2, "less sugar"), line(vada, "Vada", 1))
        val inCar = order("q2", null, "9800000002", line(chai, "Chai", 1))
        assertEquals(2, repo.saveSelfOrders(listOf(atTable, inCar)))
        // q1 is already saved, so only q3 counts.
        assertEquals(1, repo.saveSelfOrders(listOf(atTable, order("q3", null, "9800000003", line(chai, "Chai", 1)))))
        assertEquals(listOf("q1", "q2", "q3"), repo.newSelfOrders().map { it.order.remote_id })

        val accepted = repo.acceptSelfOrder("q1", "Asha")
        // skipped names the lines whose items are not active.
        assertEquals(listOf("Vada"), accepted.skipped)
        val bill = repo.bill(accepted.billId)!!
        val phone = t.db.string("SELECT phone FROM customer WHERE id = ?", bill.customer_id)
        // A table order becomes a DINE_IN bill on that table, and the guest's phone is stored
        // without +91 and spaces.
        assertEquals(listOf(OrderType.DINE_IN.name, table, "9800000001"), listOf(bill.order_type, bill.table_id, phone))
        assertEquals(listOf("Chai" to "less sugar"), repo.billItems(bill.id).map { it.name_snapshot to it.note })
        assertEquals(1L, repo.sendKot(bill.id, "Asha"))
        assertEquals(1, repo.kots(bill.id).size)
        // Accepting the same order a second time fails.
        assertThrows<IllegalStateException> { repo.acceptSelfOrder("q1", "Asha") }

        assertThrows<IllegalArgumentException> { repo.rejectSelfOrder("q2", " ", "Asha") }
        repo.rejectSelfOrder("q2", "Kitchen is closed", "Asha")
        // An unknown id in the list is passed over without error.
        repo.closeSelfOrders(listOf("q3", "unknown"), "Handled on another counter")
        assertTrue(repo.newSelfOrders().isEmpty())
        // Closed q3 is not listed; only accepted and rejected orders wait to be reported.
        assertEquals(
            listOf(Triple("q1", "ACCEPTED", null), Triple("q2", "REJECTED", "Kitchen is closed")),
            repo.unreportedSelfOrders().map { Triple(it.remote_id, it.status, it.reason) },
        )
        repo.markSelfOrderReported("q1")
        assertEquals(listOf("q2"), repo.unreportedSelfOrders().map { it.remote_id })

        val guest = repo.qrCustomers().single { it.phone == "9800000001" }
        // accepted_paise is the order's 7_000 total, not the 4_000 of chai that reached the bill.
        assertEquals(listOf(7_000L, 1L), listOf(guest.accepted_paise, guest.orders))
    }

    @Test
    fun `an order whose items have all left the menu is not accepted`() {
        repo.saveSelfOrders(listOf(order("q1", null, "", line(vada, "Vada", 1))))
        val e = assertThrows<IllegalStateException> { repo.acceptSelfOrder("q1", "Asha") }
        assertEquals("None of these items are on the menu any more", e.message)
        // The failed accept leaves no bill behind.
        assertEquals(0L, t.db.long("SELECT COUNT(*) FROM bill"))
    }
}
