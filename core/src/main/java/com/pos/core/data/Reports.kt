/*
 * Turns a business-day range into report tables, mostly by running one SQL query per report over
 * bills, stock entries, vendors and the audit log. build() turns the dates into a [s, e)
 * epoch-millisecond range and a UTC offset, then picks a query. report() reads each result row by
 * position, so the order of tokens in a column spec must match the SELECT list. SUMMARY,
 * PAYMENT_MODES and the two GST reports reshape rows in Kotlin. GST, GST_HSN and DISCOUNTS share
 * one rule for loyalty points: they are whatever part of a bill's discount_paise is not recorded
 * in bill_discount. taxParts() and spread() redo the per-bill discount and tax arithmetic that GST
 * and GST_HSN need.
 */
package com.pos.core.data

import com.pos.core.db.PosDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The reports, in the order the Reports screen lists them. */
enum class ReportId {
    SUMMARY, ITEM_SALES, CATEGORY_SALES, PAYMENT_MODES, ORDER_TYPES, HOURLY_SALES, DAY_WISE_SALES, TABLE_SALES,
    CASHIER_SALES, WAITER_SALES, TIPS, GST, DISCOUNTS, CANCELLED_BILLS, VOID_ITEMS, KOTS, TOP_ITEMS, STOCK, LOW_STOCK,
    PURCHASES, WASTAGE, AUDIT_LOG, CHANNEL_SALES, FOOD_COST, VENDOR_DUES, GST_B2B, GST_HSN,
}

/** The rows of the SUMMARY report, in order. */
enum class Metric {
    /**
     * summary() reads its query's values by Metric ordinal, so this order must match the order of
     * its SELECT expressions.
     */
    BILLS, GROSS_SALES, DISCOUNT, TAXABLE, TAX, ROUND_OFF, NET_SALES, AVG_BILL, CANCELLED_BILLS, CANCELLED_AMOUNT,
    GUESTS, CHARGES, TIPS, WAIVED, COMPLIMENTARY,
}

/**
 * columns() looks keys up with valueOf, so a spec token with no matching name throws
 * IllegalArgumentException.
 */
enum class ColumnKey {
    METRIC, VALUE, ITEM, CATEGORY, QTY, AMOUNT, BILLS, MODE, ORDER_TYPE, HOUR, DATE, TABLE, USER, TAX_RATE, TAXABLE,
    CGST, SGST, TAX, BILL_NO, TIME, REASON, KOT_NO, UNIT, OPENING, INWARD, CONSUMED, WASTAGE, ADJUSTMENT, CLOSING,
    LOW_LEVEL, NOTE, ACTION, DETAIL, DISCOUNT, TOTAL, STATUS, WAITER, COVERS, COMMISSION, NET, PRICE, COST, FOOD_COST,
    VENDOR, PURCHASED, PAID, DUE, HSN, CUSTOMER, GSTIN,
}

/** How a column's Long cells read: a count, paise, thousandths of a unit, epoch ms, basis points; TEXT cells are strings. */
enum class CellType { TEXT, INT, MONEY, QTY, TIME, PERCENT_BP }

data class ReportColumn(val key: ColumnKey, val type: CellType)

/** Cells are null, a [Metric] (SUMMARY's first column), a Long read by its column's type, or text. */
data class Report(val id: ReportId, val columns: List<ReportColumn>, val rows: List<List<Any?>>)

/**
 * Builds each report for the business days [from]..[to] from the stored bills, stock ledger and audit log. Sales count
 * the settled (PAID or DUE) bills opened in the range that are not complimentary; those are counted apart.
 */
class ReportService(private val db: PosDatabase, private val repo: PosRepository) {

