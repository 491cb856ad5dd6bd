package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import com.pos.core.data.CellType
import com.pos.core.data.Report
import com.pos.core.data.ReportId
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.LocalDate

@Composable
fun ReportsScreen(state: PosState) {
    val today = state.today()
    val selected = state.selectedReport
    // The range starts at today and is kept across recompositions. remember has no key, so it is
    // not reset if today changes later.
    var from by remember { mutableStateOf(today) }
    var to by remember { mutableStateOf(today) }

    // Both range controls set from and to together through this one call.
    fun pick(f: LocalDate, t: LocalDate) {
        from = f
        to = t
    }

    // dayBills is a key so the report is rebuilt when bills change, not only when the report or
    // range changes. A null report hides the table and disables both exports.
    val report = remember(selected, from, to, state.dayBills) {
        state.report(selected, from, to)
    }
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // report category list
        LazyColumn(
            Modifier.width(240.dp).fillMaxHeight().background(Palette.surface).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            items(ReportId.entries) { id ->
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
        }
        Column(Modifier.weight(1f).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PageTitle(Strings.reportTitle(selected))
                Spacer(Modifier.weight(1f))
                DayToggle(from, to, today, ::pick)
                DateRangeButton(from, to, today, "date-range", ::pick)
                BigButton("Export Excel", { report?.let { state.exportReport(it, from, to) } }, enabled = report != null)
                TextButton(
                    onClick = {
                        report?.let {
                            exportCsv(state, it, ReportFormat.fileName(selected, from, to))
                        }
                    },
                    enabled = report != null,
                ) { Text("CSV") }
            }
            Spacer(Modifier.height(10.dp))
            if (report != null) {
                Column(Modifier.fillMaxWidth().card(16, 4).padding(8.dp)) {
                    ReportTable(report)
                }
            }
        }
    }
}

@Composable
private fun ReportTable(report: Report) {
    // With one text and two number columns the widths split 50/25/25.
    fun weight(type: CellType) = if (type == CellType.TEXT) 2f else 1f      // text wider than numbers

    fun align(type: CellType) = if (type == CellType.TEXT) TextAlign.Start else TextAlign.End  // numbers right-align

    Row(
        Modifier.fillMaxWidth().background(Palette.segment, RoundedCornerShape(10.dp)).padding(10.dp),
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
    // The header row stays visible above the empty message.
    if (report.rows.isEmpty()) Text("No data for this period", Modifier.padding(16.dp), color = Palette.muted)
    LazyColumn {
        items(report.rows) { row -> ReportRow(row, report) }
    }
}

/** Asks for a target file with the native save dialog and writes the report there as CSV. */
private fun exportCsv(state: PosState, report: Report, defaultName: String) {
    try {
        // The cast picks the Frame constructor overload. A plain null would be ambiguous between
        // the Frame and Dialog overloads, and leaves the dialog without a parent.
        val dialog = FileDialog(null as Frame?, "Save report as CSV", FileDialog.SAVE).apply {
            file = defaultName
            // The save dialog is modal, so this blocks until the user closes it.
            isVisible = true
        }
        val name = dialog.file ?: return  // user cancelled
        // For example, "sales" becomes "sales.csv". The check is case-sensitive, so "sales.CSV"
        // becomes "sales.CSV.csv".
        val target = File(dialog.directory, if (name.endsWith(".csv")) name else "$name.csv")
        target.writeText(ReportFormat.csv(report), Charsets.UTF_8)
        state.notify(Strings.exported(target.absolutePath))
    } catch (e: Exception) {
        // Dialog and write failures become a notification instead of escaping the click handler.
        // The message may be null, so toString is the fallback.
        state.notify(e.message ?: e.toString())
    }
}
