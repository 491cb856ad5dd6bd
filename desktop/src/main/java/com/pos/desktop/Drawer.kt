package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.ReportId

/**
 * The drawer's entries the signed-in role may use. Each shares the role limit of its tab (Configuration: Settings,
 * Day End: Cash flow, Reports: Reports); Check for Updates and Help are for everyone.
 */
internal fun drawerEntries(state: PosState): List<String> {
    val tabs = visibleTabs(state).map { it.title }
    return mapOf(
        Strings.CONFIGURATION to Strings.TAB_SETTINGS, Strings.DAY_END to Strings.TAB_CASH,
        Strings.TAB_REPORTS to Strings.TAB_REPORTS, Strings.CHECK_UPDATES to null, Strings.HELP to null,
    ).filterValues { it == null || it in tabs }.keys.toList()
}

/** A pick in the drawer's report list: the Reports tab, on [id]. */
internal fun openReport(state: PosState, id: ReportId) {
    state.selectedReport = id
    state.screen = Strings.TAB_REPORTS
}

/** The about lines: the outlet's Ref ID, the app version and the signed-in biller. */
internal fun aboutLines(state: PosState) =
    listOf(Strings.refId(state.refId), Strings.version(thisDevice().appVersion), Strings.billerName(state.actor))

/** The menu drawer: the about lines over [drawerEntries]; Reports expands to the report list. [close] shuts it. */
@Composable
internal fun DrawerPanel(state: PosState, close: () -> Unit) {
    var reportsOpen by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<String?>(null) }
    ModalDrawerSheet(Modifier.width(300.dp).testTag(Tags.DRAWER_PANEL)) {
        Column(Modifier.fillMaxWidth().background(Palette.DrawerHeader).padding(16.dp)) {
            Text(Strings.APP_TITLE, color = Palette.OnTopBar, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            aboutLines(state).forEach { Text(it, color = Palette.OnTopBar, fontSize = 13.sp) }
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
            drawerEntries(state).forEach { label ->
                val reports = label == Strings.TAB_REPORTS
                NavigationDrawerItem(
                    { Text(label) }, reports && reportsOpen,
                    onClick = {
                        when (label) {
                            Strings.TAB_REPORTS -> reportsOpen = !reportsOpen
                            Strings.CONFIGURATION -> state.screen = Strings.TAB_SETTINGS
                            Strings.CHECK_UPDATES -> state.message = Strings.updateStatus(thisDevice().appVersion)
                            else -> dialog = label
                        }
                        if (!reports) close()
                    },
                    modifier = if (reports) Modifier.testTag(Tags.DRAWER_REPORTS_EXPAND) else Modifier,
                )
                if (reports && reportsOpen) ReportId.entries.forEach { id ->
                    NavigationDrawerItem(
                        { Text(Strings.reportTitle(id), fontSize = 13.sp) }, false,
                        onClick = { openReport(state, id); close() }, Modifier.padding(start = 16.dp),
                    )
                }
            }
        }
    }
    when (dialog) {
        Strings.DAY_END -> DayCloseDialog(state) { dialog = null; state.reloadCash() }
        Strings.HELP -> HelpDialog { dialog = null }
    }
}

/** Help & support: what to call about and the support phone. */
@Composable
private fun HelpDialog(onClose: () -> Unit) = AlertDialog(
    onDismissRequest = onClose,
    confirmButton = { TextButton(onClose) { Text(Strings.CLOSE) } },
    title = { Text(Strings.HELP_TITLE) },
    text = {
        Column {
            Text(Strings.HELP_TEXT)
            Text(Strings.CALL_SUPPORT, Modifier.padding(top = 12.dp), fontWeight = FontWeight.SemiBold)
            Text(Strings.SUPPORT_PHONE, fontWeight = FontWeight.Bold, color = Palette.brand)
        }
    },
)
