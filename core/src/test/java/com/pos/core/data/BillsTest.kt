/*
 * Tests the life of a bill in PosRepository: adding items with sizes and add-ons, sending KOTs,
 * totals with GST and rounding, discounts, charges, settlement, dues, voids and cancelling. Shop
 * builds a fresh database with a small menu for each test, so tests share no rows. Totals are
 * checked through BillTotals, read in order as subtotal, discount, the two tax halves, round-off
 * and total, all in paise. Later steps rely on the earlier ones, so the order of calls within a
 * test matters.
 */
package com.pos.core.data

import com.pos.core.domain.BillTotals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** A small menu written with plain SQL (the menu API lives in another part): two categories, sizes, add-ons, a table, a customer. */
private class Shop {
    val t = TestDb()
    val repo = t.repo
    private val db = t.db
    val chaiCat = ins("INSERT INTO category(name) VALUES ('Chai')")
    val foodCat = ins("INSERT INTO category(name) VALUES ('Food')")
    val chai = item("Masala Chai", 2_000, chaiCat)
    val small = ins("INSERT INTO menu_variant(menu_item_id, name, price_paise) VALUES (?, 'Small', 1500)", chai)
    val large = ins("INSERT INTO menu_variant(menu_item_id, name, price_paise) VALUES (?, 'Large', 3000)", chai)
    /**
     * The Extras group allows zero or one add-on, which the dine-in test breaks by choosing two.
     */
    private val extras = ins("INSERT INTO addon_group(menu_item_id, name, min_select, max_select) VALUES (?, 'Extras', 0, 1)", chai)
    val adrak = ins("INSERT INTO addon(group_id, name, price_paise) VALUES (?, 'Extra Adrak', 500)", extras)
    val elaichi = ins("INSERT INTO addon(group_id, name, price_paise) VALUES (?, 'Extra Elaichi', 500)", extras)
    /**
     * Only the samosa carries tax: 500 basis points, that is 5 %.
     */
    val samosa = item("Samosa", 1_500, foodCat, taxBp = 500)
    val bun = item("Bun", 1_000, foodCat)
    val table = ins("INSERT INTO dining_table(name) VALUES ('T1')")
    val customer = ins("INSERT INTO customer(phone, name, created_at) VALUES ('9800000001', 'Ravi', 0)")

    /** An insert inside a transaction, so last_insert_rowid() is read on the same connection. */
    private fun ins(sql: String, vararg args: Any?): Long = db.transactionWithResult { db.insert(sql, *args) }

    /**
     * Menu items default to no tax; taxBp is in basis points.
     */
    fun item(name: String, price: Long, category: Long, taxBp: Long = 0) = ins(
        "INSERT INTO menu_item(category_id, name, price_paise, tax_rate_bp) VALUES (?, ?, ?, ?)", category, name, price, taxBp,
    )

    /**
     * Opens a takeaway bill with no table; each pair is a menu item id and a quantity, added
     * without a size or add-ons.
     */
    fun takeaway(vararg items: Pair<Long, Long>): Long = repo.createBill(OrderType.TAKEAWAY, null, "Ravi").also { b ->
        items.forEach { (id, qty) -> repo.addItem(b, id, qty) }
    }

    /**
     * Writes a RECEIVED ledger row whose whole amount is kept as advance, which settle later
     * spends before leaving anything due.
     */
    fun advance(paise: Long) = db.execute(
        "INSERT INTO customer_ledger(customer_id, kind, amount_paise, advance_kept_paise, created_by, created_at) VALUES (?, 'RECEIVED', ?, ?, 'Ravi', 0)",
        customer, paise, paise,
    )
}

class BillsTest {

