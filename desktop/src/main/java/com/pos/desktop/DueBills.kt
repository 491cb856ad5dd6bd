package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.CustomerAccount
import com.pos.core.data.PaymentMode
import java.time.Instant
import java.time.ZoneId

/**
 * Due payments: every customer who owes money, oldest due first, with their due orders. A
 * customer's whole due is collected in one press, or their khata opens to take part of it.
 */
@Composable
fun DueBillsDialog(state: PosState, onDismiss: () -> Unit) {
    // Bumped after a collection so the list is read again.
    var version by remember { mutableIntStateOf(0) }
    val accounts = remember(version) { state.customersWithDue() }
    var search by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf(PaymentMode.CASH) }
    var khata by remember { mutableStateOf<CustomerAccount?>(null) }
    val term = search.trim().lowercase()
    val shown = accounts.filter {
        term.isEmpty() || it.customer.name.lowercase().contains(term) || it.customer.phone.contains(term)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Strings.DUE_PAYMENTS_TITLE) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (accounts.isEmpty()) Text(Strings.NO_DUE, color = Palette.muted)
                else Text(Strings.totalDue(accounts.sumOf { it.duePaise }, accounts.size), fontWeight = FontWeight.Bold)
                Field(search, { search = it }, Strings.SEARCH_CUSTOMERS, Modifier.width(320.dp), Tags.DUE_SEARCH)
                Choice(listOf(PaymentMode.CASH, PaymentMode.UPI, PaymentMode.CARD).map { it to Strings.paymentModeName(it) }, mode) { mode = it }
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    shown.forEach { a ->
                        DueCustomerRow(a, onKhata = { khata = a }, onCollectAll = {
                            state.collectAllDue(a.customer.id, mode)
                            version++
                        })
                        HorizontalDivider()
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text(Strings.CLOSE) } },
    )
    khata?.let { a ->
        CustomerAccountDialog(state, a.customer.id, a.customer.name.ifBlank { a.customer.phone }) {
            khata = null
            version++
        }
    }
}

/** One customer who owes: name, since when, the due orders, and the two ways to collect. */
@Composable
private fun DueCustomerRow(a: CustomerAccount, onKhata: () -> Unit, onCollectAll: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag(Tags.dueCustomer(a.customer.id))) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(a.customer.name.ifBlank { a.customer.phone }, fontWeight = FontWeight.SemiBold)
                val since = a.dueSince?.let { Strings.dayLabel(Instant.ofEpochMilli(it).atZone(ZoneId.of("Asia/Kolkata")).toLocalDate()) }
                Text(
                    listOfNotNull(
                        since?.let { Strings.dueSince(a.customer.phone, it) } ?: a.customer.phone,
                        a.promiseDate?.let { Strings.promised(Strings.dayLabel(it)) },
                    ).joinToString(" · "),
                    color = Palette.muted,
                    fontSize = 12.sp,
                )
            }
            Text(Strings.rupees(a.duePaise), Modifier.width(110.dp), fontWeight = FontWeight.Bold, color = Palette.onWarning)
            TextButton(onKhata) { Text(Strings.OPEN_KHATA) }
            OutlinedButton(onClick = onCollectAll, modifier = Modifier.testTag(Tags.collectAllDue(a.customer.id))) {
                Text(Strings.COLLECT_ALL_DUE)
            }
        }
        a.dueBills.forEach { d ->
            Text(
                "#${d.bill.bill_no} · ${timeOfDay(d.bill.created_at)} · ${Strings.rupees(d.duePaise)}",
                Modifier.padding(start = 12.dp).testTag(Tags.dueOrder(d.bill.id)),
                fontSize = 12.sp,
            )
        }
    }
}
