/*
 * Checks ReportService against bills worked out by hand. The Cafe fixture writes a two-item menu
 * and one table, creates bills through TestRepo, and builds reports for today only. Each test
 * settles, discounts, cancels or collects on bills before reading report rows. Rows are lists
 * whose positions follow each report's columns, so the checks compare whole rows.
 */
package com.pos.core.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Chai (₹20, no GST) in category Chai, Samosa (₹15 + 5 % GST) in category Food, a table; menu written with plain SQL. */
private class Cafe {
    val t = TestDb()
    val repo = t.repo
    val reports = ReportService(t.db, repo)
    val chaiCat = t.db.insert("INSERT INTO category(name) VALUES ('Chai')")
    val foodCat = t.db.insert("INSERT INTO category(name) VALUES ('Food')")
    val chai = t.db.insert("INSERT INTO menu_item(category_id, name, price_paise) VALUES (?, 'Chai', 2000)", chaiCat)
    val samosa = t.db.insert("INSERT INTO menu_item(category_id, name, price_paise, tax_rate_bp) VALUES (?, 'Samosa', 1500, 500)", foodCat)
    val table = t.db.insert("INSERT INTO dining_table(name) VALUES ('T1')")

    /**
     * Creates the bill first, then adds each (item id, quantity) pair to it, and returns the bill
     * id.
     */
    fun bill(vararg items: Pair<Long, Long>, type: OrderType = OrderType.TAKEAWAY, table: Long? = null): Long =
        repo.createBill(type, table, "Asha").also { b -> items.forEach { (id, qty) -> repo.addItem(b, id, qty) } }

    /**
     * Builds a one-day report for today and keeps only its rows.
     */
    fun rows(id: ReportId) = reports.build(id, repo.today(), repo.today()).rows
}

class ReportsTest {

    @Test
    fun `a day's summary, GST, items and payment modes agree with the bills worked out by hand`() {
        val c = Cafe()
        val r = c.repo
        // 2 Chai + 1 Samosa: 5500 + 75 GST = 5575, rounded to 5600.
        r.settle(c.bill(c.chai to 2, c.samosa to 1), mapOf(PaymentMode.CASH to 5600), "Asha")
        // 2 Samosa + 1 Chai, 10 % off Food only: samosas 2700 + 135 GST, chai 2000 = 4835, rounded to 4800; ₹2 tip.
        val b2 = c.bill(c.samosa to 2, c.chai to 1, type = OrderType.DINE_IN, table = c.table)
        r.applyDiscounts(b2, listOf(DiscountInput(DiscountScope.CATEGORY, c.foodCat, true, 1000, "Regular")), "Asha", "Asha")
        r.setCovers(b2, 3, "Asha")
        r.settle(b2, mapOf(PaymentMode.UPI to 5000), "Asha", tipPaise = 200)
        r.cancelBill(c.bill(c.chai to 1), "Guest left", "Asha")

        // Summary rows are (metric, value) pairs, turned into a map here.
        val summary = c.rows(ReportId.SUMMARY).associate { it[0] as Metric to it[1] as Long }
        // Gross is 5_500 + 5_000 = 10_500. 10 % of the samosas' 3_000 gives the 300 discount, and
        // tax is 75 + 135 = 210. Round-off is +25 on the first bill and −35 on the second, so −10.
        // Net is 5_600 + 4_800 = 10_400, and the average over two bills is 5_200. The cancelled
        // ₹20 chai counts only in the cancelled figures.
        assertEquals(
            mapOf(
                Metric.BILLS to 2L, Metric.GROSS_SALES to 10_500L, Metric.DISCOUNT to 300L, Metric.TAXABLE to 10_200L,
                Metric.TAX to 210L, Metric.ROUND_OFF to -10L, Metric.NET_SALES to 10_400L, Metric.AVG_BILL to 5_200L,
                Metric.CANCELLED_BILLS to 1L, Metric.CANCELLED_AMOUNT to 2_000L, Metric.GUESTS to 3L, Metric.CHARGES to 0L,
                Metric.TIPS to 200L, Metric.WAIVED to 0L, Metric.COMPLIMENTARY to 0L,
            ),
            summary,
        )
        // GST rows go by rate. 0 % carries the chai's 6_000. 5 % carries 1_500 + 2_700 taxable and
        // the 210 tax, split into two halves of 105.
        assertEquals(listOf(listOf(0L, 6_000L, 0L, 0L, 0L), listOf(500L, 4_200L, 105L, 105L, 210L)), c.rows(ReportId.GST))
        // Item sales count only settled bills and use prices before the discount, so samosa is 3 ×
        // 1_500 = 4_500.
        assertEquals(listOf(listOf("Chai", "Chai", 3L, 6_000L), listOf("Samosa", "Food", 3L, 4_500L)), c.rows(ReportId.ITEM_SALES))
        // UPI shows 4_800, not 5_000, because the 200 tip is left out.
        assertEquals(listOf(listOf("CASH", 1L, 5_600L), listOf("UPI", 1L, 4_800L)), c.rows(ReportId.PAYMENT_MODES))
        assertEquals(listOf(listOf("T1", 1L, 3L, 4_800L)), c.rows(ReportId.TABLE_SALES))
    }

