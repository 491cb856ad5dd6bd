package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.db.CustomerSummaries
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The zone is fixed to Asia/Kolkata, so visit times read the same whatever the machine's zone is.
 * An Instant has no zone of its own, so formatting one needs this withZone.
 */
private val dayTime = DateTimeFormatter.ofPattern("dd MMM, hh:mm a").withZone(ZoneId.of("Asia/Kolkata"))

// Customer list with search by name, phone or tags; a chosen customer opens the account dialog.
@Composable
fun CustomersScreen(state: PosState) {
    // Runs once each time the screen enters composition, so the list is refreshed on every visit
    // to this tab.
    LaunchedEffect(Unit) { state.reloadCustomers() }
    var search by remember { mutableStateOf("") }
    var open by remember { mutableStateOf<CustomerSummaries?>(null) }
    // An empty term matches every row. Name and tags are compared in lowercase, while phone is
    // matched as typed.
    val term = search.trim().lowercase()
    val rows = state.customerRows.filter { cs ->
        term.isEmpty() || cs.name.lowercase().contains(term) || cs.phone.contains(term) || cs.tags.lowercase().contains(term)
    }
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PageTitle(Strings.TAB_CUSTOMERS)
            Gap(16)
            Field(search, { search = it }, Strings.SEARCH_CUSTOMERS, Modifier.width(360.dp))
            Spacer(Modifier.weight(1f))
            Text(Strings.customerCount(rows.size), color = Palette.muted)
        }
        Column(modifier = Modifier.weight(1f).fillMaxWidth().card(16, 4).padding(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth().background(Palette.segment, RoundedCornerShape(10.dp)).padding(8.dp)) {
                // These widths must stay equal to the cell widths in each row below, or the
                // headers drift from their columns. Tags is last and has no fixed width.
                val cols = listOf(Strings.CUSTOMER_NAME to 220, Strings.MOBILE to 140, Strings.VISITS_COL to 80, Strings.SPENT to 120, Strings.PAID to 120, Strings.DUE to 110, Strings.ADVANCE to 110, Strings.LAST_VISIT_COL to 170)
                cols.forEach { (name, wd) -> Text(name, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(wd.dp)) }
                Text(Strings.CUSTOMER_TAGS, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Keying by id keeps each row's state tied to its customer while the filter
                // changes, so ids must be unique.
                items(rows, key = { it.id }) { cs ->
                    Row(modifier = Modifier.fillMaxWidth().border(Stroke, Palette.hairline).padding(horizontal = 8.dp, vertical = 7.dp), verticalAlignment = Alignment.Top) {
                        Row(modifier = Modifier.width(220.dp).clickable { open = cs }, verticalAlignment = Alignment.Top) {
                            Row(modifier = Modifier.size(30.dp).clip(CircleShape).background(Palette.fuchsia.copy(alpha = 0.18f)), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                                // A blank name gives an empty avatar, since take(1) on an empty
                                // string returns "".
                                Text(cs.name.take(1).uppercase(), fontWeight = FontWeight.Bold, color = Palette.fuchsia, fontSize = 13.sp)
                            }
                            Gap(8)
                            Column {
                                Text(cs.name, fontWeight = FontWeight.SemiBold)
                                if (cs.awardTitle.isNotBlank()) Text("🎖 " + cs.awardTitle, fontSize = 11.sp, color = Palette.amber, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        Text(cs.phone, modifier = Modifier.width(140.dp), fontSize = 13.sp)
                        Text(cs.visits.toString(), modifier = Modifier.width(80.dp), fontWeight = FontWeight.Bold)
                        Text(Money.rupees(cs.spentPaise), modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Text(Money.rupees(cs.paidPaise), modifier = Modifier.width(120.dp), fontSize = 13.sp, color = Palette.green)
                        // Zero or negative amounts show a dash instead of ₹0.
                        Text(if (cs.duePaise > 0) Money.rupees(cs.duePaise) else "—", modifier = Modifier.width(110.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = if (cs.duePaise > 0) Palette.red else Palette.lighter)
                        Text(if (cs.advancePaise > 0) Money.rupees(cs.advancePaise) else "—", modifier = Modifier.width(110.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = if (cs.advancePaise > 0) Palette.fuchsia else Palette.lighter)
                        // A lastVisitMs of 0 or less means no visit and shows a dash.
                        Text(if (cs.lastVisitMs > 0) dayTime.format(Instant.ofEpochMilli(cs.lastVisitMs)) else "—", modifier = Modifier.width(170.dp), fontSize = 12.sp, color = Palette.muted)
                        Text(cs.tags, fontSize = 12.sp, color = Palette.muted)
                    }
                }
            }
        }
    }
    // The title falls back to the phone when the name is blank. Closing the dialog reloads the
    // list so due and advance totals reflect any payment made.
    open?.let { cs ->
        CustomerAccountDialog(state, cs.id, cs.name.ifBlank { cs.phone }) { open = null; state.reloadCustomers() }
    }
}
