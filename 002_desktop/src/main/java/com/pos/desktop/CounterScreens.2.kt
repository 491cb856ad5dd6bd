package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pos.core.data.CashEntryType

/** Expenses, withdrawals and cash top-ups. */
@Composable
fun CashFlowScreen(state: PosState) {
    // Keyed on Unit, so cash data reloads once each time this screen enters composition.
    LaunchedEffect(Unit) { state.reloadCash() }
    val adding = remember { mutableStateOf<CashEntryType?>(null) }
    val c = state.cashSummary
    Column(
        Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PageTitle(Strings.TAB_CASH)
            Spacer(Modifier.weight(1f))
            CashEntryType.entries.forEach { type ->
                BigButton(Strings.cashEntryType(type), { adding.value = type })
            }
        }
        // The stats row is left out until a cash summary has loaded.
        c?.let {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CashStat(Strings.CASH_SALES, it.cashSalesPaise)
                CashStat(Strings.TOPUP, it.topUpsPaise)
                // Expenses and withdrawals are negated so they display as outflows, in red.
                CashStat(Strings.EXPENSE, -it.expensesPaise)
                CashStat(Strings.WITHDRAWAL, -it.withdrawalsPaise)
                CashStat("Cash that should be in the drawer", it.expectedPaise, strong = true)
            }
        }
        SectionTitle(Strings.CASH_TODAY)
        if (state.cashEntries.isEmpty()) {
            Text("No expenses, withdrawals or top-ups today", color = Palette.muted)
        }
        LazyColumn(Modifier.weight(1f)) {
            cashFlowItems(state, this)
        }
    }

    // amount and note are remembered inside this block, so closing the dialog forgets them and the
    // next entry starts with empty fields.
    adding.value?.let { type ->
        val amount = remember { mutableStateOf("") }
        val note = remember { mutableStateOf("") }
        // Null when the text does not parse; Save stays disabled until this is above zero.
        val paise = parseRupees(amount.value)
        EditDialog(
            title = Strings.cashEntryType(type),
            // An expense needs a note saying what the money was spent on.
            canSave = paise != null && paise > 0 &&
                (type != CashEntryType.EXPENSE || note.value.isNotBlank()),
            onDismiss = { adding.value = null },
            onSave = {
                paise?.let { p -> state.addCashEntry(type, p, note.value) }
                adding.value = null
            },
        ) { cashEntryFields(amount, note) }
    }
}

@Composable
private fun CashStat(label: String, paise: Long, strong: Boolean = false) {
    CapturedValue(
        label = label,
        value = if (paise < 0) "-${formatPaise(-paise)}" else formatPaise(paise),
        modifier = Modifier.width(96.dp),
        labelAlpha = 0.6f,
        valueColor = when {
            // Negative wins over strong, so a negative drawer total shows in the error colour
            // rather than the primary one.
            paise < 0 -> Palette.error
            strong -> Palette.primary
            else -> Color.Unspecified
        },
        compact = true,
        strong = strong,
    )
}
