/*
 * Tests customer accounts, dues, loyalty points, the cash drawer and customer records through
 * PosRepository. The Till helper grows a one-category menu by name and settles bills with a chosen
 * payment map, moving the clock a minute after each so the bills keep a clear order. Whatever a
 * settled bill leaves unpaid stands as due on its customer. receivePayment clears that due, and
 * the ledger, statement and summaries report it.
 */
package com.pos.core.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** A line of a bill: a menu item's name, the quantity and the item's price. */
private data class Line(val name: String, val qty: Long, val price: Long)

/** A repository with a one-category menu that grows as bills name new items. */
private class Till {
    val t = TestDb()
    val r = t.repo
    private val category = r.addCategory("Menu", 0)
    private val items = mutableMapOf<String, Long>()

    /**
     * An item is created on the first use of its name, at that first price with no tax; later
     * lines reuse the id and their price is not used.
     */
    fun open(customerId: Long?, lines: List<Line>, type: OrderType = OrderType.TAKEAWAY): Long =
        r.createBill(type, null, "Ravi").also { b ->
            customerId?.let { r.setBillCustomer(b, it, "Ravi") }
            lines.forEach { (name, qty, price) -> r.addItem(b, items.getOrPut(name) { r.addMenuItem(category, name, price, 0, false) }, qty) }
        }

    /** A bill settled with [pay]; whatever it leaves unpaid goes on the customer's account. */
    fun settled(customerId: Long?, lines: List<Line>, pay: Map<PaymentMode, Long>, type: OrderType = OrderType.TAKEAWAY): Long =
        open(customerId, lines, type).also { r.settle(it, pay, "Ravi"); t.now += 60_000 }
}

class CustomersAndCashTest {

    @Test
    fun `a part-paid bill's due is cleared by payments oldest first, the rest kept as advance, with ledger and statement`() {
        val till = Till()
        val t = till.t
        val r = till.r
        val c = r.saveCustomer("98765 43210", "Ravi", "Shop 12", "Asha")
        val other = r.saveCustomer("9123456780", "Priya", "", "Asha")
        // The first bill is 40.00 with 15.00 paid, leaving 25.00; the second, 40.00 unpaid;
        // another customer owes 10.00. So this customer's due is 65.00.
        val b1 = till.settled(c, listOf(Line("Chai", 4, 1_000)), mapOf(PaymentMode.CASH to 1_500))
        val b2 = till.settled(c, listOf(Line("Samosa", 2, 1_500), Line("Chai", 1, 1_000)), emptyMap())
        val otherBill = till.settled(other, listOf(Line("Chai", 1, 1_000)), emptyMap())

        assertEquals(6_500L, r.customerDue(c))
        assertEquals(listOf(b1, b2), r.customerAccount(c).dueBills.map { it.bill.id })
        assertEquals(listOf(c, other), r.customersWithDue().map { it.customer.id })
        // A payment may name only the customer's own bills, may not use DUE as its mode and must
        // be above zero.
        assertThrows<IllegalArgumentException> { r.receivePayment(c, 1_000, PaymentMode.UPI, "Asha", listOf(otherBill)) }
        assertThrows<IllegalArgumentException> { r.receivePayment(c, 1_000, PaymentMode.DUE, "Asha") }
        assertThrows<IllegalArgumentException> { r.receivePayment(c, 0, PaymentMode.CASH, "Asha") }

        // The chosen (newer) bill is paid first; a pay-by date is kept while due remains.
        val promise = r.today().plusDays(3)
        // 30.00 goes to the chosen second bill, leaving 10.00 there and 25.00 on the first: 35.00
        // due and no advance.
        assertEquals(ReceiptResult(3_500, 0), r.receivePayment(c, 3_000, PaymentMode.UPI, "Asha", listOf(b2), "part", promise))
        // The reminder appears only once the promised day has come.
        assertTrue(r.paymentReminders().isEmpty())
        t.now += 3 * 86_400_000L
        assertEquals(listOf(c to 3_500L), r.paymentReminders().map { it.customer.id to it.duePaise })

        // Oldest due first, then the rest becomes advance; both bills are paid.
        assertEquals(ReceiptResult(0, 1_500), r.receivePayment(c, 5_000, PaymentMode.CASH, "Asha"))
        // Of the 50.00, 35.00 clears both bills and 15.00 stays as advance.
        assertEquals(listOf("PAID", "PAID"), listOf(b1, b2).map { r.bill(it)!!.status })
        assertEquals(1_500L, r.advanceBalance(c))
        assertEquals(listOf(other), r.customersWithDue().map { it.customer.id })
        assertTrue(r.paymentReminders().none { it.customer.id == c })

        // The running balance goes 25.00, 65.00, then 35.00 after the first receipt and −15.00
        // after the second, a negative balance being advance. The last receipt lists the bill
        // numbers it cleared, and the promise date stays on the receipt that brought it.
        val ledger = r.ledger(c)
        assertEquals(listOf(LedgerKind.UDHAAR, LedgerKind.UDHAAR, LedgerKind.RECEIVED, LedgerKind.RECEIVED), ledger.map { it.kind })
        assertEquals(listOf(2_500L, 6_500L, 3_500L, -1_500L), ledger.map { it.balancePaise })
        assertEquals(listOf(1L, 2L), ledger.last().billNos)
        assertEquals(promise, ledger[2].promiseDate)

        // Statement items merge quantities across bills, 4 + 1 chai; orders come newest first, and
        // the 80.00 billed is fully paid.
        val st = r.customerStatement(c, r.today().minusDays(7), r.today())
        assertEquals(listOf(StatementItem("Chai", 5, 5_000), StatementItem("Samosa", 2, 3_000)), st.items)
        assertEquals(listOf(b2, b1), st.orders.map { it.id })
        assertEquals(listOf(8_000L, 8_000L, 0L), listOf(st.billedPaise, st.paidPaise, st.duePaise))

        val row = r.customerSummaries().single { it.id == c }
        // The summary counts two visits and keeps the 15.00 advance apart from the paid total.
        assertEquals(listOf(2L, 8_000L, 8_000L, 0L, 1_500L), listOf(row.visits, row.spentPaise, row.paidPaise, row.duePaise, row.advancePaise))
    }