    @Test
    fun `a dine-in bill goes from its first item through KOTs to settlement`() {
        val s = Shop()
        val r = s.repo
        val bill = r.createBill(OrderType.DINE_IN, s.table, "Ravi")
        // A table holds only one open bill, so a second bill for the same table is refused.
        assertThrows<IllegalStateException> { r.createBill(OrderType.DINE_IN, s.table, "Ravi") }
        // The chai has sizes, so adding it without a variant fails; two add-ons break the Extras
        // group's maximum of one.
        assertEquals("Choose a size", assertThrows<IllegalArgumentException> { r.addItem(bill, s.chai) }.message)
        assertEquals(
            "You can select only 1 add-on(s) from \"Extras\"",
            assertThrows<IllegalArgumentException> { r.addItem(bill, s.chai, 1, s.large, listOf(s.adrak, s.elaichi)) }.message,
        )
        // The line name joins the item, the size in brackets and the add-ons after a plus; the two
        // samosa adds merge into one line of quantity 2.
        r.addItem(bill, s.chai, 2, s.large, listOf(s.adrak))
        r.addItem(bill, s.samosa)
        r.addItem(bill, s.samosa)
        assertEquals(listOf("Masala Chai (Large) + Extra Adrak" to 2L, "Samosa" to 2L), r.billItems(bill).map { it.name_snapshot to it.qty })

        // sendKot returns the new KOT number, or null when nothing unsent is left.
        assertEquals(1L, r.sendKot(bill, "Ravi"))
        assertNull(r.sendKot(bill, "Ravi"))
        val samosaLine = r.billItems(bill)[1]
        // After the KOT the quantity cannot drop below what the kitchen already has; raising 2 to
        // 3 adds a new line of 1 instead of changing the sent one, giving quantities 2, 2, 1.
        assertThrows<IllegalStateException> { r.changeQty(samosaLine.id, 1, "Ravi") }
        r.changeQty(samosaLine.id, 3, "Ravi")
        assertEquals(listOf(2L, 2L, 1L), r.billItems(bill).map { it.qty })
        assertEquals(2L, r.sendKot(bill, "Ravi"))
        assertEquals(listOf(1L, 2L), r.kotNumbers(bill))
        // Marking the oldest pending KOT ready leaves only KOT 2, shown with its table name.
        r.markKotReady(r.pendingKots().first().kotId, "Kitchen")
        assertEquals(listOf(2L to "T1"), r.pendingKots().map { it.kotNo to it.tableName })

        // Chai 2 × (30 + 5) = 70.00, samosa 3 × 15 = 45.00 with 5 % GST on top = 2.25, rounded to 117.00.
        assertEquals(BillTotals(11_500, 0, 113, 112, -25, 11_700), r.totals(bill))
        assertEquals(11_700L, r.bill(bill)!!.total_paise)

        // The 3.00 tip comes out of the cash; the payment rows cover the bill exactly.
        r.settle(bill, mapOf(PaymentMode.CASH to 10_000, PaymentMode.UPI to 2_000), "Ravi", tipPaise = 300)
        // The tip comes off the cash row, 10,000 − 300 = 9,700, so the payments sum to 11,700; the
        // paid bill counts as one unsynced row and frees the table.
        val row = r.orders(r.today(), r.today()).single()
        assertEquals(OrderStatus.PAID, row.status)
        assertEquals(listOf("CASH" to 9_700L, "UPI" to 2_000L), row.payments.map { it.mode to it.amount_paise })
        assertEquals(300L, row.order.tip_paise)
        assertTrue(r.hasPaidBills())
        assertEquals(1L, r.unsyncedCount())
        assertNull(r.openBillForTable(s.table))
        // A settled bill refuses new items.
        assertThrows<IllegalStateException> { r.addItem(bill, s.bun) }
    }

