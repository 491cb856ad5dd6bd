/*
 * Turns bills, KOTs, voids, test requests and day-close figures into ESC/POS jobs and sends them
 * to the printer set for each role. Every public print method goes through print. print loads the
 * role's config, stops early when the printer is off, builds a Ticket with the given block and
 * hands its bytes to send, catching any exception as Failed. Content is read from the repository
 * and database while the ticket is built, so a missing bill or KOT also ends as Failed. send picks
 * raw TCP or the OS print system by printer type.
 */
package com.pos.core.printing

import com.pos.core.data.PosRepository
import com.pos.core.db.Bill
import com.pos.core.db.Payment
import com.pos.core.db.PosDatabase
import com.pos.core.printing.Ticket.Companion.money
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Prints kitchen tickets, bills, void notices, test pages and the day-close slip as ESC/POS text on the printer
 * set for each role. Never throws: a switched-off printer gives NotConfigured, any other problem Failed.
 */
class PrintService(private val repo: PosRepository, private val db: PosDatabase) {

    /**
     * Read from settings on every call, so a saved change applies to the next print.
     */
    fun config(role: PrinterRole): PrinterConfig = PrinterConfig.load(repo, role)

    fun saveConfig(role: PrinterRole, config: PrinterConfig) = config.save(repo, role)

    /** One kitchen round: the live lines sent under [kotNo], large, with their notes and the order note. */
    fun printKot(billId: Long, kotNo: Long): PrintResult = print(PrinterRole.KOT) {
        val b = bill(billId)
        // If more than one of the bill's KOTs has this number, the last one in the repository's
        // order is printed.
        val kot = repo.kots(billId).lastOrNull { it.kot_no == kotNo } ?: error("KOT $kotNo not found")
        bold(tall = true) { center("KOT - $kotNo   Time - ${at(kot.created_at, TIME)}") }
        orderLines(b)
        // The waiter line appears only when the bill has a waiter and the lookup finds a name.
        b.waiter_id?.let { db.string("SELECT name FROM waiter WHERE id = ?", it) }?.let { line("Waiter: $it") }
        rule()
        // Only lines sent under this KOT and not voided are printed.
        for (i in repo.billItems(billId).filter { it.kot_id == kot.id && it.void_reason == null }) {
            bold(tall = true) { line("${i.qty} x ${i.name_snapshot}") }
            if (i.note.isNotBlank()) line("   - ${i.note}")
        }
        rule()
        if (b.note.isNotBlank()) bold { line("[Note] ${b.note}") }
    }