    @Test
    fun `loyalty points are earned on what is paid, redeemed on an open bill and given back when it is cancelled`() {
        val till = Till()
        val r = till.r
        val c = r.saveCustomer("9876543210", "Ravi", "", "Asha")
        till.settled(c, listOf(Line("Thali", 1, 40_000)), mapOf(PaymentMode.CASH to 40_000))
        // No rule is set yet, so the first bill earns no points.
        assertEquals(0L, r.loyaltyPoints(c))

        // With the rule set, points follow what was paid: 400.00 earns 20 and the 100.00 paid on a
        // 200.00 bill earns 5, giving 25. A zero second value is refused.
        r.setLoyalty(5, 100, "Asha")
        assertThrows<IllegalArgumentException> { r.setLoyalty(5, 0, "Asha") }
        till.settled(c, listOf(Line("Thali", 1, 40_000)), mapOf(PaymentMode.CASH to 40_000))
        till.settled(c, listOf(Line("Mini Thali", 1, 20_000)), mapOf(PaymentMode.UPI to 10_000))
        assertEquals(25L, r.loyaltyPoints(c))

        // Ten points take 10.00 off a 20.00 bill. Sixteen exceed the 15 left, and 11 would be
        // worth more than the 10.00 still owing.
        val open = till.open(c, listOf(Line("Chai", 2, 1_000)))
        r.redeemPoints(open, 10, "Ravi")
        assertEquals(15L, r.loyaltyPoints(c))
        assertEquals(1_000L, r.bill(open)!!.total_paise)
        assertThrows<IllegalArgumentException> { r.redeemPoints(open, 16, "Ravi") }
        assertThrows<IllegalArgumentException> { r.redeemPoints(open, 11, "Ravi") } // worth more than the bill

        // Cancelling gives back the redeemed points, and a cancelled bill takes no more
        // redemptions.
        r.cancelBill(open, "left", "Ravi")
        assertEquals(25L, r.loyaltyPoints(c))
        assertThrows<IllegalStateException> { r.redeemPoints(open, 1, "Ravi") }
    }

