package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.CustomerHistory
import com.pos.core.data.CustomerStatement
import java.time.LocalDate

// Body of the customer account dialog: the tab choice, then the due and payment,
// ledger, statement or orders panel for the selected tab, and a dismiss button.
@Composable
private fun CustomerAccountContent(
    title: String,
    state: PosState,
    customerId: Long,
    statement: CustomerStatement?,
    tabState: MutableState<Int>,
    versionState: MutableState<Int>,
    today: LocalDate,
    fromState: MutableState<LocalDate>,
    toState: MutableState<LocalDate>,
    history: CustomerHistory?,
    onDismiss: () -> Unit
) {
    Column(
        Modifier.widthIn(max = 880.dp).fillMaxWidth().card(22, 8).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            Strings.khataTitle(title),
            color = Palette.TopBar,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys 0 to 3 must match the tab checks below; any other value shows only the title,
            // the tab choice and the dismiss button.
            Choice(
                listOf(
                    0 to Strings.DUE_TAB,
                    1 to Strings.KHATA,
                    2 to Strings.STATEMENT,
                    3 to Strings.ORDERS
                ),
                tabState.value
            ) {
                tabState.value = it
            }
            if (tabState.value == 0) {
                DueAndPaymentTab(
                    state,
                    customerId,
                    title,
                    versionState.value
                ) {
                    // Both the due tab and the ledger tab receive versionState.value, so bumping
                    // it after a payment changes what they are passed and lets the ledger pick up
                    // the new entry.
                    versionState.value = versionState.value + 1
                }
            }
            if (tabState.value == 1) {
                LedgerTab(state, customerId, versionState.value)
            }
            if (tabState.value == 2) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both ends are written together so the statement never sees a new start
                    // paired with an old end.
                    DateRangeButton(fromState.value, toState.value, today, "date-range") { f, t ->
                        fromState.value = f
                        toState.value = t
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(
                        onClick = { state.exportStatement(customerId, fromState.value, toState.value) },
                        Modifier.testTag("statement-excel")
                    ) {
                        ExcelButtonContent()
                    }
                }
                // While the statement is null, only the range bar and export button are shown,
                // with no table or totals.
                if (statement != null) {
                    // The 70 dp and 110 dp header widths must stay equal to the row widths below,
                    // or the columns stop lining up.
                    Row(
                        Modifier.fillMaxWidth().background(Palette.Segment, RoundedCornerShape(10.dp)).padding(6.dp)
                    ) {
                        Text(
                            Strings.ITEM,
                            Modifier.weight(1f),
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            Strings.QTY_SHORT,
                            Modifier.width(70.dp),
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            Strings.AMOUNT_RUPEES,
                            Modifier.width(110.dp),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The height cap with scrolling keeps a long item list from pushing the totals
                    // and dismiss button out of the dialog.
                    Column(
                        Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())
                    ) {
                        // The destructuring takes the first three components of each item in
                        // order, so the item type must keep name, quantity and amount in that
                        // order.
                        for ((name, qty, amount) in statement.items) {
                            Row(Modifier.fillMaxWidth().padding(6.dp)) {
                                Text(name, Modifier.weight(1f))
                                Text(qty.toString(), Modifier.width(70.dp))
                                Text(
                                    Strings.rupees(amount),
                                    Modifier.width(110.dp)
                                )
                            }
                        }
                    }
                    HorizontalDivider()
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                        Text(
                            Strings.ORDERS + ": " + statement.orders.size,
                            fontWeight = FontWeight.SemiBold
                        )
                        // All totals are in paise and are formatted as rupees only here.
                        Text(
                            Strings.BILLED + ": " + Strings.rupees(statement.billedPaise),
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            Strings.PAID + ": " + Strings.rupees(statement.paidPaise),
                            color = Palette.Positive,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            Strings.DUE_PENDING + ": " + Strings.rupees(statement.duePaise),
                            color = Palette.OnWarning,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            if (tabState.value == 3) {
                // The height cap with scrolling keeps a long order list inside the dialog.
                Column(
                    Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())
                ) {
                    // A null history shows an empty list instead of failing.
                    val orders = history?.orders ?: emptyList()
                    for (b in orders) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        ) {
                            Text("#" + b.bill_no, fontWeight = FontWeight.Bold, modifier = Modifier.width(70.dp))
                            Text(timeOfDay(b.created_at), Modifier.weight(1f), fontSize = 13.sp)
                            Text(Strings.statusName(b.status), fontSize = 13.sp, modifier = Modifier.width(80.dp))
                            Text(Strings.rupees(b.total_paise), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth()) {
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = { onDismiss() },
                content = { DismissButtonContent() }
            )
        }
    }
}