    companion object {
        /** Metrics whose value is a count, not money. */
        val COUNT_METRICS: Set<Metric> = setOf(Metric.BILLS, Metric.CANCELLED_BILLS, Metric.GUESTS, Metric.COMPLIMENTARY)

        /**
         * Half-open range on bill creation time; every use takes two bind arguments, s then e.
         */
        private const val RANGE = "b.created_at >= ? AND b.created_at < ?"
        /**
         * Embeds RANGE, so each use of SOLD also takes s and e in that order; complimentary bills
         * are left out.
         */
        private const val SOLD = "b.status IN ('PAID', 'DUE') AND b.complimentary = 0 AND $RANGE"
        /**
         * Starts at FROM so that a query can put its own SELECT list in front of it.
         */
        private const val SOLD_LINES = "FROM bill_item i JOIN bill b ON b.id = i.bill_id WHERE $SOLD AND i.void_reason IS NULL"
    }

    fun build(id: ReportId, from: LocalDate, to: LocalDate): Report {
        // An equal start and end is allowed and covers one business day.
        require(!to.isBefore(from)) { "The start date is after the end date" }
        // s is the start of the first business day and e the end of the last; queries compare with
        // < e, so e is exclusive.
        val s = repo.dayRange(from).first
        val e = repo.dayRange(to).second
        // Offset in seconds at the range start, added to epoch seconds in SQL to get local hours
        // and dates; the same offset serves the whole range.
        val zone = ZoneId.systemDefault().rules.getOffset(Instant.ofEpochMilli(s)).totalSeconds
        return when (id) {
            ReportId.SUMMARY -> summary(s, e)
            // Lines are grouped by the name on the bill and the category, so a renamed item shows
            // as two rows; LEFT JOINs keep lines with no menu item or category.
            ReportId.ITEM_SALES -> report(
                id, "ITEM CATEGORY QTY:INT AMOUNT:MONEY",
                "SELECT i.name_snapshot, c.name, SUM(i.qty), SUM(i.qty * i.price_paise) FROM bill_item i " +
                    "JOIN bill b ON b.id = i.bill_id LEFT JOIN menu_item m ON m.id = i.menu_item_id " +
                    "LEFT JOIN category c ON c.id = m.category_id WHERE $SOLD AND i.void_reason IS NULL " +
                    "GROUP BY i.name_snapshot, c.id ORDER BY 4 DESC, 1", s, e,
            )
            // Lines with no category fall together into one group whose name is null.
            ReportId.CATEGORY_SALES -> report(
                id, "CATEGORY QTY:INT AMOUNT:MONEY",
                "SELECT c.name, SUM(i.qty), SUM(i.qty * i.price_paise) FROM bill_item i JOIN bill b ON b.id = i.bill_id " +
                    "LEFT JOIN menu_item m ON m.id = i.menu_item_id LEFT JOIN category c ON c.id = m.category_id " +
                    "WHERE $SOLD AND i.void_reason IS NULL GROUP BY c.id ORDER BY 3 DESC", s, e,
            )
            ReportId.PAYMENT_MODES -> paymentModes(s, e)
            ReportId.ORDER_TYPES -> report(
                id, "ORDER_TYPE BILLS:INT AMOUNT:MONEY",
                "SELECT b.order_type, COUNT(*), SUM(b.total_paise) FROM bill b WHERE $SOLD GROUP BY 1 ORDER BY 3 DESC", s, e,
            )
            // zone binds first because its placeholder comes before RANGE's; e.g.
            // 1_700_000_000_000 ms at +19800 s gives (1_700_019_800 % 86400) / 3600 = 3, shown as
            // "03:00".
            ReportId.HOURLY_SALES -> report(
                id, "HOUR BILLS:INT AMOUNT:MONEY",
                "SELECT printf('%02d:00', (b.created_at / 1000 + ?) % 86400 / 3600) AS h, COUNT(*), SUM(b.total_paise) " +
                    "FROM bill b WHERE $SOLD GROUP BY h ORDER BY h", zone, s, e,
            )
            // AMOUNT here is the subtotal before discount, and TOTAL is the bill total.
            ReportId.DAY_WISE_SALES -> report(
                id, "DATE BILLS:INT AMOUNT:MONEY DISCOUNT:MONEY TAX:MONEY TOTAL:MONEY",
                "SELECT date(b.created_at / 1000 + ?, 'unixepoch') AS d, COUNT(*), SUM(b.subtotal_paise), " +
                    "SUM(b.discount_paise), SUM(b.tax_paise), SUM(b.total_paise) FROM bill b WHERE $SOLD GROUP BY d ORDER BY d",
                zone, s, e,
            )
            // The inner join leaves out bills with no table.
            ReportId.TABLE_SALES -> report(
                id, "TABLE BILLS:INT COVERS:INT AMOUNT:MONEY",
                "SELECT t.name, COUNT(*), SUM(b.covers), SUM(b.total_paise) FROM bill b JOIN dining_table t ON t.id = b.table_id " +
                    "WHERE $SOLD GROUP BY t.id ORDER BY 4 DESC", s, e,
            )
            // A bill counts for whoever settled it, or for its creator if settled_by is null.
            ReportId.CASHIER_SALES -> report(
                id, "USER BILLS:INT AMOUNT:MONEY",
                "SELECT COALESCE(b.settled_by, b.created_by) AS u, COUNT(*), SUM(b.total_paise) FROM bill b WHERE $SOLD " +
                    "GROUP BY u ORDER BY 3 DESC", s, e,
            )
            ReportId.WAITER_SALES -> report(
                id, "WAITER BILLS:INT COVERS:INT AMOUNT:MONEY",
                "SELECT w.name, COUNT(*), SUM(b.covers), SUM(b.total_paise) FROM bill b JOIN waiter w ON w.id = b.waiter_id " +
                    "WHERE $SOLD GROUP BY w.id ORDER BY 4 DESC", s, e,
            )
            // The filter is the status test and RANGE without complimentary = 0, so tips on
            // complimentary bills are listed too.
            ReportId.TIPS -> report(
                id, "BILL_NO TIME:TIME WAITER USER AMOUNT:MONEY",
                "SELECT b.bill_no, b.created_at, w.name, b.settled_by, b.tip_paise FROM bill b LEFT JOIN waiter w ON w.id = b.waiter_id " +
                    "WHERE b.status IN ('PAID', 'DUE') AND $RANGE AND b.tip_paise > 0 ORDER BY b.created_at", s, e,
            )
            // Tax parts are summed per rate, with rates in ascending order.
            ReportId.GST -> Report(
                id, columns("TAX_RATE:PERCENT_BP TAXABLE:MONEY CGST:MONEY SGST:MONEY TAX:MONEY"),
                taxParts(s, e, byHsn = false).groupBy { it.rate }.toSortedMap().map { (rate, p) ->
                    val tax = p.sumOf { it.tax }
                    // The odd paisa goes to CGST: a tax of 101 splits as 51 CGST and 50 SGST.
                    listOf(rate, p.sumOf { it.taxable }, tax - tax / 2, tax / 2, tax)
                },
            )
            // Recorded discounts plus one synthetic loyalty row per bill that used points: e.g.
            // discount_paise 5000 with 3000 recorded gives a 2000 row. SOLD appears twice, hence
            // s, e, s, e, and rows of zero or less are dropped.
            ReportId.DISCOUNTS -> report(
                id, "BILL_NO TIME:TIME REASON USER DISCOUNT:MONEY",
                "SELECT * FROM (SELECT b.bill_no, d.created_at AS at, d.reason, d.authorised_by, d.amount_paise AS amount " +
                    "FROM bill_discount d JOIN bill b ON b.id = d.bill_id WHERE $SOLD UNION ALL " +
                    "SELECT b.bill_no, b.created_at, 'Loyalty points', b.settled_by, b.discount_paise - " +
                    "COALESCE((SELECT SUM(amount_paise) FROM bill_discount WHERE bill_id = b.id), 0) FROM bill b " +
                    "WHERE $SOLD AND b.points_used > 0) WHERE amount > 0 ORDER BY at", s, e, s, e,
            )
            ReportId.CANCELLED_BILLS -> report(
                id, "BILL_NO TIME:TIME ORDER_TYPE USER REASON AMOUNT:MONEY",
                "SELECT b.bill_no, b.created_at, b.order_type, b.cancelled_by, b.cancel_reason, b.total_paise FROM bill b " +
                    "WHERE b.status = 'CANCELLED' AND $RANGE ORDER BY b.created_at", s, e,
            )
            // Bills are chosen by creation time in any status, but rows are ordered by the time
            // the item line was created.
            ReportId.VOID_ITEMS -> report(
                id, "BILL_NO TIME:TIME ITEM QTY:INT AMOUNT:MONEY USER REASON",
                "SELECT b.bill_no, i.created_at, i.name_snapshot, i.qty, i.qty * i.price_paise, i.voided_by, i.void_reason " +
                    "FROM bill_item i JOIN bill b ON b.id = i.bill_id WHERE $RANGE AND i.void_reason IS NOT NULL ORDER BY i.created_at", s, e,
            )
            // Filtered on KOT time, not bill time; each KOT's lines are joined into text such as
            // "2 x Tea (void)", and a KOT with no lines gets a null ITEM.
            ReportId.KOTS -> report(
                id, "KOT_NO TIME:TIME BILL_NO TABLE ITEM USER STATUS",
                "SELECT k.kot_no, k.created_at, b.bill_no, t.name, group_concat(i.qty || ' x ' || i.name_snapshot || " +
                    "CASE WHEN i.void_reason IS NULL THEN '' ELSE ' (void)' END, ', '), k.created_by, b.status FROM kot k " +
                    "JOIN bill b ON b.id = k.bill_id LEFT JOIN dining_table t ON t.id = b.table_id LEFT JOIN bill_item i ON i.kot_id = k.id " +
                    "WHERE k.created_at >= ? AND k.created_at < ? GROUP BY k.id ORDER BY k.created_at, k.id", s, e,
            )
            // Ten rows at most, ranked by quantity and then by amount.
            ReportId.TOP_ITEMS -> report(
                id, "ITEM QTY:INT AMOUNT:MONEY",
                "SELECT i.name_snapshot, SUM(i.qty), SUM(i.qty * i.price_paise) $SOLD_LINES GROUP BY 1 ORDER BY 2 DESC, 3 DESC LIMIT 10", s, e,
            )
            // Signed stock entries before e; OPENING sums those before s, and the middle columns
            // sum those in [s, e) by type. Consumption and wastage are stored negative, so they
            // are negated here. CLOSING sums every entry, so it equals the other columns combined
            // only when all types are among those listed. Arguments are s five times, then e.
            ReportId.STOCK -> report(
                id, "ITEM UNIT OPENING:QTY INWARD:QTY CONSUMED:QTY WASTAGE:QTY ADJUSTMENT:QTY CLOSING:QTY",
                "SELECT v.name, v.unit, TOTAL(CASE WHEN x.at < ? THEN x.qty_milli END), " +
                    "TOTAL(CASE WHEN x.at >= ? AND x.type = 'PURCHASE' THEN x.qty_milli END), " +
                    "-TOTAL(CASE WHEN x.at >= ? AND x.type = 'SALE' THEN x.qty_milli END), " +
                    "-TOTAL(CASE WHEN x.at >= ? AND x.type = 'WASTAGE' THEN x.qty_milli END), " +
                    "TOTAL(CASE WHEN x.at >= ? AND x.type IN ('ADJUSTMENT', 'COUNT', 'OPENING') THEN x.qty_milli END), " +
                    "TOTAL(x.qty_milli) FROM inventory_item v LEFT JOIN stock_entry x ON x.inventory_item_id = v.id AND x.at < ? " +
                    "WHERE v.active = 1 GROUP BY v.id ORDER BY v.name COLLATE NOCASE", s, s, s, s, s, e,
            )
            // Closing stock at the end of the range; items whose low level is zero or less are
            // never listed.
            ReportId.LOW_STOCK -> report(
                id, "ITEM UNIT CLOSING:QTY LOW_LEVEL:QTY",
                "SELECT v.name, v.unit, TOTAL(x.qty_milli) AS closing, v.low_milli FROM inventory_item v " +
                    "LEFT JOIN stock_entry x ON x.inventory_item_id = v.id AND x.at < ? WHERE v.active = 1 AND v.low_milli > 0 " +
                    "GROUP BY v.id HAVING closing <= v.low_milli ORDER BY v.name COLLATE NOCASE", e,
            )
            // Amount rounds half up from milli-units: 1500 × 333 = 499500, plus 500, divided by
            // 1000, gives 500 paise.
            ReportId.PURCHASES -> report(
                id, "TIME:TIME ITEM UNIT VENDOR QTY:QTY PRICE:MONEY AMOUNT:MONEY",
                "SELECT x.at, v.name, v.unit, d.name, x.qty_milli, x.unit_cost_paise, (x.qty_milli * x.unit_cost_paise + 500) / 1000 " +
                    "FROM stock_entry x JOIN inventory_item v ON v.id = x.inventory_item_id LEFT JOIN vendor d ON d.id = x.vendor_id " +
                    "WHERE x.type = 'PURCHASE' AND x.at >= ? AND x.at < ? ORDER BY x.at, x.id", s, e,
            )
            // Wastage entries are stored negative, so the quantity is negated to show as positive.
            ReportId.WASTAGE -> report(
                id, "TIME:TIME ITEM UNIT QTY:QTY NOTE USER",
                "SELECT x.at, v.name, v.unit, -x.qty_milli, x.note, x.created_by FROM stock_entry x " +
                    "JOIN inventory_item v ON v.id = x.inventory_item_id WHERE x.type = 'WASTAGE' AND x.at >= ? AND x.at < ? " +
                    "ORDER BY x.at, x.id", s, e,
            )
            // "(approved by X)" is added only when authorised_by is set and differs from actor;
            // otherwise NULLIF or the null makes the concatenation null and COALESCE adds nothing.
            ReportId.AUDIT_LOG -> report(
                id, "TIME:TIME USER ACTION DETAIL",
                "SELECT at, actor, action, detail || COALESCE(' (approved by ' || NULLIF(authorised_by, actor) || ')', '') FROM audit_log " +
                    "WHERE at >= ? AND at < ? ORDER BY at, id", s, e,
            )
            // Covers only the two order types named in the query; the commission truncates, e.g.
            // 50000 paise at 2250 bp gives 11250.
            ReportId.CHANNEL_SALES -> report(
                id, "ORDER_TYPE BILLS:INT AMOUNT:MONEY COMMISSION:MONEY NET:MONEY",
                "SELECT order_type, COUNT(*), SUM(total_paise), SUM(c), SUM(total_paise - c) FROM (SELECT b.order_type, " +
                    "b.total_paise, b.total_paise * b.commission_bp / 10000 AS c FROM bill b " +
                    "WHERE $SOLD AND b.order_type IN ('SWIGGY', 'ZOMATO')) GROUP BY 1 ORDER BY 1", s, e,
            )
            // rate takes each inventory item's latest costed purchase before e, and plate sums the
            // recipe cost in milli-paise. Menu items with no recipe, or whose ingredients were
            // never bought, drop out. Example: 250 milli at 400 paise gives 100000; two sold give
            // (200000 + 500) / 1000 = 200 paise, and against 1000 paise of sales that is 2000 bp.
            // Arguments are e, s, e.
            ReportId.FOOD_COST -> report(
                id, "ITEM QTY:INT AMOUNT:MONEY COST:MONEY FOOD_COST:PERCENT_BP",
                "WITH rate AS (SELECT inventory_item_id AS inv, unit_cost_paise AS cost, " +
                    "ROW_NUMBER() OVER (PARTITION BY inventory_item_id ORDER BY at DESC, id DESC) AS n FROM stock_entry " +
                    "WHERE type = 'PURCHASE' AND unit_cost_paise > 0 AND at < ?), " +
                    "plate AS (SELECT r.menu_item_id AS item, SUM(r.qty_milli * rate.cost) AS cost FROM recipe_line r " +
                    "JOIN rate ON rate.inv = r.inventory_item_id AND rate.n = 1 GROUP BY r.menu_item_id) " +
                    "SELECT name, qty, amount, cost, CASE WHEN amount > 0 THEN cost * 10000 / amount END FROM (" +
                    "SELECT m.name, SUM(i.qty) AS qty, SUM(i.qty * i.price_paise) AS amount, (SUM(i.qty * p.cost) + 500) / 1000 AS cost " +
                    "FROM bill_item i JOIN bill b ON b.id = i.bill_id JOIN menu_item m ON m.id = i.menu_item_id " +
                    "JOIN plate p ON p.item = m.id WHERE $SOLD AND i.void_reason IS NULL GROUP BY m.id) ORDER BY 5 DESC, 1", e, s, e,
            )
            // Balances run up to e and ignore s, so each row covers the vendor's whole history;
            // vendors with nothing bought and nothing paid are left out.
            ReportId.VENDOR_DUES -> report(
                id, "VENDOR PURCHASED:MONEY PAID:MONEY DUE:MONEY",
                "SELECT name, bought, paid, bought - paid FROM (SELECT v.name, (SELECT TOTAL((qty_milli * unit_cost_paise + 500) / 1000) " +
                    "FROM stock_entry WHERE vendor_id = v.id AND type = 'PURCHASE' AND at < ?) AS bought, " +
                    "(SELECT TOTAL(amount_paise) FROM vendor_payment WHERE vendor_id = v.id AND created_at < ?) AS paid FROM vendor v) " +
                    "WHERE bought <> 0 OR paid <> 0 ORDER BY 4 DESC, 1", e, e,
            )
            // Taxable is worked out as total minus tax, delivery, container and round-off; only
            // customers with a non-empty GSTIN are listed, and CGST takes the odd paisa.
            ReportId.GST_B2B -> report(
                id, "BILL_NO DATE CUSTOMER GSTIN TAXABLE:MONEY CGST:MONEY SGST:MONEY TOTAL:MONEY",
                "SELECT b.bill_no, date(b.created_at / 1000 + ?, 'unixepoch'), c.name, c.gstin, b.total_paise - b.tax_paise - " +
                    "b.delivery_paise - b.container_paise - b.round_off_paise, b.tax_paise - b.tax_paise / 2, b.tax_paise / 2, " +
                    "b.total_paise FROM bill b JOIN customer c ON c.id = b.customer_id WHERE $SOLD AND COALESCE(c.gstin, '') <> '' " +
                    "ORDER BY b.bill_no", zone, s, e,
            )
            // Rows are sorted by HSN text and then by rate, so an empty HSN sorts first.
            ReportId.GST_HSN -> Report(
                id, columns("HSN TAX_RATE:PERCENT_BP QTY:INT TAXABLE:MONEY CGST:MONEY SGST:MONEY TAX:MONEY"),
                taxParts(s, e, byHsn = true).groupBy { it.hsn to it.rate }
                    .toSortedMap(compareBy<Pair<String, Long>> { it.first }.thenBy { it.second }).map { (key, p) ->
                        val tax = p.sumOf { it.tax }
                        listOf(key.first, key.second, p.sumOf { it.qty }, p.sumOf { it.taxable }, tax - tax / 2, tax / 2, tax)
                    },
            )
        }
    }

