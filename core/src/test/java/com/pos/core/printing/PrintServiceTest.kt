package com.pos.core.printing

import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.data.PaymentMode
import com.pos.core.data.TestDb
import com.pos.stubs.PrinterStub
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.time.LocalDate
import java.util.TimeZone

class PrintServiceTest {
    private val t = TestDb()
    private val stub = PrinterStub(0, t.dir.resolve("jobs"))
    private val print = PrintService(t.repo, t.db)

    @AfterEach
    fun stop() = stub.close()

    private fun use(role: PrinterRole, paper: PaperWidth, port: Int = stub.port, drawer: Boolean = false) =
        print.saveConfig(role, PrinterConfig(PrinterType.NETWORK, "127.0.0.1", port, paper = paper, openCashDrawer = drawer))

    /** The next job's text lines, ESC/POS commands taken out, and whether it kicked the cash drawer. */
    private fun job(): Pair<List<String>, Boolean> {
        val bytes = stub.nextJob() ?: error("nothing printed")
        val text = StringBuilder()
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i].toInt()
            i += when {
                b == 0x1B && bytes[i + 1] == 'p'.code.toByte() -> 5
                b == 0x1B && bytes[i + 1] == '@'.code.toByte() -> 2
                b == 0x1B || b == 0x1D -> 3
                else -> 1.also { text.append(b.toChar()) }
            }
        }
        return text.lines().dropLast(1) to String(bytes, Charsets.ISO_8859_1).contains("\u001Bp\u0000\u0019\u00FA")
    }

    private fun menuItem(name: String, price: Long, taxBp: Long): Long = t.db.transactionWithResult {
        val cat = t.db.insert("INSERT INTO category(name) VALUES ('Food')")
        t.db.insert("INSERT INTO menu_item(category_id, name, price_paise, tax_rate_bp) VALUES (?, ?, ?, ?)", cat, name, price, taxBp)
    }

    @Test
    fun `a KOT on 58 mm and a bill on 80 mm reach the printer with their lines and totals`() {
        val r = t.repo
        r.saveOutletProfile(OutletProfile("Chai Point", "MG Road, Pune", "9800000001", footer = "Thank you, visit again"), "Ravi")
        val table = t.db.transactionWithResult { t.db.insert("INSERT INTO dining_table(name) VALUES ('T4')") }
        val paneer = menuItem("Paneer Tikka", 25_000, 500)
        val bill = r.createBill(OrderType.DINE_IN, table, "Ravi")
        r.addItem(bill, paneer, 2)
        r.setItemNote(r.billItems(bill).single().id, "less spicy", "Ravi")
        val kotNo = r.sendKot(bill, "Ravi")!!
        use(PrinterRole.KOT, PaperWidth.MM58)
        use(PrinterRole.BILL, PaperWidth.MM80, drawer = true)

        assertEquals(PrintResult.Printed, print.printKot(bill, kotNo))
        val (kot, kotDrawer) = job()
        assertTrue(kot.all { it.length <= 32 } && "-".repeat(32) in kot, kot.joinToString("\n"))
        assertTrue(kot.first().trim().startsWith("KOT - $kotNo   Time - "))
        assertTrue("Dine-in" + " ".repeat(32 - 15) + "Table T4" in kot)
        assertTrue("2 x Paneer Tikka" in kot && "   - less spicy" in kot)
        assertFalse(kotDrawer)

        r.settle(bill, mapOf(PaymentMode.CASH to 52_500), "Ravi")
        assertEquals(PrintResult.Printed, print.printBill(bill, duplicate = false))
        val (lines, drawer) = job()
        assertTrue(lines.all { it.length <= 48 } && "-".repeat(48) in lines, lines.joinToString("\n"))
        assertTrue("Chai Point" in lines.map { it.trim() } && "Thank you, visit again" in lines.map { it.trim() })
        assertTrue("Paneer Tikka" + " ".repeat(15) + "2    250.00    500.00" in lines)
        for (total in listOf("Subtotal" to "500.00", "CGST" to "12.50", "SGST" to "12.50", "TOTAL" to "Rs 525.00", "Paid: Cash" to "525.00")) {
            assertTrue(total.first + total.second.padStart(48 - total.first.length) in lines, total.first)
        }
        assertTrue(drawer)

        assertEquals(PrintResult.Printed, print.printBill(bill, duplicate = true))
        val (copy, copyDrawer) = job()
        assertTrue("DUPLICATE" in copy.map { it.trim() } && !copyDrawer)
    }

    @Test
    fun `a bill prints its time in India whatever the machine's zone`() {
        val bill = t.repo.createBill(OrderType.TAKEAWAY, null, "Ravi")
        use(PrinterRole.BILL, PaperWidth.MM80)
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals(PrintResult.Printed, print.printBill(bill, duplicate = false))
        } finally {
            TimeZone.setDefault(zone)
        }
        // TestDb's clock stands at 2026-05-28 20:26 UTC, which is 01:56 AM the next day in India.
        assertTrue(job().first.any { it.endsWith("29/05/2026 01:56 AM") })
    }

    @Test
    fun `void, test and day-close slips fit the paper`() {
        val bill = t.repo.createBill(OrderType.TAKEAWAY, null, "Ravi")
        use(PrinterRole.KOT, PaperWidth.MM58)
        use(PrinterRole.BILL, PaperWidth.MM58)
        print.printVoidKot(bill, listOf(KotLine("Masala Dosa with extra chutney and sambar", 1, "Customer left")))
        val void = job().first
        assertTrue("1 x Masala Dosa with extra" in void && "chutney and sambar" in void && "   Reason: Customer left" in void, void.joinToString("\n"))

        print.printTestPage(PrinterRole.BILL)
        assertTrue("12345678901234567890123456789012" in job().first)

        val day = DayCloseSummary(LocalDate.of(2026, 5, 4), 12, 1_234_550, 58_800, 1, 20_000, mapOf("CASH" to 800_000, "ONLINE" to 434_550), "Chai Point")
        assertEquals(PrintResult.Printed, print.printDayClose(day))
        val slip = job().first
        assertTrue(slip.all { it.length <= 32 })
        assertTrue("Net sales" + "12345.50".padStart(23) in slip && "Paid online" + "4345.50".padStart(21) in slip, slip.joinToString("\n"))
        assertTrue("Cancelled bills (1)" + "200.00".padStart(13) in slip && "04 May 2026" in slip.map { it.trim() })
    }

    @Test
    fun `a switched-off, unreachable or wrongly set printer gives a result instead of throwing`() {
        assertEquals(PrinterConfig(), print.config(PrinterRole.BILL))
        t.repo.putSetting("printer.bill.port", "nine")
        t.repo.putSetting("printer.bill.type", "LASER")
        assertEquals(PrinterConfig(), print.config(PrinterRole.BILL))
        assertEquals(PrintResult.NotConfigured, print.printTestPage(PrinterRole.BILL))

        val closed = ServerSocket(0).use { it.localPort }
        use(PrinterRole.KOT, PaperWidth.MM80, port = closed)
        val failed = print.printVoidKot(t.repo.createBill(OrderType.TAKEAWAY, null, "Ravi"), emptyList())
        assertTrue((failed as PrintResult.Failed).message.contains("127.0.0.1:$closed"), failed.message)

        use(PrinterRole.BILL, PaperWidth.MM80)
        assertEquals(PrintResult.Failed("Bill not found"), print.printBill(999, duplicate = false))
        print.saveConfig(PrinterRole.BILL, PrinterConfig(PrinterType.SYSTEM, systemName = "No Such Printer"))
        assertTrue(print.printTestPage(PrinterRole.BILL) is PrintResult.Failed)
        assertEquals(PrinterConfig(PrinterType.SYSTEM, systemName = "No Such Printer"), print.config(PrinterRole.BILL))
    }
}
