/*
 * Checks the floor jobs through a PosState from TestSession. The init block, run for every test
 * because JUnit makes a new instance per test, onboards an owner, signs in and adds one 2000-paise
 * chai item, then reloads the menu so state.menu holds it. settledBill writes a paid takeaway bill
 * straight through the repository to seed history and cash totals. Tests move a bill between
 * tables, mark a kitchen ticket ready, filter and export order history, and record the day close.
 */
package com.pos.desktop

import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.data.PaymentMode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.TimeZone
import java.util.zip.ZipFile

/**
 * The floor screens' jobs through [PosState] as [startSession] builds it: tables, kitchen tickets,
 * order history with its Excel export, and the day close.
 */
class FloorTest {

    private val session = TestSession("floor-test")
    private val dir = session.dir
    private val state = session.state
    private val repo = session.repo
    private val chai: Long

    init {
        session.onboard(OutletProfile("Floor Cafe"), "Owner", "1234", askPinOnStart = false)
        check(session.signIn("Owner", "1234"))
        chai = repo.addMenuItem(repo.addCategory("Tea", 0), "Chai", 2_000, 0, false)
        // The item was added through the repository, so the state's menu is reloaded to include
        // it.
        state.reloadMenu()
    }

    @AfterEach
    fun close() = session.close()

    /** A settled takeaway bill of [qty] chai paid with [pay]. */
    private fun settledBill(qty: Long, pay: Map<PaymentMode, Long>): Long =
        repo.createBill(OrderType.TAKEAWAY, null, "Owner").also { b ->
            repo.addItem(b, chai, qty)
            // Settles with the given payments, so the bill counts as paid in history and in the
            // cash totals.
            repo.settle(b, pay, "Owner")
        }

    @Test
    fun `a running bill moves to a free table`() {
        // Two tables get the prefix and the numbers 1 and 2.
        assertEquals(listOf("T1", "T2"), state.addTables("Ground floor", 2, PosState.TABLE_PREFIX))
        val (t1, t2) = state.tables
        state.chooseTable(t1.id)
        state.add(state.menu.first { it.id == chai })
        val bill = checkNotNull(state.bill)
        // Once T1 holds a bill, only T2 is free.
        assertEquals(listOf(t2.id), state.freeTables.map { it.id })

        state.moveTable(t2.id)

        // Both the stored bill and the state follow the move, T1 is freed, and the message names
        // the new table.
        assertEquals(t2.id, repo.bill(bill.id)!!.table_id)
        assertEquals(t2.id, state.tableId)
        assertEquals(listOf(t1.id), state.freeTables.map { it.id })
        assertEquals(Strings.tableMoved("T2"), state.message)
    }

    @Test
    fun `a kitchen ticket leaves the KOT view once it is marked ready`() {
        state.addTables("", 1, PosState.TABLE_PREFIX)
        state.chooseTable(state.tables.first().id)
        state.add(state.menu.first { it.id == chai })
        state.sendKot(print = false)
        // Reloading after the send yields one card carrying the table name and each line's name
        // snapshot.
        state.reloadKots()
        val card = state.kotCards.single()
        assertEquals("T1", card.tableName)
        assertEquals(listOf("Chai"), card.lines.map { it.name_snapshot })

        state.markKotReady(card)

        // Marking ready drops the card at once, and the reload confirms it is stored as ready
        // rather than only hidden.
        assertTrue(state.kotCards.isEmpty())
        state.reloadKots()
        assertTrue(state.kotCards.isEmpty())
    }

    @Test
    fun `history filters narrow the orders and the export writes an xlsx`() {
        // Cash bill: 1 × 2000 = 2000 paise; UPI bill: 2 × 2000 = 4000 paise.
        val cash = settledBill(1, mapOf(PaymentMode.CASH to 2_000))
        val upi = settledBill(2, mapOf(PaymentMode.UPI to 4_000))
        state.reloadOrders()
        assertEquals(setOf(cash, upi), state.orderRows.map { it.order.id }.toSet())

        // Filters combine: UPI keeps one bill, adding dine-in leaves none, and takeaway with no
        // payment filter returns both.
        state.filterPayment(PaymentMode.UPI)
        assertEquals(listOf(upi), state.orderRows.map { it.order.id })
        state.filterType(OrderType.DINE_IN)
        assertTrue(state.orderRows.isEmpty())
        state.filterType(OrderType.TAKEAWAY)
        state.filterPayment(null)
        assertEquals(2, state.orderRows.size)

        val home = System.getProperty("user.home")
        val zone = TimeZone.getDefault()
        // user.home and the default time zone are JVM-wide, so they point at the test folder and
        // UTC only during the export and are restored in finally.
        System.setProperty("user.home", dir.path)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            state.exportOrders()
        } finally {
            System.setProperty("user.home", home)
            TimeZone.setDefault(zone)
        }
        // The export is written straight into the folder used as user.home.
        val xlsx = dir.listFiles { f -> f.name.endsWith(".xlsx") }!!.single()
        assertEquals(Strings.excelSaved(xlsx.absolutePath), state.message)
        assertFalse(state.messageIsError)
        // An .xlsx is a zip: it starts with "PK".
        assertEquals("PK", String(xlsx.readBytes().copyOfRange(0, 2)))
        // The time column reads as the screens show it (India), though the machine's zone was UTC.
        val cells = ZipFile(xlsx).use { z -> z.getInputStream(z.getEntry("xl/sharedStrings.xml")).readBytes().decodeToString() }
        // Only the part of timeOfDay's text after ", " is matched, as a whole cell between > and
        // <.
        assertTrue(">${timeOfDay(repo.bill(cash)!!.created_at).substringAfter(", ")}<" in cells, cells)
    }

    @Test
    fun `day close records the counted cash against the expected`() {
        // Three chai paid in cash: expected cash is 3 × 2000 = 6000 paise.
        settledBill(3, mapOf(PaymentMode.CASH to 6_000))
        assertEquals(6_000L, state.cashSummaryToday()!!.expectedPaise)
        assertFalse(state.dayClosed())

        // Counted 5500 with a padded note; the true result means the close was saved.
        assertTrue(closeDayAndPrint(state, 5_500, " short by 5 ", state.today()))

        val close = state.dayEndHistory().single()
        assertEquals(6_000L, close.expected_paise)
        assertEquals(5_500L, close.counted_paise)
        // The note is stored trimmed.
        assertEquals("short by 5", close.note)
        // 5500 − 6000 = −500 paise reads as short by ₹5.00.
        assertEquals("Short ₹5.00", Strings.cashDifference(close.counted_paise!! - close.expected_paise))
        assertTrue(state.dayClosed())

        // A second close the same day is refused and leaves the first one as it was.
        state.closeDay(6_000, "")
        assertEquals(listOf(close), state.dayEndHistory())
    }
}