    /** The customer's bill; [duplicate] marks a reprint, which leaves the cash drawer shut. */
    fun printBill(billId: Long, duplicate: Boolean): PrintResult = print(PrinterRole.BILL) { cfg ->
        val b = bill(billId)
        // Totals come from repo.totals; they are not summed here from the item rows printed below.
        val t = repo.totals(billId)
        val o = repo.outletProfile()
        bold(tall = true) { center(o.name) }
        // Blank outlet fields are left off rather than printed as a bare label.
        listOf("" to o.address, "Ph: " to o.phone, "GSTIN: " to o.gstin, "FSSAI: " to o.fssai)
            .filter { it.second.isNotBlank() }.forEach { center(it.first + it.second) }
        if (duplicate) bold { center("DUPLICATE") }
        rule()
        pair("Bill No: ${b.bill_no}", at(b.created_at, DATE_TIME))
        orderLines(b)
        b.customer_id?.let { db.string("SELECT TRIM(name || '  ' || phone) FROM customer WHERE id = ?", it) }
            ?.let { line("Customer: $it") }
        rule()
        // The rate column appears only on 80 mm paper. There, 48 columns leave 48 − 5 − 10 − 10 =
        // 23 for the name; on 58 mm, 32 columns leave 32 − 5 − 10 = 17.
        val wide = columns >= PaperWidth.MM80.columns
        val nameW = columns - QTY_W - AMOUNT_W - if (wide) RATE_W else 0
        fun row(name: String, qty: String, rate: String, amount: String) {
            // A long name wraps onto extra lines, and the numbers sit on its last line.
            val names = Ticket.wrap(name, nameW)
            names.dropLast(1).forEach(::line)
            line(names.last().padEnd(nameW) + qty.padStart(QTY_W) + (if (wide) rate.padStart(RATE_W) else "") + amount.padStart(AMOUNT_W))
        }
        row("Item", "Qty", "Rate", "Amount")
        rule()
        val items = repo.billItems(billId).filter { it.void_reason == null }
        // The amount is price × qty per line, before discount and tax.
        items.forEach { row(it.name_snapshot, it.qty.toString(), money(it.price_paise), money(it.price_paise * it.qty)) }
        rule()
        pair("Subtotal", money(t.subtotalPaise))
        if (t.discountPaise > 0) pair("Discount", money(-t.discountPaise))
        // "(incl.)" is added only when every live item's price includes tax; a mixed or empty bill
        // prints the plain labels.
        val incl = if (items.isNotEmpty() && items.all { it.price_includes_tax == 1L }) " (incl.)" else ""
        if (t.taxPaise > 0) {
            pair("CGST$incl", money(t.cgstPaise))
            pair("SGST$incl", money(t.sgstPaise))
        }
        if (t.deliveryPaise > 0) pair("Delivery charge", money(t.deliveryPaise))
        if (t.containerPaise > 0) pair("Container charge", money(t.containerPaise))
        if (t.roundOffPaise != 0L) pair("Round off", money(t.roundOffPaise))
        bold(tall = true) { pair("TOTAL", "Rs " + money(t.totalPaise)) }
        if (b.complimentary == 1L) line("Complimentary" + (b.complimentary_reason?.let { ": $it" } ?: ""))
        val paid = db.list<Payment>("SELECT * FROM payment WHERE bill_id = ? ORDER BY id", billId)
        // The balance still owed is the stored total less the waived amount and payments; it is
        // printed only while the bill's status is DUE.
        val due = b.total_paise - b.waived_paise - paid.sumOf { it.amount_paise }
        val settled = paid.map { "Paid: " + modeName(it.mode) to it.amount_paise } +
            listOf("Tip" to b.tip_paise, "Waived" to b.waived_paise, "Due" to if (b.status == "DUE") due else 0L).filter { it.second > 0 }
        if (settled.isNotEmpty()) {
            rule()
            settled.forEach { pair(it.first, money(it.second)) }
        }
        if (o.footer.isNotBlank()) {
            rule()
            center(o.footer)
        }
        // The drawer opens only on a first print, and only when the role's config asks for it.
        if (!duplicate && cfg.openCashDrawer) kickDrawer()
    }

    /** Tells the kitchen to stop making [lines]: a voided item or a cancelled bill's sent items. */
    fun printVoidKot(billId: Long, lines: List<KotLine>): PrintResult = print(PrinterRole.KOT) {
        val b = bill(billId)
        // The time printed is now, not when the items were sent.
        bold(tall = true) { center("*** VOID ***   Time - ${at(System.currentTimeMillis(), TIME)}") }
        orderLines(b)
        rule()
        for (l in lines) {
            bold(tall = true) { line("${l.qty} x ${l.name}") }
            if (!l.reason.isNullOrBlank()) line("   Reason: ${l.reason}")
        }
        rule()
    }

    fun printTestPage(role: PrinterRole): PrintResult = print(role) { cfg ->
        bold(tall = true) { center("TEST PRINT") }
        repo.outletProfile().name.takeIf { it.isNotBlank() }?.let(::center)
        line(if (role == PrinterRole.KOT) "Kitchen (KOT) printer" else "Bill printer")
        // The paper name minus its "MM" prefix, so MM58 prints as 58.
        line("Paper ${cfg.paper.name.drop(2)} mm ($columns characters):")
        // A ruler exactly one line wide: for 48 columns, "1234567890" five times is 50 characters,
        // cut to 48.
        line("1234567890".repeat(columns / 10 + 1).take(columns))
        rule()
        line("If this is clear and the line above fits, the printer is ready.")
        line(at(System.currentTimeMillis(), DATE_TIME))
        // A test page also opens the drawer, but only on the bill printer and only when the config
        // asks for it.
        if (role == PrinterRole.BILL && cfg.openCashDrawer) kickDrawer()
    }

