package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pos.core.data.OrderRow
import com.pos.core.data.OrderStatus
import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.data.Report
import com.pos.core.data.Role
import com.pos.core.data.StockEntryType
import com.pos.core.data.VendorTotal
import com.pos.core.db.App_user
import com.pos.core.db.Bill
import com.pos.core.db.Bill_item
import java.io.File
import java.time.LocalDate

class PosState(
    private val repo: PosRepository,
    private val onReprint: (Long) -> Unit,
    private val exportDir: () -> File,
) {

    fun openOrderNo(text: String) {
        try {
            val typed = text.trim().removePrefix("#").trim()
            // Blank input, or a lone "#", is reported as not found through the catch below.
            if (typed.isEmpty()) error(Strings.ORDER_NOT_FOUND)
            // match the bill number first, else the aggregator order id
            val rows = repo.orders(historyFrom, historyTo, typed)
            // An exact bill number match wins over a case-insensitive aggregator order id match.
            val m = rows.firstOrNull { it.order.bill_no.toString() == typed }
                ?: rows.firstOrNull { it.order.aggregator_order_id.equals(typed, true) }
                ?: error(Strings.ORDER_NOT_FOUND)
            val no = m.order.bill_no
            if (m.status == OrderStatus.OPEN) {
                setScreen(Strings.TAB_BILLING) // open order → edit it
                repo.bill(m.order.id)?.let { resume(it) }
            } else {
                // Filters are cleared so they cannot hide the closed order being searched.
                setStatusFilter(null); setPaymentFilter(null); setTypeFilter(null)
                setScreen(Strings.TAB_BILLS) // closed order → bills
                searchHistory(no.toString())
            }
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun collectDue(row: OrderRow, mode: PaymentMode, paise: Long) {
        try {
            repo.collectDue(row.order.id, mode, paise, actor)
            message = Strings.dueCollected(row.order.bill_no, paise)
            reloadOrders()
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun orderItems(billId: Long): List<Bill_item> =
        runCatching { repo.billItems(billId) }.getOrDefault(emptyList())

    fun resumeOrder(row: OrderRow) {
        // Does nothing if the bill can no longer be loaded.
        val b = repo.bill(row.order.id) ?: return
        setScreen(Strings.TAB_BILLING)
        resume(b)
    }

    fun reprintOrder(row: OrderRow) {
        try {
            onReprint(row.order.id)
            message = Strings.reprintSent(row.order.bill_no)
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun exportOrders() {
        try {
            val f = OrdersExcel.write(orderRows, tables.associate { it.id to it.name }, exportDir(), historyFrom, historyTo, repo.allWaiters().associate { w -> w.id to w.name })
            message = Strings.excelSaved(f.absolutePath)
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    fun exportReport(report: Report, from: LocalDate, to: LocalDate) {
        try {
            val dir = exportDir().apply { mkdirs() }
            // Each run of non-alphanumeric characters becomes one underscore, so the title is
            // usable as a file name.
            val base = Strings.reportTitle(report.id).replace(Regex("[^A-Za-z0-9]+"), "_") + "_$from" + "_to_" + to
            var f = File(dir, "$base.xlsx")
            var n = 1
            // Finds a free name by stripping any earlier " (n)" suffix and adding the next
            // counter, so "X.xlsx" becomes "X (1).xlsx", then "X (2).xlsx", never "X (1)
            // (2).xlsx".
            while (f.exists()) f = File(dir, "${f.nameWithoutExtension.substringBefore(" (")} (${n++}).xlsx")
            // Excel limits sheet names to 31 characters, so the title is cut to fit.
            OrdersExcel.writeXlsx(
                f, Strings.reportTitle(report.id).take(31),
                report.columns.map { Strings.columnTitle(it.key) },
                report.rows.map { row -> report.columns.indices.map { ci -> ReportFormat.excelValue(row, ci, report.columns[ci].type) } },
            )
            message = Strings.excelSaved(f.absolutePath)
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    // ---- reports ----
    fun showDate(date: LocalDate) { setReportDate(date); reloadReports() }

    fun today(): LocalDate = repo.today()

    // ---- reprint ----
    fun reprint(b: Bill) {
        try {
            onReprint(b.id)
            message = Strings.reprintSent(b.bill_no)
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    // ---- stock ----
    fun addStock(itemId: Long, type: StockEntryType, qtyMilli: Long, note: String,
                 unitCostPaise: Long = 0L, vendorId: Long? = null) {
        try {
            // Entries are stamped using the report date being viewed, passed through
            // repo.entryTime.
            val at = repo.entryTime(reportDate)
            when {
                type == StockEntryType.COUNT -> {
                    val diff = repo.recordCount(itemId, qtyMilli, actor = actor, at = at)
                    // Falls back to an empty unit when the item is not in the loaded stock rows.
                    val unit = stockRows.firstOrNull { it.item.id == itemId }?.item?.unit ?: ""
                    message = Strings.countSaved(diff, unit)
                }
                // A purchase with neither cost nor vendor falls through to a plain stock entry.
                type == StockEntryType.PURCHASE && (unitCostPaise > 0 || vendorId != null) ->
                    repo.recordPurchase(itemId, qtyMilli, unitCostPaise, vendorId,
                        note.ifBlank { null }, actor, at)
                else -> {
                    // Wastage is always stored as a negative quantity, whatever sign was typed.
                    val signed = if (type == StockEntryType.WASTAGE) -kotlin.math.abs(qtyMilli) else qtyMilli
                    repo.recordStock(itemId, type, signed, note.ifBlank { null }, actor, at)
                }
            }
            reloadReports()
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    /**
     * Any failure reads as zero stock.
     */
    fun booksStock(itemId: Long): Long =
        runCatching { repo.stockAt(itemId, repo.entryTime(reportDate)) }.getOrDefault(0)

    // ---- vendors ----
    var vendorRows: List<VendorTotal> by mutableStateOf(emptyList())
        private set

    fun reloadVendors() {
        try {
            vendorRows = repo.vendorTotals()
        } catch (t: Exception) {
            warn(t.message ?: t.toString())
        } finally {
            refreshUnsynced()
        }
    }

    companion object {
        /**
         * A role string that matches no Role value falls back to CASHIER.
         */
        fun roleOf(u: App_user): Role = runCatching { Role.valueOf(u.role) }.getOrDefault(Role.CASHIER)
    }
}