    /** "KEY KEY:TYPE …": columns in order; a key without a type is TEXT. */
    private fun columns(spec: String): List<ReportColumn> = spec.split(' ').map {
        // substringAfter's default gives "TEXT" when the token has no colon.
        ReportColumn(ColumnKey.valueOf(it.substringBefore(':')), CellType.valueOf(it.substringAfter(':', "TEXT")))
    }

    /** One row per result row; TEXT columns are read as strings, the others as Longs (TOTAL()'s reals included). */
    private fun report(id: ReportId, spec: String, sql: String, vararg args: Any?): Report {
        val cols = columns(spec)
        // Cells are read by index; a NULL from SQL stays a null cell.
        return Report(id, cols, db.query(sql, args) { c ->
            cols.indices.map { i -> if (cols[i].type == CellType.TEXT) c.getString(i) else c.getLong(i) }
        })
    }

    /**
     * One pass over every bill in the range; the 0/1 flags done, sold and gone, multiplied into
     * each sum, choose which bills count toward each metric.
     */
    private fun summary(s: Long, e: Long): Report {
        // AVG_BILL divides in integers, and NULLIF turns zero bills into 0; three sold bills
        // totalling 100001 give 33333. Guests and tips count all settled bills, complimentary ones
        // included.
        val v = db.query(
            "WITH x AS (SELECT *, status IN ('PAID', 'DUE') AS done, status IN ('PAID', 'DUE') AND complimentary = 0 AS sold, " +
                "status = 'CANCELLED' AS gone FROM bill b WHERE $RANGE) " +
                "SELECT TOTAL(sold), TOTAL(sold * subtotal_paise), TOTAL(sold * discount_paise), " +
                "TOTAL(sold * (total_paise - tax_paise - delivery_paise - container_paise - round_off_paise)), TOTAL(sold * tax_paise), " +
                "TOTAL(sold * round_off_paise), TOTAL(sold * total_paise), COALESCE(SUM(sold * total_paise) / NULLIF(SUM(sold), 0), 0), " +
                "TOTAL(gone), TOTAL(gone * total_paise), TOTAL(done * covers), TOTAL(sold * (delivery_paise + container_paise)), " +
                "TOTAL(done * tip_paise), TOTAL(sold * waived_paise), TOTAL(done * complimentary) FROM x",
            arrayOf(s, e),
        ) { c -> Metric.entries.indices.map { c.getLong(it) ?: 0L } }.single()
        // Each row is paired with the value at its ordinal; every VALUE is typed MONEY, and
        // COUNT_METRICS marks the counts.
        return Report(ReportId.SUMMARY, columns("METRIC VALUE:MONEY"), Metric.entries.map { listOf(it, v[it.ordinal]) })
    }