    @Test
    fun `discounts apply in order, obey the callers' ceiling rule and shrink with the bill`() {
        val s = Shop()
        val r = s.repo
        val bill = s.takeaway(s.bun to 1)
        r.addItem(bill, s.chai, 2, s.small)
        // DiscountInput holds the scope, the target item, a percent flag, the value (basis points
        // when a percentage, paise otherwise) and a reason.
        val itemAndBill = listOf(
            DiscountInput(DiscountScope.ITEM, s.bun, true, 10_000, "Free bun"),
            DiscountInput(DiscountScope.ALL, null, true, 1_000, "Regular"),
        )
        // The bun goes free (10.00), then 10 % of the 30.00 left.
        assertEquals(1_300L, r.previewDiscount(bill, itemAndBill))
        // The bill is 10.00 of bun plus two small chais at 15.00, a 40.00 subtotal, so a flat
        // 40.01 is over it; 10,001 basis points is over 100 %, and a blank reason or an item not
        // on the bill is refused too.
        assertEquals(
            "Discount cannot be more than the subtotal",
            assertThrows<IllegalArgumentException> { r.previewDiscount(bill, listOf(DiscountInput(DiscountScope.ALL, null, false, 4_001, "x"))) }.message,
        )
        assertThrows<IllegalArgumentException> { r.previewDiscount(bill, listOf(DiscountInput(DiscountScope.ALL, null, true, 10_001, "x"))) }
        assertThrows<IllegalArgumentException> { r.previewDiscount(bill, listOf(DiscountInput(DiscountScope.ALL, null, true, 500, " "))) }
        assertThrows<IllegalArgumentException> { r.previewDiscount(bill, listOf(DiscountInput(DiscountScope.ITEM, s.samosa, true, 500, "x"))) }

        // PosState.applyDiscountLines: within the cashier's ceiling applies at once, above it needs a manager.
        val cashier = r.addUser("Mina", Role.CASHIER, "1111", "Asha").let { r.setUserMaxDiscount(it, 500, "Asha"); r.login(it, "1111")!! }
        // Compares without dividing: discount × 10,000 against subtotal × ceiling. A 5 % ceiling
        // on 40.00 allows 2.00, so 500 bp passes exactly at 2,000,000 on each side, and the 13.00
        // pair fails.
        fun withinCeiling(inputs: List<DiscountInput>) =
            r.previewDiscount(bill, inputs) * 10_000 <= r.totals(bill).subtotalPaise * r.maxDiscountBp(cashier)
        assertTrue(withinCeiling(listOf(DiscountInput(DiscountScope.ALL, null, true, 500, "Regular"))))
        assertFalse(withinCeiling(itemAndBill))

        // Going over the ceiling passes a manager as authorisedBy; the discounts are stored in
        // input order, 10.00 then 3.00, leaving a total of 27.00.
        r.applyDiscounts(bill, itemAndBill, "Mina", authorisedBy = "Mohan")
        assertEquals(listOf(1_000L, 300L), r.billDiscounts(bill).map { it.amount_paise })
        assertEquals(2_700L, r.bill(bill)!!.total_paise)
        // An empty list removes every discount and brings the total back to 40.00.
        r.applyDiscounts(bill, emptyList(), "Mina", "Mina")
        assertEquals(4_000L, r.totals(bill).totalPaise)

        // A flat 10.00 on a lone bun, then the customer's special price of 4.00: the discount is capped, never negative.
        val bun = s.takeaway(s.bun to 1)
        r.setDiscount(bun, 1_000, "Asha")
        s.t.db.execute("INSERT INTO customer_price(customer_id, menu_item_id, price_paise) VALUES (?, ?, 400)", s.customer, s.bun)
        r.setBillCustomer(bun, s.customer, "Asha")
        // The 10.00 discount is cut to the 4.00 subtotal, leaving no tax and a zero total.
        assertEquals(BillTotals(400, 400, 0, 0, 0, 0), r.totals(bun))
        r.setBillCustomer(bun, null, "Asha")
        // The stored flat discount is still 10.00; only the applied amount was capped.
        assertEquals(1_000L, r.bill(bun)!!.discount_paise)
    }

    @Test
    fun `GST is added on exclusive prices and carved out of inclusive ones, as the line was added`() {
        val s = Shop()
        val r = s.repo
        // Tax rates are in basis points: 500 is 5 %.
        val thali = s.item("Thali", 10_000, s.foodCat, taxBp = 500)
        val exclusive = s.takeaway(thali to 1)
        r.setDiscount(exclusive, 1_000, "Asha")
        // 100.00 − 10.00 = 90.00 taxable, 5 % = 4.50 split 2.25 + 2.25, 94.50 rounds half up to 95.00.
        assertEquals(BillTotals(10_000, 1_000, 225, 225, 50, 9_500), r.totals(exclusive))

        r.setGstMode(GstMode.INCLUSIVE, "Asha")
        val water = s.item("Water", 2_000, s.foodCat, taxBp = 1_800)
        val inclusive = s.takeaway(water to 1)
        r.setGstMode(GstMode.NONE, "Asha")
        // Under NONE the second bottle gets no tax. Inclusive tax is already in the price, so the
        // 305 paise, split as 153 and 152, do not raise the 40.00 total.
        r.addItem(inclusive, water)
        // The first bottle keeps the inclusive 18 %: 20.00 × 18 / 118 = 3.05; the second, added under NONE, has none.
        assertEquals(BillTotals(4_000, 0, 153, 152, 0, 4_000), r.totals(inclusive))

        // The two charges add 30.00 and 10.00, taking the total from 40.00 to 80.00.
        r.setCharges(inclusive, 3_000, 1_000, "Asha")
        assertEquals(8_000L, r.totals(inclusive).totalPaise)
        // A complimentary bill totals zero and needs a non-blank reason and a manager; turning it
        // off, even with an empty reason, restores the 80.00.
        r.setComplimentary(inclusive, true, "Owner's guest", "Asha", authorisedBy = "Mohan")
        assertEquals(0L, r.bill(inclusive)!!.total_paise)
        assertThrows<IllegalArgumentException> { r.setComplimentary(inclusive, true, " ", "Asha", "Mohan") }
        r.setComplimentary(inclusive, false, "", "Asha", "Mohan")
        assertEquals(8_000L, r.bill(inclusive)!!.total_paise)
    }

