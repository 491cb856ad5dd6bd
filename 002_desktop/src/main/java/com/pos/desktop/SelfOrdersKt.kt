package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.SelfOrderView

// One card per self-order, with its header, guest line, items, note, total and
// the reject and accept buttons.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SelfOrdersStrip(state: PosState, now: Long) {
    // Confirmed orders come first, then pending ones, and the cards follow that order.
    val orders = state.confirmedSelfOrders + state.pendingSelfOrders
    // The order being rejected right now, if any.
    var rejecting by remember { mutableStateOf<SelfOrderView?>(null) }
    FlowRow(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        orders.forEach { o ->
            Column(
                Modifier
                    .width(330.dp)
                    .card(16, 3)
                    .padding(14.dp)
                    .testTag(Tags.qrOrder(o.order.remote_id)),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The place takes the spare width, so the elapsed-minutes text stays at the
                    // right edge.
                    Text(state.selfOrderPlace(o), Modifier.weight(1f),
                        color = Palette.topBar, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    // Minutes since the order was placed, never negative.
                    Text(
                        Strings.minutes((now - o.order.created_at).coerceAtLeast(0) / 60_000),
                        color = Palette.muted, fontSize = 12.sp)
                }
                Text(Strings.guestLine(o.order.customer_name, o.order.phone),
                    color = Palette.strong, fontSize = 13.sp)
                // Orders without a table show the car colour and spot that are filled in.
                if (o.order.table_id == null) {
                    // Blank fields are dropped so no stray separator shows: colour "Red" with a
                    // blank spot prints just "Red", and both blank prints no line.
                    val car = listOf(o.order.car_colour, o.order.spot).filter { it.isNotBlank() }
                    if (car.isNotEmpty()) {
                        Text(car.joinToString(" · "), color = Palette.strong, fontSize = 13.sp)
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Palette.line)
                o.lines.forEach { l ->
                    Text(Strings.qtyTimes(l.qty, l.name), color = Palette.onSurface, fontSize = 14.sp)
                }
                // A note that is empty or only whitespace shows no highlighted box.
                if (o.order.note.isNotBlank()) {
                    Text(o.order.note,
                        Modifier.fillMaxWidth()
                            .background(Palette.warning, RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = Palette.onWarning, fontSize = 13.sp)
                }
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                    Text(Strings.TOTAL, Modifier.weight(1f), color = Palette.muted)
                    // The total is kept to one line, and the label's weight pushes it to the right
                    // edge.
                    Text(Strings.rupees(o.order.total_paise), maxLines = 1,
                        color = Palette.topBar, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
                Row(Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Reject only keeps the tapped order in `rejecting` and makes no state call
                    // here.
                    OutlinedButton(onClick = { rejecting = o },
                        Modifier.height(40.dp)
                            .testTag(Tags.qrReject(o.order.remote_id)),
                        shape = RoundedCornerShape(20.dp)) {
                        // The 18dp box centres a 12×2dp red bar that serves as the reject mark
                        // beside the label.
                        Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                            Box(Modifier.size(12.dp, 2.dp).background(Palette.critical, RoundedCornerShape(1.dp)))
                        }
                        Text("Reject")
                    }
                    Gap(8)
                    // Accept acts at once with no confirming step, and its weight lets it take the
                    // width that Reject leaves over.
                    Button(onClick = { state.acceptSelfOrder(o) }, Modifier.weight(1f)
                        .height(40.dp)
                        .testTag(Tags.qrAccept(o.order.remote_id)),
                        shape = RoundedCornerShape(20.dp)) {
                        Text("Accept", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
