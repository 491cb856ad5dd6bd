package com.pos.desktop

import com.pos.core.data.CellType
import com.pos.core.data.Metric
import com.pos.core.data.Report
import com.pos.core.data.ReportId
import com.pos.core.data.ReportService
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * How a report cell reads off the screen, out of CSV and into Excel.
 *
 * A *metric* row is different from every other row — see [ReportService]. Its first cell renders
 * as the metric's title, and for count metrics the cells beside it read as *counts* whatever the
 * column's declared type.
 */
object ReportFormat {

    /** Report times are shown in India Standard Time. */
    private val ist: ZoneId = ZoneId.of("Asia/Kolkata")
    /**
     * This uses a 12-hour clock with AM/PM. Locale.ENGLISH keeps month and AM/PM text the same
     * whatever the default locale.
     */
    private val screenTime = DateTimeFormatter.ofPattern("dd MMM hh:mm a", Locale.ENGLISH).withZone(ist)
    /**
     * This uses a 24-hour clock with zero padding, so CSV times sort as text.
     */
    private val csvTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ist)

    /** Order-type names translated; anything else as-is. */
    private fun textOf(cell: Any): String =
        if (cell is String) Strings.orderTypeName(cell) ?: cell else cell.toString()

    private fun metricOf(row: List<Any?>): Metric? = row.firstOrNull() as? Metric

    /** The column's declared [CellType], except where a row is *counting* — then [CellType.INT]. */
    private fun effectiveType(row: List<Any?>, col: Int, declared: CellType): CellType {
        val metric = metricOf(row) ?: return declared
        // Column 0 holds the metric itself. Only the cells after it are read as counts.
        return if (col > 0 && metric in ReportService.COUNT_METRICS) CellType.INT else declared
    }

    /** [row]'s cell at [col], formatted for the screen. */
    fun display(row: List<Any?>, col: Int, declared: CellType): String {
        // A short row or a null cell reads as an empty string.
        val cell = row.getOrNull(col) ?: return ""
        if (cell is Metric) return Strings.metricTitle(cell)
        // Only Long cells follow the column type. Any other value is rendered as text.
        if (cell is Long) {
            return when (effectiveType(row, col, declared)) {
                CellType.TEXT -> cell.toString()
                CellType.INT -> Strings.count(cell)
                CellType.MONEY -> Strings.rupees(cell)
                CellType.QTY -> Strings.qtyNumber(cell)
                CellType.TIME -> screenTime.format(Instant.ofEpochMilli(cell))
                CellType.PERCENT_BP -> Strings.percentBp(cell)
            }
        }
        return textOf(cell)
    }

    /**
     * [row]'s cell at [col], raw and machine-parseable.
     * Metrics stay legible as their titles.
     */
    fun csvValue(row: List<Any?>, col: Int, declared: CellType): String {
        val cell = row.getOrNull(col) ?: return ""
        if (cell is Metric) return Strings.metricTitle(cell)
        if (cell is Long) {
            return when (effectiveType(row, col, declared)) {
                CellType.TEXT, CellType.INT -> cell.toString()
                // Money is stored in minor units: 12345 → "123.45". Quantity uses three places:
                // 1500 → "1.500". Basis points become percent: 1250 → "12.50".
                CellType.MONEY -> BigDecimal.valueOf(cell, 2).toPlainString()
                CellType.QTY -> BigDecimal.valueOf(cell, 3).toPlainString()
                CellType.TIME -> csvTime.format(Instant.ofEpochMilli(cell))
                CellType.PERCENT_BP -> BigDecimal.valueOf(cell, 2).toPlainString()
            }
        }
        return textOf(cell)
    }

    /**
     * The same cell as [csvValue], but as the value an Excel cell wants: a [BigDecimal] is a real
     * number Excel can SUM, a [Long] a whole count, and everything else the text it already is.
     */
    fun excelValue(row: List<Any?>, col: Int, declared: CellType): Any? {
        val cell = row.getOrNull(col) ?: return null
        if (cell is Metric) return Strings.metricTitle(cell)
        if (cell is Long) {
            return when (effectiveType(row, col, declared)) {
                CellType.TEXT -> cell.toString()
                CellType.INT -> cell
                CellType.MONEY -> BigDecimal.valueOf(cell, 2)
                CellType.QTY -> BigDecimal.valueOf(cell, 3)
                // Times stay text here, not an Excel date.
                CellType.TIME -> csvTime.format(Instant.ofEpochMilli(cell))
                CellType.PERCENT_BP -> BigDecimal.valueOf(cell, 2)
            }
        }
        return textOf(cell)
    }

    /** RFC 4180: quote any field carrying a delimiter, newline, or quote; double embedded quotes. */
    private fun escape(v: String): String =
        if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + v.replace("\"", "\"\"") + "\"" else v

    /**
     * CSV body: a header row ([Strings.columnTitle]) then the data.
     * CRLF line endings.
     */
    fun csv(report: Report): String = buildString {
        append(report.columns.joinToString(",") { escape(Strings.columnTitle(it.key)) }).append("\r\n")
        for (row in report.rows) {
            // Columns are walked by index, so every line has the same field count as the header.
            append(report.columns.indices.joinToString(",") { escape(csvValue(row, it, report.columns[it].type)) })
                .append("\r\n")
        }
    }

    /** `report-<id>-<from>-<to>.csv`. */
    fun fileName(id: ReportId, from: LocalDate, to: LocalDate): String =
        "report-${id.name.lowercase()}-$from-$to.csv"
}