    /** Money received on the range's sales by mode (column 0 is the PaymentMode name), then DUE: what is still owed on them. */
    private fun paymentModes(s: Long, e: Long): Report {
        // Per-mode sums, then one DUE row: total less waived less paid, for DUE bills still owing.
        // SOLD appears twice, hence s, e, s, e.
        val r = report(
            ReportId.PAYMENT_MODES, "MODE BILLS:INT AMOUNT:MONEY",
            "SELECT p.mode, COUNT(DISTINCT p.bill_id), SUM(p.amount_paise) FROM payment p JOIN bill b ON b.id = p.bill_id " +
                "WHERE $SOLD GROUP BY p.mode UNION ALL SELECT 'DUE', COUNT(*), TOTAL(due) FROM (SELECT b.total_paise - b.waived_paise - " +
                "(SELECT TOTAL(amount_paise) FROM payment WHERE bill_id = b.id) AS due FROM bill b WHERE $SOLD AND b.status = 'DUE') " +
                "WHERE due > 0", s, e, s, e,
        )
        // Drops zero amounts, such as the DUE row when nothing is owed. A name not in
        // PaymentMode.entries gets -1 and sorts first; the sort is stable.
        return r.copy(rows = r.rows.filter { it[2] != 0L }.sortedBy { row -> PaymentMode.entries.indexOfFirst { it.name == row[0] } })
    }

