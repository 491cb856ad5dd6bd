package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.db.Day_end
import java.time.LocalDate

/**
 * Day end: the drawer cash expected today against the cash counted, the difference (extra or
 * short), today's sales per channel, and the earlier day closes. Closing prints the day-close slip
 * on the bill printer; the slip can be printed again. Opened from the Cash flow screen.
 */
@Composable
fun DayCloseDialog(state: PosState, onDismiss: () -> Unit) {
    val today = state.today()
    // Bumped after a close so the figures and history are read again.
    var version by remember { mutableIntStateOf(0) }
    val summary = remember(version) { state.cashSummaryToday() }
    val channels = remember(version) { state.channelTotalsToday() }
    val history = remember(version) { state.dayEndHistory() }
    val closed = remember(version) { state.dayClosed() }
    var counted by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val countedPaise = if (counted.isBlank()) null else parseRupees(counted)
    val expected = summary?.expectedPaise ?: 0L

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Strings.dayEndTitle(Strings.dayLabel(today))) },
        text = {
            Column(
                Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                channels.forEach { c ->
                    Text(
                        Strings.channelLine(Strings.orderTypeName(c.orderType), c.bills, c.grossPaise),
                        Modifier.testTag(Tags.dayEndChannel(c.orderType)),
                    )
                }
                Row {
                    Text(Strings.CASH_IN_DRAWER + ": ", fontWeight = FontWeight.SemiBold)
                    Text(Strings.rupees(expected), fontWeight = FontWeight.Bold)
                }
                if (closed) {
                    Text(Strings.DAY_ALREADY_CLOSED, color = Palette.positive, fontWeight = FontWeight.SemiBold)
                } else {
                    Field(
                        counted, { counted = it }, Strings.COUNTED_CASH, Modifier.width(340.dp), Tags.COUNTED_CASH,
                        numeric = true, error = if (counted.isNotBlank() && countedPaise == null) Strings.INVALID_NUMBER else null,
                    )
                    countedPaise?.let { c ->
                        Text(
                            Strings.cashDifference(c - expected),
                            color = if (c >= expected) Palette.positive else Palette.danger,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Field(note, { note = it }, Strings.NOTE_OPTIONAL, Modifier.width(360.dp))
                }
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                SectionTitle(Strings.DAY_END_HISTORY)
                if (history.isEmpty()) Text(Strings.NO_DAY_ENDS, color = Palette.muted)
                history.forEach { DayEndRow(it) }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                state.devices?.let { devices ->
                    TextButton({ devices.printDayClose(today) }, Modifier.testTag(Tags.PRINT_DAY_CLOSE)) { Text(Strings.DAY_CLOSE) }
                }
                Button(
                    onClick = {
                        if (closeDayAndPrint(state, countedPaise, note, today)) {
                            counted = ""
                            note = ""
                        }
                        version++
                    },
                    enabled = !closed && (counted.isBlank() || countedPaise != null),
                    modifier = Modifier.testTag(Tags.CLOSE_DAY),
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.brand),
                ) { Text(Strings.CLOSE_DAY) }
            }
        },
        dismissButton = { TextButton(onDismiss) { Text(Strings.CLOSE) } },
    )
}

/**
 * Closes today with the counted cash (null = not counted) and, once it is closed, prints the
 * day-close slip. Returns whether the day is now closed.
 */
internal fun closeDayAndPrint(state: PosState, countedPaise: Long?, note: String, today: LocalDate): Boolean {
    val wasClosed = state.dayClosed()
    state.closeDay(countedPaise, note.trim())
    val closed = state.dayClosed()
    // Printed only by the press that closed the day.
    if (closed && !wasClosed) state.devices?.printDayClose(today)
    return closed
}

/** One earlier close: day, expected, counted, extra/short and who closed it. */
@Composable
private fun DayEndRow(d: Day_end) {
    val counted = d.counted_paise
    Column(Modifier.padding(vertical = 2.dp)) {
        Text(d.day, fontWeight = FontWeight.SemiBold)
        Text(
            listOfNotNull(
                Strings.EXPECTED + " " + Strings.rupees(d.expected_paise),
                if (counted != null) Strings.COUNTED + " " + Strings.rupees(counted) else Strings.NOT_COUNTED,
                counted?.let { Strings.cashDifference(it - d.expected_paise) },
                Strings.CLOSED_BY + ": " + d.closed_by,
                d.note.takeIf { it.isNotBlank() },
            ).joinToString(" · "),
            color = Palette.muted,
            fontSize = 13.sp,
        )
    }
}
