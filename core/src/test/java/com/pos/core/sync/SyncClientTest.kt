package com.pos.core.sync

import com.pos.core.data.TestDb
import com.pos.stubs.SyncStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncClientTest {
    private val stand = SyncStandIn(0)

    @AfterEach
    fun stop() = stand.close()

    /** A bill settled (or left open) with one line and, unless DUE, a cash payment; returns its id. */
    private fun TestDb.bill(no: Long, status: String, total: Long, phone: String? = null): Long {
        val customer = phone?.let { db.long("SELECT id FROM customer WHERE phone = ?", it) ?: db.insert("INSERT INTO customer(phone, name, created_at) VALUES (?, 'Guest', 0)", it) }
        val id = db.insert(
            "INSERT INTO bill(bill_no, order_type, customer_id, status, subtotal_paise, total_paise, created_by, created_at, settled_at) " +
                "VALUES (?, 'TAKEAWAY', ?, ?, ?, ?, 'Asha', ?, ?)", no, customer, status, total, total, now, now,
        )
        db.execute("INSERT INTO bill_item(bill_id, name_snapshot, qty, price_paise, kot_id, created_at) VALUES (?, 'Tea', 1, ?, 7, ?)", id, total, now)
        if (status == "PAID") pay(id, total, customer)
        return id
    }

    private fun TestDb.pay(billId: Long, amount: Long, customer: Long?) = db.execute(
        "INSERT INTO payment(bill_id, customer_id, mode, amount_paise, created_by, created_at) VALUES (?, ?, 'CASH', ?, 'Asha', ?)", billId, customer, amount, now,
    )

    private fun TestDb.client(device: String, key: String = "k-$device") = SyncClient(driver, db, SyncConfig(stand.url, device, "outlet-1", key))

    @Test
    fun `two counters of one outlet see each other's bills and stock after drain`() {
        val a = TestDb()
        val b = TestDb()
        val paid = a.bill(1, "PAID", 12000, phone = "9000000001")
        val open = a.bill(2, "OPEN", 5000)
        a.db.execute("INSERT INTO stock_entry(inventory_item_id, type, qty_milli, bill_id, created_by, at) VALUES (1, 'SALE', -250, ?, 'Asha', 0)", paid)
        val due = b.bill(1, "DUE", 8000, phone = "9000000002")

        assertEquals(SyncResult(true, sent = 2, pulled = 0), a.client("A").drain())
        assertNotNull(a.db.long("SELECT synced_at FROM bill WHERE id = ?", paid))
        assertNull(a.db.long("SELECT synced_at FROM bill WHERE id = ?", open))
        assertEquals(SyncResult(true, sent = 1, pulled = 2), b.client("B").drain())
        assertEquals(SyncResult(true, sent = 0, pulled = 1), a.client("A").drain())

        // B holds A's bill with its line (without A's KOT), payment, customer (found by phone) and stock entry.
        val pulled = b.db.long("SELECT id FROM bill WHERE total_paise = 12000")!!
        assertEquals(listOf(12000L), b.db.longs("SELECT amount_paise FROM payment WHERE bill_id = ?", pulled))
        assertEquals(listOf(0L), b.db.longs("SELECT COUNT(kot_id) FROM bill_item WHERE bill_id = ?", pulled))
        assertEquals("9000000001", b.db.string("SELECT c.phone FROM bill JOIN customer c ON c.id = bill.customer_id WHERE bill.id = ?", pulled))
        assertEquals(pulled, b.db.long("SELECT bill_id FROM stock_entry"))
        assertEquals(0L, b.db.long("SELECT COUNT(*) FROM bill WHERE status <> 'OPEN' AND synced_at IS NULL"))

        // A collects B's due; the paid bill goes back to B in place of its own.
        val copy = a.db.long("SELECT id FROM bill WHERE total_paise = 8000")!!
        a.pay(copy, 8000, a.db.long("SELECT customer_id FROM bill WHERE id = ?", copy))
        a.db.execute("UPDATE bill SET status = 'PAID', synced_at = NULL WHERE id = ?", copy)
        assertEquals(SyncResult(true, sent = 1, pulled = 0), a.client("A").drain())
        assertEquals(SyncResult(true, sent = 0, pulled = 1), b.client("B").drain())
        assertEquals("PAID", b.db.string("SELECT status FROM bill WHERE id = ?", due))
        assertEquals(listOf(8000L), b.db.longs("SELECT amount_paise FROM payment WHERE bill_id = ?", due))
        assertEquals(2L, b.db.long("SELECT COUNT(*) FROM bill"))
    }

    @Test
    fun `the config is kept in settings, and a refused push leaves the bills to send next time`() {
        val a = TestDb()
        val paid = a.bill(1, "PAID", 12000)
        val config = SyncConfig(stand.url, "A", "outlet-1", "k-A")
        assertNull(SyncConfig.fromSettings(a.repo))
        config.save(a.repo)
        assertEquals(config, SyncConfig.fromSettings(a.repo))
        assertTrue(SyncClient(a.driver, a.db, config).drain().ok)
        config.copy(deviceKey = "k-new").save(a.repo)
        assertNotNull(a.db.long("SELECT synced_at FROM bill WHERE id = ?", paid))
        config.copy(outletId = "outlet-2").save(a.repo)
        assertNull(a.db.long("SELECT synced_at FROM bill WHERE id = ?", paid))
        val refused = a.client("A", key = "stolen").drain()
        assertFalse(refused.ok)
        assertEquals(401, refused.httpStatus)
        assertNull(a.db.long("SELECT synced_at FROM bill WHERE id = ?", paid))
        val offline = SyncClient(a.driver, a.db, SyncConfig("http://localhost:1", "A", "outlet-1", "k-A")).drain()
        assertEquals(SyncResult(false, error = "Sync server not reachable"), offline)
    }

    @Test
    fun `a wrong key with a large push gets the server's refusal, not a broken connection`() {
        val a = TestDb()
        assertTrue(a.client("A").drain().ok)
        val id = a.bill(1, "PAID", 12000)
        // An unread body broke the connection only now and then, so the push is tried ten times.
        repeat(10) {
            a.db.execute("UPDATE bill SET note = ?, synced_at = NULL WHERE id = ?", "x".repeat(2_000_000), id)
            assertEquals(SyncResult(false, error = "Wrong device key", httpStatus = 401), a.client("A", key = "stolen").drain())
        }
    }
}