    /**
     * One bill's tax for one group of lines, with taxable and tax in paise.
     */
    private class TaxPart(val hsn: String, val rate: Long, val qty: Long, val taxable: Long, val tax: Long)

    /**
     * A non-void bill line; amount is quantity times price before discounts, and included means
     * the price already holds the tax.
     */
    private class Line(
        val bill: Long, val amount: Long, val qty: Long, val rate: Long, val included: Boolean, val item: Long?,
        val category: Long?, val hsn: String,
    ) {
        /**
         * A discount whose scope is not one of the three strings targets no line.
         */
        fun targetedBy(d: Discount) =
            d.scope == "ALL" || (d.scope == "CATEGORY" && category == d.target) || (d.scope == "ITEM" && item == d.target)
    }

    private class Discount(val bill: Long, val scope: String, val target: Long?, val amount: Long)

    /**
     * The GST on the range's sales in parts: per bill and rate (and HSN when [byHsn]), worked out as the bill did:
     * each discount spread over the lines it targets, loyalty points over all, then GST per rate on what is left.
     */
    private fun taxParts(s: Long, e: Long, byHsn: Boolean): List<TaxPart> {
        /**
         * Ordered by line id within a bill, so spread() takes odd paise off the earliest lines.
         */
        val lines = db.query(
            "SELECT i.bill_id, i.qty * i.price_paise, i.qty, i.tax_rate_bp, i.price_includes_tax, i.menu_item_id, m.category_id, " +
                "m.hsn FROM bill_item i JOIN bill b ON b.id = i.bill_id LEFT JOIN menu_item m ON m.id = i.menu_item_id " +
                "WHERE $SOLD AND i.void_reason IS NULL ORDER BY i.bill_id, i.id", arrayOf(s, e),
        ) {
            // item and category may be null; a missing HSN becomes "".
            Line(it.getLong(0)!!, it.getLong(1)!!, it.getLong(2)!!, it.getLong(3)!!, it.getLong(4) == 1L, it.getLong(5),
                it.getLong(6), it.getString(7).orEmpty())
        }.groupBy { it.bill }
        val discounts = db.query(
            "SELECT d.bill_id, d.scope, d.target_id, d.amount_paise FROM bill_discount d JOIN bill b ON b.id = d.bill_id " +
                "WHERE $SOLD ORDER BY d.id", arrayOf(s, e),
        ) { Discount(it.getLong(0)!!, it.getString(1)!!, it.getLong(2), it.getLong(3)!!) }.groupBy { it.bill }
        /**
         * The bill's whole discount; the part not found in bill_discount is treated as loyalty
         * points.
         */
        val billDiscount = db.query("SELECT b.id, b.discount_paise FROM bill b WHERE $SOLD", arrayOf(s, e)) {
            it.getLong(0)!! to it.getLong(1)!!
        }.toMap()
        return lines.flatMap { (bill, ls) ->
            val net = LongArray(ls.size) { ls[it].amount }
            val ds = discounts[bill].orEmpty()
            // Discounts are applied in id order, each in proportion to what earlier ones left.
            ds.forEach { d -> spread(d.amount, ls.indices.filter { ls[it].targetedBy(d) }, net) }
            // When the remainder is zero or negative, spread() returns without change.
            spread((billDiscount[bill] ?: 0L) - ds.sumOf { it.amount }, ls.indices.toList(), net)
            // Price-inclusive and price-exclusive lines at the same rate are taxed as separate
            // groups.
            ls.indices.groupBy { Triple(if (byHsn) ls[it].hsn else "", ls[it].rate, ls[it].included) }.map { (k, idx) ->
                val (hsn, rate, included) = k
                val amount = idx.sumOf { net[it] }
                // Rounded half up. Inclusive: 10500 at 500 bp gives (5250000 + 5250) / 10500 =
                // 500. Exclusive: 10000 at 500 bp gives (5000000 + 5000) / 10000 = 500.
                val tax = if (included) (amount * rate + (10_000 + rate) / 2) / (10_000 + rate) else (amount * rate + 5_000) / 10_000
                // For inclusive prices, taxable is the net amount less the tax inside it.
                TaxPart(hsn, rate, idx.sumOf { ls[it].qty }, if (included) amount - tax else amount, tax)
            }
        }
    }

    /** Takes [amount] off the lines [idx] in proportion to what is left of each; the odd paise come off the first lines. */
    private fun spread(amount: Long, idx: List<Int>, net: LongArray) {
        val base = idx.sumOf { net[it] }
        // Nothing changes for a non-positive amount or when the targeted lines have nothing left.
        if (amount <= 0 || base <= 0) return
        var left = amount
        // Each line first loses a floor share: 100 over nets 200 and 100 gives shares 66 and 33,
        // leaving 1.
        idx.map { it to amount * net[it] / base }.forEach { (i, share) -> net[i] -= share; left -= share }
        // What is left comes off lines in index order, never more than a line's remaining net; the
        // 1 above comes off the first line.
        for (i in idx) minOf(left, net[i]).let { net[i] -= it; left -= it }
    }
}