    fun printDayClose(summary: DayCloseSummary): PrintResult = print(PrinterRole.BILL) {
        bold(tall = true) { center(summary.outletName) }
        bold { center("DAY CLOSE") }
        // Month names are in English whatever the device locale.
        center(summary.day.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)))
        rule()
        pair("Bills", summary.bills.toString())
        pair("Net sales", money(summary.netSalesPaise))
        pair("Tax", money(summary.taxPaise))
        pair("Cancelled bills (${summary.cancelledBills})", money(summary.cancelledAmountPaise))
        rule()
        bold { line("Payments") }
        // Modes print in the map's iteration order; unknown mode names print as they are.
        summary.paymentModes.forEach { (mode, paise) -> pair(modeName(mode), money(paise)) }
        rule()
        line("Printed " + at(System.currentTimeMillis(), DATE_TIME))
    }

    private fun bill(id: Long): Bill = repo.bill(id) ?: error("Bill not found")

    /** Order type and table, and the platform's order number for an online order. */
    private fun Ticket.orderLines(b: Bill) {
        // Unknown order types print their raw code.
        val type = ORDER_TYPES[b.order_type] ?: b.order_type
        // The right side is empty for a bill with no table.
        pair(type, b.table_id?.let { db.string("SELECT name FROM dining_table WHERE id = ?", it) }?.let { "Table $it" } ?: "")
        if (b.aggregator_order_id.isNotBlank()) line("$type order: ${b.aggregator_order_id}")
    }

    /** Builds the job for [role]'s printer and sends it; every failure comes back as Failed. */
    private fun print(role: PrinterRole, build: Ticket.(PrinterConfig) -> Unit): PrintResult {
        val cfg = config(role)
        // No ticket is built for a switched-off printer, so no database reads happen either.
        if (cfg.type == PrinterType.NONE) return PrintResult.NotConfigured
        return try {
            // Any exception from the block or from send, such as a bill not found, is caught
            // below.
            send(cfg, Ticket(cfg.paper.columns).apply { build(cfg) }.bytes())
            PrintResult.Printed
        } catch (e: Exception) {
            // Falls back to the exception's class name when it has no message.
            PrintResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun send(cfg: PrinterConfig, bytes: ByteArray) = when (cfg.type) {
        PrinterType.NONE -> Unit
        PrinterType.SYSTEM -> SystemPrinter.print(cfg.systemName, bytes)
        PrinterType.NETWORK -> {
            // Checked before opening a socket, so a blank host gives a settings message rather
            // than a connection error.
            require(cfg.host.isNotBlank()) { "Enter the printer's IP address in Settings" }
            Socket().use { s ->
                try {
                    // Waits at most CONNECT_TIMEOUT_MS; nothing is read back from the printer.
                    s.connect(InetSocketAddress(cfg.host, cfg.port), CONNECT_TIMEOUT_MS)
                } catch (e: IOException) {
                    // Rewrapped so the message names the address that did not answer; the original
                    // is kept as the cause.
                    throw IOException("No printer answers at ${cfg.host}:${cfg.port} (${e.message ?: e.javaClass.simpleName})", e)
                }
                s.getOutputStream().apply { write(bytes); flush() }
                // Half-closes the socket so the printer sees the end of the job before use closes
                // it.
                s.shutdownOutput()
            }
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 3_000
        /**
         * Column widths of the bill's item table; the name column gets whatever is left of the
         * paper width.
         */
        const val QTY_W = 5
        const val RATE_W = 10
        const val AMOUNT_W = 10
        /**
         * hh with a gives 12-hour times such as 07:05 PM.
         */
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
        val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.ENGLISH)
        val ORDER_TYPES = mapOf("DINE_IN" to "Dine-in", "TAKEAWAY" to "Pick Up", "DELIVERY" to "Delivery", "SWIGGY" to "Swiggy", "ZOMATO" to "Zomato")
        val MODES = mapOf(
            "CASH" to "Cash", "UPI" to "UPI", "CARD" to "Card", "OTHER" to "Other", "DUE" to "Due",
            "ONLINE" to "Paid online", "ADVANCE" to "Advance",
        )

        fun modeName(mode: String) = MODES[mode] ?: mode

        /** Printed times are India Standard Time, like the screens, whatever the machine's zone. */
        fun at(ms: Long, f: DateTimeFormatter): String = f.format(Instant.ofEpochMilli(ms).atZone(ZoneId.of("Asia/Kolkata")))
    }
}
