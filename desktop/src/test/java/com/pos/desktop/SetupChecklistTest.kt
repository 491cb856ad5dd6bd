/*
 * Tests the setup checklist shown on the Billing view through a PosState from TestSession, with
 * the owner onboarded and signed in before each test. setupSteps reports each step with an id and
 * a done flag, which turns true as menu items, tables, a printer, staff and a first paid bill
 * appear. Other tests check that counter-only, skip and hide choices are kept and bump
 * setupVersion, and that openSetupTarget switches to the right tab and sets the highlight.
 */
package com.pos.desktop

import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.data.PaymentMode
import com.pos.core.data.Role
import com.pos.core.printing.PrinterConfig
import com.pos.core.printing.PrinterRole
import com.pos.core.printing.PrinterType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The Billing view's setup checklist, driven through PosState as startSession builds it. */
class SetupChecklistTest {
    private val session = TestSession("pos-setup")
    private val state = session.state
    private val repo get() = session.repo

    @BeforeEach
    fun owner() {
        session.onboard(OutletProfile("Chai Point", ""), "Asha", "1234", askPinOnStart = true)
        session.signIn("Asha", "1234")
    }

    @AfterEach
    fun close() = session.close()

    /**
     * The ids of the finished steps.
     */
    private fun done(): Set<String> = state.setupSteps().filter { it.done }.map { it.id }.toSet()

    @Test
    fun stepsTurnDoneAsTheirDataAppears() {
        // A new outlet has no steps done.
        assertEquals(emptySet<String>(), done())

        repo.addMenuItem(repo.addCategory("Chai", 1), "Masala chai", 2000, 0, false, code = "MC")
        state.reloadMenu()
        // Adding a menu item marks only the menu step.
        assertEquals(setOf(PosState.SETUP_MENU), done())

        state.addTables("Ground", 2, "T")
        assertTrue(PosState.SETUP_SEATING in done())

        // A saved bill printer counts as the printer step.
        PrinterConfig(type = PrinterType.NETWORK, host = "127.0.0.1").save(repo, PrinterRole.BILL)
        assertTrue(PosState.SETUP_PRINTER in done())

        state.addUser("Ravi", Role.CASHIER, "1111")
        assertTrue(PosState.SETUP_STAFF in done())

        state.chooseOrderType(OrderType.TAKEAWAY)
        state.codeInput = "mc"
        state.addByCode()
        state.pay(mapOf(PaymentMode.CASH to 2000L), print = false)
        // The first paid bill completes the last step.
        assertTrue(state.setupSteps().all { it.done })
    }

    @Test
    fun counterOnlySkipAndHideAreRemembered() {
        // Read first; each of the three calls below raises it by one.
        val version = state.setupVersion
        state.markCounterOnly()
        state.skipStaff()
        assertTrue(state.counterOnly)
        // Counter-only marks seating done and skipping marks staff done, with no tables or users
        // added.
        assertEquals(setOf(PosState.SETUP_SEATING, PosState.SETUP_STAFF), done())
        assertFalse(state.setupHidden)
        state.hideSetup()
        assertTrue(state.setupHidden)
        assertEquals(version + 3, state.setupVersion)
    }

    @Test
    fun aChipOpensTheTabOfItsTargetAndHighlightsIt() {
        openSetupTarget(state, PosState.SETUP_PRINTER)
        // The printer chip opens Settings and highlights the printer section; the staff chip also
        // lands in Settings.
        assertEquals(Strings.TAB_SETTINGS, state.screen)
        assertEquals(PosState.HL_PRINTER, state.highlightTarget)
        openSetupTarget(state, PosState.SETUP_STAFF)
        assertEquals(PosState.HL_STAFF, state.highlightTarget)
        openSetupTarget(state, PosState.SETUP_SEATING)
        assertEquals(Strings.TAB_TABLES, state.screen)
        openSetupTarget(state, PosState.SETUP_MENU)
        assertEquals(Strings.TAB_MENU, state.screen)
        assertEquals(PosState.HL_MENU_ADD, state.highlightTarget)
    }
}
