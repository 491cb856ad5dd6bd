/*
 * Shows one report at a time for a date range and lets it be exported as CSV, or also as XLSX on
 * wide windows. The report id lives in PosState.selectedReport and the range lives in local
 * remembered state; state.report builds the Report from these. The layout depends on the width:
 * below compactWidth there is a dropdown with a flowing row of controls, otherwise a left list
 * with a header row. ReportTable and ReportRow share one column rule (TEXT columns take weight 2
 * and start alignment, all other types take weight 1 and end alignment), so header cells and row
 * cells line up.
 */
package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Dp
import com.pos.core.data.CellType
import com.pos.core.data.Report
import com.pos.core.data.ReportId
import java.time.LocalDate

@Composable
fun ReportsScreen(state: PosState) {
    val today = state.today()
    val selected = state.selectedReport
    // from and to both start at today, so the first range is a single day; remember has no key
    // here, so a later change of today leaves the picked range as it is.
    var from by remember { mutableStateOf(today) }
    var to by remember { mutableStateOf(today) }
    val dayBills = state.dayBills // recompute when the day's bills change
    // The result can be null; when it is, every export button is disabled and no table is drawn.
    // It is cached until selected, from, to or the dayBills reference changes.
    val report = remember(selected, from, to, dayBills) {
        state.report(selected, from, to)
    }

    // Applies a picked date range.
    fun pick(f: LocalDate, t: LocalDate) {
        // Both ends change in the same call, so the next recomposition computes the report once
        // for the new pair.
        from = f
        to = t
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The comparison is strict, so 699dp is compact and exactly 700dp gets the wide layout.
        val compact = maxWidth < compactWidth
        if (compact) {
            Column(Modifier.fillMaxSize().padding(10.dp)) {
                // Each option pairs an id with its title, in ReportId.entries order. Choosing one
                // writes state.selectedReport, which becomes selected on the next composition.
                Dropdown(
                    Strings.REPORT, ReportId.entries.map { it to Strings.reportTitle(it) },
                    selected, Modifier.fillMaxWidth(),
                ) { state.selectedReport = it }
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    DayToggle(from, to, today, ::pick)
                    DateRangeButton(from, to, today, "date-range", ::pick)
                    // The lambda reads the report captured in this composition, and the let skips
                    // the call while it is null.
                    TextButton(
                        onClick = {
                            report?.let { exportCsv(state, it, ReportFormat.fileName(selected, from, to)) }
                        },
                        enabled = report != null,
                    ) { exportCsvLabel() }
                }
                Spacer(Modifier.height(8.dp))
                if (report != null) {
                    // weight(1f) gives the card the height left in the column. WideTable gets 140
                    // per column, so a 5-column report gets 700.
                    Column(Modifier.fillMaxWidth().weight(1f).card(16, 4).padding(6.dp)) {
                        WideTable(140 * report.columns.size) { ReportTable(report) }
                    }
                }
            }
        } else {
            Row(Modifier.fillMaxSize()) {
                // Left nav list.
                LazyColumn(
                    Modifier.width(240.dp).fillMaxHeight().background(Palette.surface).padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // There is one card per ReportId entry, and clicking a card sets
                    // state.selectedReport.
                    items(ReportId.entries) { id ->
                        ReportNavItem(id, selected, state)
                    }
                }
                // Main report area.
                Column(Modifier.weight(1f).padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The title takes only the width the buttons leave, so they stay on screen.
                        Box(Modifier.weight(1f)) {
                            PageTitle(Strings.reportTitle(selected))
                        }
                        DayToggle(from, to, today, ::pick)
                        DateRangeButton(from, to, today, "date-range", ::pick)
                        // XLSX export goes through state.exportReport with the current range and
                        // is offered only in this layout.
                        BigButton(
                            Strings.EXPORT_XLSX,
                            { report?.let { state.exportReport(it, from, to) } },
                            enabled = report != null,
                        )
                        TextButton(
                            onClick = {
                                report?.let { exportCsv(state, it, ReportFormat.fileName(selected, from, to)) }
                            },
                            enabled = report != null,
                        ) { exportCsvLabel() }
                    }
                    Spacer(Modifier.height(10.dp))
                    if (report != null) {
                        // Here the table sits directly in the card, without WideTable.
                        Column(Modifier.fillMaxWidth().card(16, 4).padding(8.dp)) {
                            ReportTable(report)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReportTable(report: Report) {
    // With columns TEXT, then two non-TEXT ones, the weights are 2, 1, 1, so the text column gets
    // half the row width.
    fun weight(type: CellType): Float = if (type == CellType.TEXT) 2f else 1f

    fun align(type: CellType): TextAlign =
        if (type == CellType.TEXT) TextAlign.Start else TextAlign.End

    Row(
        Modifier.fillMaxWidth()
            .background(Palette.segment, RoundedCornerShape(10.dp)).padding(10.dp),
    ) {
        report.columns.forEach { c ->
            Text(
                Strings.columnTitle(c.key),
                Modifier.weight(weight(c.type)).padding(horizontal = 6.dp),
                fontWeight = FontWeight.Bold,
                textAlign = align(c.type),
            )
        }
    }
    // The header stays visible and this message sits above an empty list.
    if (report.rows.isEmpty()) {
        Text(Strings.NO_ROWS, Modifier.padding(16.dp), color = Palette.muted)
    }
    LazyColumn {
        // Each row is a list indexed by column position and is drawn with the same weights as the
        // header.
        items(report.rows) { row -> ReportRow(report, row) }
    }
}

// One entry of the report category list; the selected report is highlighted.
@Composable
private fun ReportNavItem(id: ReportId, selected: ReportId, state: PosState) {
    // Selection only changes the background colour; every item stays clickable.
    val active = id == selected
    Card(onClick = { state.selectedReport = id }, modifier = Modifier.fillMaxWidth()) {
        Text(
            Strings.reportTitle(id),
            Modifier.fillMaxWidth()
                .background(if (active) Palette.segment else Palette.surface)
                .padding(12.dp),
        )
    }
}

// Label of the CSV export button.
@Composable
private fun exportCsvLabel() {
    Text("CSV")
}

private fun exportCsv(state: PosState, report: Report, defaultName: String) {
    try {
        // When saveFile returns null the function returns with no notification.
        val path = saveFile(Strings.SAVE_CSV, defaultName) { file ->
            file.writeText(ReportFormat.csv(report), Charsets.UTF_8)
        } ?: return
        // The message is built from the path that saveFile returned.
        state.notify(Strings.exported(path))
    } catch (e: Exception) {
        // Any exception from saving or writing becomes a notification, and toString stands in when
        // the message is null.
        state.notify(e.message ?: e.toString())
    }
}

/** Below this width the report list turns into a dropdown. */
private val compactWidth: Dp = 700.dp

/** One row of a report, laid out like the header in [ReportTable]. */
@Composable
private fun ReportRow(report: Report, row: List<Any?>) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
        // The index i picks this column's cell out of row, and c.type decides how
        // ReportFormat.display formats it.
        report.columns.forEachIndexed { i, c ->
            val text = c.type == CellType.TEXT
            // These weights and alignments repeat ReportTable's weight and align helpers and must
            // stay in step with them, or the cells drift from the headers.
            Text(
                ReportFormat.display(row, i, c.type),
                Modifier.weight(if (text) 2f else 1f).padding(horizontal = 6.dp),
                textAlign = if (text) TextAlign.Start else TextAlign.End,
            )
        }
    }
}
