package com.pos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.pos.core.data.OutletProfile
import com.pos.core.data.ReportId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Screens drawn off-screen at the till's 1400 px width and used through their semantics, as a user's clicks would. */
class ScreensTest {
    private val session = TestSession("pos-screens")
    private val state = session.state

    init {
        session.onboard(OutletProfile("Chai Point", ""), "Asha", "1234", askPinOnStart = false)
        check(session.signIn("Asha", "1234"))
    }

    @AfterEach
    fun close() = session.close()

    private fun show(height: Int, content: @Composable () -> Unit, use: (ImageComposeScene) -> Unit) {
        val scene = ImageComposeScene(1400, height, content = content)
        try {
            scene.render()
            use(scene)
        } finally {
            scene.close()
        }
    }

    /** The drawn node that reads [text], with its clicks merged in as a user sees it. */
    private fun ImageComposeScene.node(text: String): SemanticsNode = semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        .single { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    @Test
    fun loyaltyPointsKeepOnlyTheDigitsTyped() {
        show(2400, { SettingsScreen(state) }) { scene ->
            val earn = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
                .single { it.config.getOrNull(SemanticsProperties.TestTag) == "loyalty-earn" }
            earn.config[SemanticsActions.SetText].action!!(AnnotatedString("5x"))
            scene.render()
            scene.node("Save loyalty").config[SemanticsActions.OnClick].action!!()
        }
        assertEquals(5L, state.loyalty().earnPer100)
    }

    @Test
    fun theExportButtonsStayWholeBesideALongReportTitle() {
        show(900, { ReportsScreen(state) }) { scene ->
            val width = { scene.node("CSV").boundsInRoot.width to scene.node(Strings.EXPORT_XLSX).boundsInRoot.width }
            val short = width()
            state.selectedReport = ReportId.CHANNEL_SALES
            scene.render()
            assertEquals(short, width())
            assertTrue(scene.node("CSV").boundsInRoot.right <= 1400f)
        }
    }
}
