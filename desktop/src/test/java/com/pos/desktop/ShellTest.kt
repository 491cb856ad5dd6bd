/*
 * Tests the app shell around sign-in through a PosState from TestSession: onboarding, PIN login
 * and refusal, which tabs and drawer entries each role sees, the about lines, opening a report,
 * and switching language. No user exists until a test calls onboard, so each test first creates
 * the owner and then signs in as its case needs.
 */
package com.pos.desktop

import com.pos.core.data.OutletProfile
import com.pos.core.data.ReportId
import com.pos.core.data.Role
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShellTest {
    private val session = TestSession("pos-shell")
    private val state = session.state

    @AfterEach
    fun close() = session.close()

    /**
     * Asks for the PIN on start, so nobody is signed in after onboarding.
     */
    private fun onboard() = session.onboard(OutletProfile("Chai Point", ""), "Asha", "1234", askPinOnStart = true)

    @Test
    fun onboardingCreatesTheOwnerWhoSignsInWithThePin() {
        assertFalse(state.hasUsers)
        onboard()
        assertTrue(state.hasUsers)
        // Onboarding creates the owner without signing them in.
        assertNull(state.user)
        val owner = state.loginUsers.single()
        assertTrue(state.login(owner.id, "1234"))
        assertEquals("Asha", state.user?.name)
        assertEquals(Role.OWNER, state.role)
        // The owner sees the Settings tab.
        assertTrue(visibleTabs(state).any { it.title == Strings.TAB_SETTINGS })
    }

    @Test
    fun aCashierDoesNotSeeTheOwnerTabs() {
        onboard()
        state.login(state.loginUsers.single().id, "1234")
        state.addUser("Ravi", Role.CASHIER, "1111")
        state.logout()
        val cashier = state.loginUsers.single { it.name == "Ravi" }
        assertTrue(state.login(cashier.id, "1111"))
        val titles = visibleTabs(state).map { it.title }
        assertTrue(Strings.TAB_CUSTOMERS in titles)
        assertFalse(Strings.TAB_REPORTS in titles)
        assertFalse(Strings.TAB_SETTINGS in titles)
    }

    @Test
    fun theOwnersDrawerHasEveryEntryTheAboutLinesAndOpensAPickedReport() {
        onboard()
        session.signIn("Asha", "1234")
        assertEquals(
            listOf(Strings.CONFIGURATION, Strings.DAY_END, Strings.TAB_REPORTS, Strings.CHECK_UPDATES, Strings.HELP),
            drawerEntries(state),
        )
        // The ref id is seven characters long.
        assertEquals(7, state.refId.length)
        // The about lines give the ref id, the app version and the signed-in biller.
        assertEquals(listOf("Ref ID : ${state.refId}", "Version : 1.0.0", "Biller Name : Asha"), aboutLines(state))
        openReport(state, ReportId.GST)
        assertEquals(Strings.TAB_REPORTS, state.screen)
        assertEquals(ReportId.GST, state.selectedReport)
    }

    @Test
    fun aCashiersDrawerLeavesOutConfigurationAndReports() {
        onboard()
        session.signIn("Asha", "1234")
        state.addUser("Ravi", Role.CASHIER, "1111")
        state.logout()
        session.signIn("Ravi", "1111")
        assertEquals(listOf(Strings.DAY_END, Strings.CHECK_UPDATES, Strings.HELP), drawerEntries(state))
    }

    @Test
    fun switchingTheLanguageKeepsAnOwnerTabOpen() {
        onboard()
        state.login(state.loginUsers.single().id, "1234")
        // screen holds the tab's title text, so switching language must translate it; finally
        // restores English for the last check and the tests after it.
        state.screen = Strings.TAB_SETTINGS
        try {
            state.setHindi(true)
            assertEquals("सेटिंग्स", state.screen)
        } finally {
            state.setHindi(false)
        }
        assertEquals("Settings", state.screen)
    }

    @Test
    fun aWrongPinIsRefused() {
        onboard()
        // A wrong PIN signs no one in, sets the error and leaves no tabs visible.
        assertFalse(state.login(state.loginUsers.single().id, "9999"))
        assertNull(state.user)
        assertEquals(Strings.WRONG_PIN, state.loginError)
        assertTrue(visibleTabs(state).isEmpty())
    }
}