    @Test
    fun `a part payment leaves a due on the customer that collectDue clears`() {
        val s = Shop()
        val r = s.repo
        val bill = s.takeaway(s.bun to 5)
        // Without a customer a part payment cannot be left as due.
        assertEquals(
            "Add the customer (mobile number) to give due",
            assertThrows<IllegalArgumentException> { r.settle(bill, mapOf(PaymentMode.CASH to 2_000), "Ravi") }.message,
        )
        // Paying 60.00 on a 50.00 bill is refused.
        assertThrows<IllegalArgumentException> { r.settle(bill, mapOf(PaymentMode.CASH to 6_000), "Ravi") }
        r.setBillCustomer(bill, s.customer, "Ravi")
        // An explicit DUE row that leaves the sum short of 50.00 is refused; paying 20.00 alone
        // leaves 30.00 due, written as an UDHAAR ledger row.
        assertThrows<IllegalArgumentException> { r.settle(bill, mapOf(PaymentMode.CASH to 2_000, PaymentMode.DUE to 2_000), "Ravi") }
        r.settle(bill, mapOf(PaymentMode.CASH to 2_000), "Ravi")
        assertEquals("DUE", r.bill(bill)!!.status)
        assertEquals(mapOf(bill to 3_000L), r.outstandingDue())

        // Collections cannot exceed what is due; 10.00 then 20.00 clear the 30.00 and turn the
        // bill PAID, each adding a COLLECTED row.
        assertThrows<IllegalArgumentException> { r.collectDue(bill, PaymentMode.UPI, 3_001, "Ravi") }
        r.collectDue(bill, PaymentMode.UPI, 1_000, "Ravi")
        assertEquals(2_000L, r.orders(r.today(), r.today()).single().duePaise)
        r.collectDue(bill, PaymentMode.CASH, 2_000, "Ravi")
        assertEquals("PAID", r.bill(bill)!!.status)
        assertEquals(emptyMap<Long, Long>(), r.outstandingDue())
        assertEquals(
            listOf("UDHAAR" to 3_000L, "COLLECTED" to 1_000L, "COLLECTED" to 2_000L),
            s.t.db.query("SELECT kind, amount_paise FROM customer_ledger ORDER BY id", emptyArray()) { it.getString(0)!! to it.getLong(1)!! },
        )

        // An advance held is used before anything goes on due.
        s.advance(1_000)
        val next = s.takeaway(s.bun to 5)
        r.setBillCustomer(next, s.customer, "Ravi")
        // The 50.00 bill takes 30.00 cash, then the 10.00 advance as an ADVANCE payment row,
        // leaving 10.00 due; orders lists the newest bill first.
        r.settle(next, mapOf(PaymentMode.CASH to 3_000), "Ravi")
        assertEquals(listOf("CASH" to 3_000L, "ADVANCE" to 1_000L), r.orders(r.today(), r.today()).first().payments.map { it.mode to it.amount_paise })
        assertEquals(1_000L, r.outstandingDue()[next])
    }