    @Test
    fun `drawer cash after sales, a receipt, an expense and a withdrawal, and a day close keeps the count`() {
        val till = Till()
        val t = till.t
        val r = till.r
        val c = r.saveCustomer("9876543210", "Ravi", "", "Asha")
        // The commission is 2,000 basis points, 20 %, on SWIGGY bills.
        r.setCommissionBp(OrderType.SWIGGY, 2_000, "Asha")
        t.now -= 86_400_000L
        till.settled(null, listOf(Line("Thali", 1, 9_000)), mapOf(PaymentMode.CASH to 9_000)) // yesterday
        t.now += 86_400_000L
        till.settled(null, listOf(Line("Chai", 10, 1_000)), mapOf(PaymentMode.CASH to 10_000))
        till.settled(null, listOf(Line("Chai", 5, 1_000)), mapOf(PaymentMode.CASH to 2_000, PaymentMode.UPI to 3_000))
        till.settled(c, listOf(Line("Chai", 3, 1_000)), emptyMap())
        till.settled(null, listOf(Line("Biryani", 1, 10_000)), mapOf(PaymentMode.ONLINE to 10_000), OrderType.SWIGGY)
        r.receivePayment(c, 5_000, PaymentMode.CASH, "Asha") // 3,000 for the bill and 2,000 kept as advance
        r.addCashEntry(CashEntryType.TOPUP, 50_000, "", "Asha")
        r.addCashEntry(CashEntryType.EXPENSE, 3_000, "milk", "Asha")
        r.addCashEntry(CashEntryType.WITHDRAWAL, 20_000, "", "Asha")
        assertThrows<IllegalArgumentException> { r.addCashEntry(CashEntryType.EXPENSE, 500, " ", "Asha") }

        val today = r.today()
        // Cash received is 100.00 + 20.00 from bills plus the 50.00 receipt, 170.00; UPI, ONLINE
        // and yesterday's bill are left out. Expected drawer cash is 170.00 + 500.00 − 30.00 −
        // 200.00 = 440.00.
        assertEquals(CashSummary(17_000, 50_000, 3_000, 20_000), r.cashSummary(today))
        assertEquals(44_000L, r.cashSummary(today).expectedPaise)
        assertEquals(3, r.cashEntries(today).size)
        // TAKEAWAY counts three bills worth 180.00, the unpaid one included; the SWIGGY bill's
        // 100.00 loses 20.00 in commission, netting 80.00.
        assertEquals(
            listOf(ChannelTotal("TAKEAWAY", 3, 18_000, 0), ChannelTotal("SWIGGY", 1, 10_000, 2_000)),
            r.channelTotals(today, today),
        )
        assertEquals(8_000L, r.channelTotals(today, today).last().netPaise)

        assertNull(r.dayEnd(today))
        // The counted 435.00 is kept beside the expected 440.00, and a day can be closed only
        // once.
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
        // Phones are matched after normalising, so the +91 form and the 91 form are the same
        // customer. A second save with a blank name and note keeps the old ones and adds the
        // locality.
        val c = r.saveCustomer("+91 98765-43210", "Ravi", "Shop 12", "Asha")
        assertEquals(c, r.saveCustomer("919876543210", "", "", "Asha", "Market"))
        assertEquals(listOf("Ravi", "Shop 12", "Market"), r.customer(c)!!.let { listOf(it.name, it.note, it.locality) })
        assertThrows<IllegalArgumentException> { r.saveCustomer("12345", "X", "", "Asha") }
        assertEquals(c, r.customerByPhone("91 98765 43210")?.id)
        // Search matches part of the digits or part of the name, regardless of case.
        assertEquals(listOf(c), r.searchCustomers("5432").map { it.id })
        assertEquals(listOf(c), r.searchCustomers("rav").map { it.id })

        // A birth date exactly 30 years back makes today a birthday. An email with nothing after
        // the at sign, or a date not in the yyyy-MM-dd form LocalDate prints, is refused.
        val d = CustomerDetails("ravi@example.com", r.today().minusYears(30).toString(), "", listOf("vip", "office"), favorite = true)
        r.saveCustomerDetails(c, d, "Asha")
        assertEquals(d, r.customerDetails(r.customer(c)!!))
        assertEquals(listOf(c to CustomerDay.BIRTHDAY), r.customerDays().map { it.first.id to it.second })
        assertThrows<IllegalArgumentException> { r.saveCustomerDetails(c, d.copy(email = "ravi@"), "Asha") }
        assertThrows<IllegalArgumentException> { r.saveCustomerDetails(c, d.copy(anniversary = "12-05-2001"), "Asha") }

        // A GSTIN is stored upper-cased, a short one is refused, and a blank one clears it to
        // null.
        r.setCustomerGstin(c, "27abcde1234f1z5", "Asha")
        assertEquals("27ABCDE1234F1Z5", r.customer(c)!!.gstin)
        assertThrows<IllegalArgumentException> { r.setCustomerGstin(c, "27ABCDE", "Asha") }
        r.setCustomerGstin(c, " ", "Asha")
        assertNull(r.customer(c)!!.gstin)

        val chai = r.addMenuItem(r.addCategory("Chai", 0), "Cutting Chai", 1_000, 0, false)
        // Setting a price again replaces it, so only 7.00 remains beside the 10.00 base; negative
        // prices are refused, and removing the price empties the list.
        r.setCustomerPrice(c, chai, 800, "Asha")
        r.setCustomerPrice(c, chai, 700, "Asha")
        assertEquals(listOf(CustomerPrice(chai, "Cutting Chai", 1_000, 700)), r.customerPrices(c))
        assertThrows<IllegalArgumentException> { r.setCustomerPrice(c, chai, -1, "Asha") }
        r.removeCustomerPrice(c, chai, "Asha")
        assertTrue(r.customerPrices(c).isEmpty())
    }
}
