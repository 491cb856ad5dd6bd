package com.pos.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.db.Cash_entry

// Stable key for cash entry list items.
private fun cashEntryKey(entry: Cash_entry): Any = entry.id

/**
 * Both fields write straight into the caller's state, so the caller owns reading, validating and
 * clearing the values.
 */
@Composable
private fun CashFlowFields(amount: MutableState<String>, note: MutableState<String>) {
    Field(
        amount.value,
        { amount.value = it },
        Strings.AMOUNT_RUPEES,
        Modifier.width(300.dp),
        "cash-entry-amount",
        isNumber = true,
    )
    Field(note.value, { note.value = it }, Strings.NOTE, Modifier.width(300.dp), "cash-entry-note")
}

/**
 * The ColumnScope receiver means this can only be called inside a Column.
 */
@Composable
private fun ColumnScope.CashStatContent(
    label: String,
    paise: Long,
    strong: Boolean,
) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(label, color = Palette.muted, fontSize = 12.sp)
        Text(
            Strings.rupees(paise),
            color =
                when {
                    // Only strong stats are coloured by sign: negative in brand colour, zero or
                    // positive in positive colour. Other stats stay neutral whatever their sign.
                    !strong -> Palette.onSurface
                    paise < 0 -> Palette.brand
                    else -> Palette.positive
                },
            fontSize = if (strong) 22.sp else 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