    @Test
    fun `a cancelled bill stays on record, leaves the kitchen and takes no more changes`() {
        val s = Shop()
        val r = s.repo
        val bill = s.takeaway(s.bun to 1, s.samosa to 1)
        r.sendKot(bill, "Ravi")
        r.addItem(bill, s.chai, 1, s.small)
        // Only lines already on a KOT count as sent; the chai added afterwards does not.
        assertEquals(2, r.sentItems(bill).size)

        // Voiding a sent line takes it off the bill (a ticket left with none drops out of the KOT numbers); an unsent one is not voided.
        val (bun, _, chai) = r.billItems(bill)
        assertThrows<IllegalStateException> { r.voidItem(chai.id, "x", "Ravi", "Mohan") }
        // This second KOT carries only the chai, so voiding the chai empties it and KOT 2 drops
        // out of the numbers.
        r.sendKot(bill, "Ravi")
        r.voidItem(bun.id, "Spilt", "Ravi", authorisedBy = "Mohan")
        r.voidItem(chai.id, "Cold", "Ravi", authorisedBy = "Mohan")
        assertEquals(listOf("Samosa"), r.sentItems(bill).map { it.name_snapshot })
        assertEquals(listOf(1L), r.kotNumbers(bill))
        // Only the samosa's 15.00 remains.
        assertEquals(1_500L, r.totals(bill).subtotalPaise)

        // Cancelling needs a non-blank reason. The bill stays with that reason, its KOTs leave the
        // kitchen list and settle or setNote then throw; it still counts as one unsynced row and
        // shows as CANCELLED in the orders list.
        assertThrows<IllegalArgumentException> { r.cancelBill(bill, " ", "Mohan") }
        r.cancelBill(bill, "customer left", "Mohan")
        val b = r.bill(bill)!!
        assertEquals("CANCELLED" to "customer left", b.status to b.cancel_reason)
        assertEquals(emptyList<KotCard>(), r.pendingKots())
        assertThrows<IllegalStateException> { r.settle(bill, mapOf(PaymentMode.CASH to 1_600), "Ravi") }
        assertThrows<IllegalStateException> { r.setNote(bill, "late", "Ravi") }
        assertFalse(r.hasPaidBills())
        assertEquals(1L, r.unsyncedCount())
        assertEquals(OrderStatus.CANCELLED, r.orders(r.today(), r.today()).single().status)
    }

    @Test
    fun `order history filters by status and payment mode as the history screen does`() {
        val s = Shop()
        val r = s.repo
        // The first bill is made a day earlier, so it lies outside today's range and only a search
        // can find it.
        s.t.now -= 86_400_000
        val old = s.takeaway(s.bun to 1)
        assertEquals(1L, r.sendKot(old, "Ravi"))
        r.settle(old, mapOf(PaymentMode.CASH to 1_000), "Ravi")
        s.t.now += 86_400_000
        val cash = s.takeaway(s.bun to 2)
        assertEquals(1L, r.sendKot(cash, "Ravi"))
        r.settle(cash, mapOf(PaymentMode.CASH to 2_000), "Ravi")
        val upi = s.takeaway(s.bun to 3)
        r.settle(upi, mapOf(PaymentMode.CASH to 3_000), "Ravi")
        // Moving the 30.00 from CASH to UPI replaces the payment's mode, so this bill no longer
        // matches the CASH filter.
        r.changePaymentMode(upi, PaymentMode.CASH, PaymentMode.UPI, 3_000, "Ravi", gateway = "GPay", authorisedBy = "Mohan")
        val due = s.takeaway(s.bun to 4)
        r.setBillCustomer(due, s.customer, "Ravi")
        r.settle(due, mapOf(PaymentMode.DUE to 4_000), "Ravi")
        val open = s.takeaway(s.bun to 1)

        // PosState.reloadOrders: the date range and search go to the query, status and payment are filtered in memory.
        fun history(status: OrderStatus? = null, mode: PaymentMode? = null, search: String = "") =
            r.orders(r.today(), r.today(), search).filter {
                (status == null || it.status == status) && (mode == null || it.payments.any { p -> p.mode == mode.name })
            }.map { it.order.id }
        // Rows come newest first, and the unsettled bill is included.
        assertEquals(listOf(open, due, upi, cash), history())
        assertEquals(listOf(upi, cash), history(status = OrderStatus.PAID))
        assertEquals(listOf(cash), history(mode = PaymentMode.CASH))
        assertEquals(listOf(upi), history(mode = PaymentMode.UPI))
        assertEquals(listOf(due), history(status = OrderStatus.DUE))
        // A search looks at every date: by bill number, or by the customer's mobile.
        assertEquals(listOf(old), history(search = r.bill(old)!!.bill_no.toString()))
        // The spaced mobile still matches the stored number.
        assertEquals(listOf(due), history(search = "98000 00001"))
    }
}
