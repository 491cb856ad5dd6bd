package com.pos.core.data

import com.pos.core.db.Bill
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CustomersAndCashTest {

    /** A line of a bill: name, quantity, unit price. */
    private data class Line(val name: String, val qty: Long, val price: Long)

    /**
     * A settled bill written the way settle writes it (shared data model): the bill row with status and total,
     * one payment row per mode, a UDHAAR ledger row for the due, then the loyalty hook.
     */
    private fun TestDb.settled(
        customerId: Long?, lines: List<Line>, pay: Map<PaymentMode, Long>,
        type: OrderType = OrderType.TAKEAWAY, commissionBp: Long = 0,
    ): Long = db.transactionWithResult {
        val no = (db.long("SELECT MAX(bill_no) FROM bill") ?: 0L) + 1
        val total = lines.sumOf { it.qty * it.price }
        val due = total - pay.values.sum()
        val id = db.insert(
            "INSERT INTO bill(bill_no, order_type, customer_id, status, subtotal_paise, total_paise, commission_bp, " +
                "created_by, created_at, settled_at, settled_by) VALUES (?, ?, ?, ?, ?, ?, ?, 'Ravi', ?, ?, 'Ravi')",
            no, type.name, customerId, if (due > 0) "DUE" else "PAID", total, total, commissionBp, now, now,
        )
        lines.forEach {
            db.execute(
                "INSERT INTO bill_item(bill_id, name_snapshot, qty, price_paise, created_at) VALUES (?, ?, ?, ?, ?)",
                id, it.name, it.qty, it.price, now,
            )
        }
        pay.forEach { (mode, paise) ->
            db.execute(
                "INSERT INTO payment(bill_id, customer_id, mode, amount_paise, created_by, created_at) VALUES (?, ?, ?, ?, 'Ravi', ?)",
                id, customerId, mode.name, paise, now,
            )
        }
        if (due > 0) {
            db.execute(
                "INSERT INTO customer_ledger(customer_id, kind, amount_paise, bill_nos, created_by, created_at) VALUES (?, 'UDHAAR', ?, ?, 'Ravi', ?)",
                customerId, due, no.toString(), now,
            )
        }
        PosRepository::class.java.getDeclaredMethod("earnLoyalty", Long::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(repo, id)
        now += 60_000
        id
    }

    private fun TestDb.openBill(customerId: Long, subtotal: Long): Long = db.transactionWithResult { db.insert(
        "INSERT INTO bill(bill_no, order_type, customer_id, subtotal_paise, total_paise, created_by, created_at) " +
            "VALUES ((SELECT COALESCE(MAX(bill_no), 0) + 1 FROM bill), 'TAKEAWAY', ?, ?, ?, 'Ravi', ?)",
        customerId, subtotal, subtotal, now,
    ) }

    @Test
    fun `a part-paid bill's due is cleared by payments oldest first, the rest kept as advance, with ledger and statement`() {
        val t = TestDb()
        val r = t.repo
        val c = r.saveCustomer("98765 43210", "Ravi", "Shop 12", "Asha")
        val other = r.saveCustomer("9123456780", "Priya", "", "Asha")
        val b1 = t.settled(c, listOf(Line("Chai", 4, 1_000)), mapOf(PaymentMode.CASH to 1_500))
        val b2 = t.settled(c, listOf(Line("Samosa", 2, 1_500), Line("Chai", 1, 1_000)), emptyMap())
        val otherBill = t.settled(other, listOf(Line("Chai", 1, 1_000)), emptyMap())

        assertEquals(6_500L, r.customerDue(c))
        assertEquals(listOf(b1, b2), r.customerAccount(c).dueBills.map { it.bill.id })
        assertEquals(listOf(c, other), r.customersWithDue().map { it.customer.id })
        assertThrows<IllegalArgumentException> { r.receivePayment(c, 1_000, PaymentMode.UPI, "Asha", listOf(otherBill)) }
        assertThrows<IllegalArgumentException> { r.receivePayment(c, 1_000, PaymentMode.DUE, "Asha") }
        assertThrows<IllegalArgumentException> { r.receivePayment(c, 0, PaymentMode.CASH, "Asha") }

        // The chosen (newer) bill is paid first; a pay-by date is kept while due remains.
        val promise = r.today().plusDays(3)
        assertEquals(ReceiptResult(3_500, 0), r.receivePayment(c, 3_000, PaymentMode.UPI, "Asha", listOf(b2), "part", promise))
        assertTrue(r.paymentReminders().isEmpty())
        t.now += 3 * 86_400_000L
        assertEquals(listOf(c to 3_500L), r.paymentReminders().map { it.customer.id to it.duePaise })

        // Oldest due first, then the rest becomes advance; both bills are paid.
        assertEquals(ReceiptResult(0, 1_500), r.receivePayment(c, 5_000, PaymentMode.CASH, "Asha"))
        assertEquals(listOf("PAID", "PAID"), listOf(b1, b2).map { id -> t.db.one<Bill>("SELECT * FROM bill WHERE id = ?", id)!!.status })
        assertEquals(1_500L, r.advanceBalance(c))
        assertEquals(listOf(other), r.customersWithDue().map { it.customer.id })
        assertTrue(r.paymentReminders().none { it.customer.id == c })

        val ledger = r.ledger(c)
        assertEquals(listOf(LedgerKind.UDHAAR, LedgerKind.UDHAAR, LedgerKind.RECEIVED, LedgerKind.RECEIVED), ledger.map { it.kind })
        assertEquals(listOf(2_500L, 6_500L, 3_500L, -1_500L), ledger.map { it.balancePaise })
        assertEquals(listOf(1L, 2L), ledger.last().billNos)
        assertEquals(promise, ledger[2].promiseDate)

        val st = r.customerStatement(c, r.today().minusDays(7), r.today())
        assertEquals(listOf(StatementItem("Chai", 5, 5_000), StatementItem("Samosa", 2, 3_000)), st.items)
        assertEquals(listOf(b2, b1), st.orders.map { it.id })
        assertEquals(listOf(8_000L, 8_000L, 0L), listOf(st.billedPaise, st.paidPaise, st.duePaise))

        val row = r.customerSummaries().single { it.id == c }
        assertEquals(listOf(2L, 8_000L, 8_000L, 0L, 1_500L), listOf(row.visits, row.spentPaise, row.paidPaise, row.duePaise, row.advancePaise))
    }

    @Test
    fun `loyalty points are earned on what is paid, and redeemed on an open bill`() {
        val t = TestDb()
        val r = t.repo
        val c = r.saveCustomer("9876543210", "Ravi", "", "Asha")
        t.settled(c, listOf(Line("Thali", 1, 40_000)), mapOf(PaymentMode.CASH to 40_000))
        assertEquals(0L, r.loyaltyPoints(c))

        r.setLoyalty(5, 100, "Asha")
        assertThrows<IllegalArgumentException> { r.setLoyalty(5, 0, "Asha") }
        t.settled(c, listOf(Line("Thali", 1, 40_000)), mapOf(PaymentMode.CASH to 40_000))
        t.settled(c, listOf(Line("Thali", 1, 20_000)), mapOf(PaymentMode.UPI to 10_000))
        assertEquals(25L, r.loyaltyPoints(c))

        val open = t.openBill(c, 2_000)
        r.redeemPoints(open, 10, "Ravi")
        assertEquals(15L, r.loyaltyPoints(c))
        assertEquals(10L, t.db.long("SELECT points_used FROM bill WHERE id = ?", open))
        assertThrows<IllegalArgumentException> { r.redeemPoints(open, 16, "Ravi") }
        assertThrows<IllegalArgumentException> { r.redeemPoints(open, 11, "Ravi") } // worth more than the bill

        t.db.execute("UPDATE bill SET status = 'CANCELLED' WHERE id = ?", open)
        assertThrows<IllegalStateException> { r.redeemPoints(open, 1, "Ravi") }
    }

    @Test
    fun `drawer cash after sales, a receipt, an expense and a withdrawal, and a day close keeps the count`() {
        val t = TestDb()
        val r = t.repo
        val c = r.saveCustomer("9876543210", "Ravi", "", "Asha")
        t.now -= 86_400_000L
        t.settled(null, listOf(Line("Chai", 1, 9_000)), mapOf(PaymentMode.CASH to 9_000)) // yesterday
        t.now += 86_400_000L
        t.settled(null, listOf(Line("Chai", 10, 1_000)), mapOf(PaymentMode.CASH to 10_000))
        t.settled(null, listOf(Line("Chai", 5, 1_000)), mapOf(PaymentMode.CASH to 2_000, PaymentMode.UPI to 3_000))
        t.settled(c, listOf(Line("Chai", 3, 1_000)), emptyMap())
        t.settled(null, listOf(Line("Biryani", 1, 10_000)), mapOf(PaymentMode.ONLINE to 10_000), OrderType.SWIGGY, 2_000)
        r.receivePayment(c, 5_000, PaymentMode.CASH, "Asha") // 3,000 for the bill and 2,000 kept as advance
        r.addCashEntry(CashEntryType.TOPUP, 50_000, "", "Asha")
        r.addCashEntry(CashEntryType.EXPENSE, 3_000, "milk", "Asha")
        r.addCashEntry(CashEntryType.WITHDRAWAL, 20_000, "", "Asha")
        assertThrows<IllegalArgumentException> { r.addCashEntry(CashEntryType.EXPENSE, 500, " ", "Asha") }

        val today = r.today()
        assertEquals(CashSummary(17_000, 50_000, 3_000, 20_000), r.cashSummary(today))
        assertEquals(44_000L, r.cashSummary(today).expectedPaise)
        assertEquals(3, r.cashEntries(today).size)
        assertEquals(
            listOf(ChannelTotal("TAKEAWAY", 3, 18_000, 0), ChannelTotal("SWIGGY", 1, 10_000, 2_000)),
            r.channelTotals(today, today),
        )
        assertEquals(8_000L, r.channelTotals(today, today).last().netPaise)

        assertNull(r.dayEnd(today))
        r.closeDay(today, 43_500, "short by 5", "Asha")
        val closed = r.dayEnd(today)!!
        assertEquals(listOf(44_000L, 43_500L), listOf(closed.expected_paise, closed.counted_paise))
        assertThrows<IllegalStateException> { r.closeDay(today, null, "", "Asha") }
        assertEquals(listOf(today.toString()), r.dayEndHistory().map { it.day })
    }

    @Test
    fun `customers are kept by phone with details, GSTIN, special prices and their days`() {
        val t = TestDb()
        val r = t.repo
        val c = r.saveCustomer("+91 98765-43210", "Ravi", "Shop 12", "Asha")
        assertEquals(c, r.saveCustomer("919876543210", "", "", "Asha", "Market"))
        assertEquals(listOf("Ravi", "Shop 12", "Market"), r.customer(c)!!.let { listOf(it.name, it.note, it.locality) })
        assertThrows<IllegalArgumentException> { r.saveCustomer("12345", "X", "", "Asha") }
        assertEquals(c, r.customerByPhone("91 98765 43210")?.id)
        assertEquals(listOf(c), r.searchCustomers("5432").map { it.id })
        assertEquals(listOf(c), r.searchCustomers("rav").map { it.id })

        val d = CustomerDetails("ravi@example.com", r.today().minusYears(30).toString(), "", listOf("vip", "office"), favorite = true)
        r.saveCustomerDetails(c, d, "Asha")
        assertEquals(d, r.customerDetails(r.customer(c)!!))
        assertEquals(listOf(c to CustomerDay.BIRTHDAY), r.customerDays().map { it.first.id to it.second })
        assertThrows<IllegalArgumentException> { r.saveCustomerDetails(c, d.copy(email = "ravi@"), "Asha") }
        assertThrows<IllegalArgumentException> { r.saveCustomerDetails(c, d.copy(anniversary = "12-05-2001"), "Asha") }

        r.setCustomerGstin(c, "27abcde1234f1z5", "Asha")
        assertEquals("27ABCDE1234F1Z5", r.customer(c)!!.gstin)
        assertThrows<IllegalArgumentException> { r.setCustomerGstin(c, "27ABCDE", "Asha") }
        r.setCustomerGstin(c, " ", "Asha")
        assertNull(r.customer(c)!!.gstin)

        t.db.execute("INSERT INTO category(name) VALUES ('Chai')")
        val chai = t.db.transactionWithResult { t.db.insert("INSERT INTO menu_item(category_id, name, price_paise) VALUES (1, 'Cutting Chai', 1000)") }
        r.setCustomerPrice(c, chai, 800, "Asha")
        r.setCustomerPrice(c, chai, 700, "Asha")
        assertEquals(listOf(CustomerPrice(chai, "Cutting Chai", 1_000, 700)), r.customerPrices(c))
        assertThrows<IllegalArgumentException> { r.setCustomerPrice(c, chai, -1, "Asha") }
        r.removeCustomerPrice(c, chai, "Asha")
        assertTrue(r.customerPrices(c).isEmpty())
    }
}
