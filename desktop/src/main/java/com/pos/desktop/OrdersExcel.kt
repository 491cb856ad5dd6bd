/*
 * Exports order history to Excel workbooks. write picks an unused file name, turns each OrderRow
 * into a row of cells (bill number, date and time, table and waiter names from the given maps,
 * payment modes and rupee amounts) and passes header and cells to writeXlsx, which streams one
 * sheet through fastexcel. A table or waiter id missing from its map, or an absent customer, gives
 * null and so an empty cell.
 */
package com.pos.desktop

import com.pos.core.data.OrderRow
import com.pos.core.data.PaymentMode
import org.dhatim.fastexcel.Workbook
import java.io.File
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Excel (.xlsx) exports. */
object OrdersExcel {
    private val time = DateTimeFormatter.ofPattern("hh:mm a")

    /**
     * One sheet: a bold header row, then [rows]. A cell is written as a number when it is one
     * (Long, BigDecimal), as text otherwise, and left empty when null. Excel allows sheet names of
     * at most 31 characters.
     */
    fun writeXlsx(file: File, sheetName: String, header: List<String>, rows: List<List<Any?>>) {
        file.outputStream().use { out ->
            val wb = Workbook(out, Strings.APP_TITLE, "1.0")
            val ws = wb.newWorksheet(sheetName.take(31))
            header.forEachIndexed { c, h -> ws.value(0, c, h) }
            // Bold is applied only when there is a header, since an empty one would give a range
            // ending at column -1.
            if (header.isNotEmpty()) ws.range(0, 0, 0, header.size - 1).style().bold().set()
            rows.forEachIndexed { r, row ->
                row.forEachIndexed { c, v ->
                    when (v) {
                        null -> Unit
                        is Number -> ws.value(r + 1, c, v)
                        else -> ws.value(r + 1, c, v.toString())
                    }
                }
            }
            // finish() completes the workbook and must run before use closes the stream, or the
            // file is left incomplete.
            wb.finish()
        }
    }

    /** Order history as "Orders_<from>_to_<to>.xlsx" in [dir]; an earlier export is never overwritten. */
    fun write(
        rows: List<OrderRow>,
        tableNames: Map<Long, String>,
        dir: File,
        from: LocalDate,
        to: LocalDate,
        waiterNames: Map<Long, String>,
    ): File {
        dir.mkdirs()
        val base = "Orders_${from}_to_$to"
        var file = File(dir, "$base.xlsx")
        var n = 1
        // If the base name and " (1)" already exist, n reaches 2 and the export is saved with "
        // (2)".
        while (file.exists()) file = File(dir, "$base (${n++}).xlsx")
        val header = listOf(
            Strings.ORDER_ID, Strings.DATE, Strings.TIME, Strings.ORDER_TYPE, Strings.TABLE, Strings.CUSTOMER,
            Strings.MOBILE, Strings.WAITER, Strings.STATUS, Strings.PAID_VIA, Strings.TOTAL, Strings.DUE,
        )
        val cells = rows.map { r ->
            val b = r.order
            // created_at is epoch milliseconds, shown in Asia/Kolkata time whatever the machine's
            // own zone.
            val at = Instant.ofEpochMilli(b.created_at).atZone(ZoneId.of("Asia/Kolkata"))
            // Amounts are paise at scale 2, so 12345 becomes 123.45; an unknown payment mode keeps
            // its raw name.
            listOf(
                b.bill_no, at.toLocalDate().toString(), at.format(time), Strings.orderTypeName(b.order_type),
                b.table_id?.let { tableNames[it] }, r.customer?.name, r.customer?.phone,
                b.waiter_id?.let { waiterNames[it] }, Strings.statusName(b.status),
                r.payments.joinToString(" + ") { p ->
                    PaymentMode.entries.firstOrNull { it.name == p.mode }?.let(Strings::paymentModeName) ?: p.mode
                },
                BigDecimal.valueOf(b.total_paise, 2), BigDecimal.valueOf(r.duePaise, 2),
            )
        }
        writeXlsx(file, Strings.EXCEL_SHEET, header, cells)
        return file
    }
}
