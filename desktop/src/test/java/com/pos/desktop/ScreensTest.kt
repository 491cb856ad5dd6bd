/*
 * Renders single screens in a TestScene at the till's width and drives them by typing and
 * clicking, then checks the stored result or the layout. Each test starts with an owner onboarded
 * and signed in by init.
 */
package com.pos.desktop

import com.pos.core.data.OutletProfile
import com.pos.core.data.ReportId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Screens drawn off-screen at the till's 1400 px width and used as a user's clicks and typing would. */
class ScreensTest {
    private val session = TestSession("pos-screens")
    private val state = session.state

    init {
        session.onboard(OutletProfile("Chai Point", ""), "Asha", "1234", askPinOnStart = false)
        check(session.signIn("Asha", "1234"))
    }

    @AfterEach
    fun close() = session.close()

    @Test
    fun loyaltyPointsKeepOnlyTheDigitsTyped() {
        // A taller scene so the settings page's loyalty section is laid out within it.
        TestScene(height = 2400) { SettingsScreen(state) }.use { screen ->
            screen.type("loyalty-earn", "5x")
            screen.click("Save loyalty")
        }
        // "5x" keeps only its digit, so the earn rate is 5.
        assertEquals(5L, state.loyalty().earnPer100)
    }

    @Test
    fun theExportButtonsStayWholeBesideALongReportTitle() {
        TestScene { ReportsScreen(state) }.use { screen ->
            val width = { screen.showing("CSV").boundsInRoot.width to screen.showing(Strings.EXPORT_XLSX).boundsInRoot.width }
            val short = width()
            state.selectedReport = ReportId.CHANNEL_SALES
            // The longer report title does not squeeze the buttons, and CSV still ends within 1400
            // px.
            assertEquals(short, width())
            assertTrue(screen.showing("CSV").boundsInRoot.right <= 1400f)
        }
    }
}