    @Test
    fun `a split payment shows each mode, and the due until it is collected`() {
        val c = Cafe()
        val r = c.repo
        val b = c.bill(c.chai to 2, c.samosa to 1)
        // The bill gets a customer before part of it is left as due.
        r.setBillCustomer(b, c.t.db.insert("INSERT INTO customer(phone, name, created_at) VALUES ('9800000001', 'Ravi', 0)"), "Asha")
        // 1_000 + 2_000 + 2_600 covers the 5_600 bill.
        r.settle(b, mapOf(PaymentMode.CASH to 1_000, PaymentMode.UPI to 2_000, PaymentMode.DUE to 2_600), "Asha")
        assertEquals(
            listOf(listOf("CASH", 1L, 1_000L), listOf("UPI", 1L, 2_000L), listOf("DUE", 1L, 2_600L)),
            c.rows(ReportId.PAYMENT_MODES),
        )
        // Collecting 600 in cash moves it from DUE to CASH, while the bill count per mode stays 1.
        r.collectDue(b, PaymentMode.CASH, 600, "Asha")
        assertEquals(
            listOf(listOf("CASH", 1L, 1_600L), listOf("UPI", 1L, 2_000L), listOf("DUE", 1L, 2_000L)),
            c.rows(ReportId.PAYMENT_MODES),
        )
    }

    @Test
    fun `every report builds, and channel commission, food cost and low stock are worked out`() {
        val c = Cafe()
        val r = c.repo
        val db = c.t.db
        // 2_000 basis points is a 20 % commission on Swiggy orders.
        r.setCommissionBp(OrderType.SWIGGY, 2_000, "Owner")
        val online = c.bill(c.chai to 2, type = OrderType.SWIGGY)
        r.setAggregatorOrderId(online, "4521", "Asha")
        r.sendKot(online, "Asha")
        // The sale is settled before the recipe and purchase exist, so it takes no milk and 2_000
        // stays on hand for the low-stock row.
        r.settle(online, mapOf(PaymentMode.ONLINE to 4_000), "Asha")
        // Chai takes 100 ml of milk, bought at ₹60 a litre: ₹6 a cup on ₹20, 30 %.
        val milk = db.insert("INSERT INTO inventory_item(name, unit, low_milli) VALUES ('Milk', 'L', 5000)")
        db.execute("INSERT INTO recipe_line VALUES (?, ?, 100)", c.chai, milk)
        db.execute(
            "INSERT INTO stock_entry(inventory_item_id, type, qty_milli, unit_cost_paise, created_by, at) " +
                "VALUES (?, 'PURCHASE', 2000, 6000, 'Asha', ?)", milk, c.t.now,
        )

        // 20 % of 4_000 is 800 commission, leaving 3_200.
        assertEquals(listOf(listOf("SWIGGY", 1L, 4_000L, 800L, 3_200L)), c.rows(ReportId.CHANNEL_SALES))
        // Two cups use 200 ml at 6_000 paise a litre, 1_200 in all. Against 4_000 in sales, that
        // is 3_000 basis points.
        assertEquals(listOf(listOf("Chai", 2L, 4_000L, 1_200L, 3_000L)), c.rows(ReportId.FOOD_COST))
        // The 2_000 on hand is below the 5_000 low level.
        assertEquals(listOf(listOf("Milk", "L", 2_000L, 5_000L)), c.rows(ReportId.LOW_STOCK))
        // Every report is also built over a two-day range, and each row must have as many cells as
        // the report has columns.
        for (id in ReportId.entries) {
            val report = c.reports.build(id, r.today().minusDays(1), r.today())
            report.rows.forEach { assertEquals(report.columns.size, it.size, id.name) }
        }
        // A range that ends before it starts is refused.
        assertThrows<IllegalArgumentException> { c.reports.build(ReportId.SUMMARY, r.today(), r.today().minusDays(1)) }
    }
}
