package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.SelfOrderView

// Draws the self-order QR strip: a header with a count badge, and a wrapping
// list of the pending self orders.
@Composable
fun SelfOrdersStrip(state: PosState) {
    val orders = state.selfOrders
    // An empty list draws nothing, not even an open reject dialog. Because this return comes
    // before the remember below, the pending rejection is dropped when the list empties and starts
    // as null when orders come back.
    if (orders.isEmpty()) return

    // The order being rejected — null while no dialog is open.
    val rejecting = remember { mutableStateOf<SelfOrderView?>(null) }
    // The dialog keeps the order it was opened for, so confirming rejects that id even if the list
    // has changed since. Both confirm and dismiss close the dialog; only confirm rejects.
    rejecting.value?.let { pending ->
        RejectSelfOrderDialog(
            onDismiss = { rejecting.value = null },
            onConfirm = { reason ->
                state.rejectSelfOrder(pending.id, reason)
                rejecting.value = null
            },
        )
    }

    // QR-order cards — one per pending self order, each showing how long ago
    // the order came in, measured against this clock reading.
    val now = System.currentTimeMillis()
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Palette.brandSoft, RoundedCornerShape(18.dp))
            .border(1.dp, Palette.brand.copy(alpha = 0.25f), RoundedCornerShape(18.dp))
            .padding(14.dp)
            .testTag("qr-strip"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(30.dp).background(Palette.brand, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Phone, null, modifier = Modifier.size(16.dp), tint = Palette.onTopBar)
            }
            Gap(10)
            Text(Strings.QR_NEW_TITLE, color = Palette.topBar, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Gap(8)
            // The badge shows how many orders are pending. Three orders show "3".
            Text(
                orders.size.toString(),
                modifier = Modifier.background(Palette.brand, RoundedCornerShape(10.dp))
                    .padding(horizontal = 8.dp, vertical = 1.dp),
                color = Palette.onTopBar,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each card is a fixed 320 dp wide, so the row wraps to as many cards per line as fit.
            orders.forEach { order ->
                Column(
                    modifier = Modifier.width(320.dp).background(Palette.surface, RoundedCornerShape(14.dp))
                        .border(1.dp, Palette.border, RoundedCornerShape(14.dp))
                        .testTag("qr-card")
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            order.table,
                            modifier = Modifier.background(Palette.chrome, RoundedCornerShape(6.dp))
                                .padding(horizontal = 7.dp, vertical = 1.dp),
                            color = Palette.onTopBar,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Gap(8)
                        // Long customer names are cut to one line so the time label stays on the
                        // same row.
                        Text(order.customer, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        Spacer(Modifier.weight(1f))
                        // Every card is measured against the single clock reading taken above. The
                        // ages shown here only change when this strip recomposes, since nothing in
                        // it reruns on a timer.
                        Text(com.pos.core.util.timeAgo(order.createdAtMillis, now), color = Palette.textMute, fontSize = 11.sp)
                    }
                    // Shows the customer's call-waiter request on the card.
                    if (order.callWaiter) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Notifications, null, modifier = Modifier.size(11.dp), tint = Palette.warning)
                            Gap(3)
                            Text(Strings.QR_CALL_WAITER, color = Palette.warning, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // When the customer has called a waiter, the age line also carries a bell.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (order.callWaiter) {
                            Icon(Icons.Filled.Notifications, null, modifier = Modifier.size(11.dp), tint = Palette.warning)
                            Gap(4)
                        }
                        Text(order.age, color = Palette.textMute, fontSize = 11.sp)
                    }
                    FlowRow(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        order.items.forEach { item ->
                            Text("· ${item.qty}x ${item.name}", color = Palette.text, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                    // Surcharges and discounts.
                    order.surcharges.forEach { entry ->
                        Text(
                            "+ ${entry.label} (${formatCents(entry.amountCents)})",
                            color = Palette.brand,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                    // The minus sign comes from the prefix. formatCents gets the stored amount as
                    // it is, the same as for surcharges above.
                    order.discounts.forEach { entry ->
                        Text(
                            "− ${entry.label} (${formatCents(entry.amountCents)})",
                            color = Palette.danger,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                    // A note of only whitespace counts as blank and is hidden.
                    if (order.notes.isNotBlank()) {
                        Text(
                            "${Strings.QR_NOTES} ${order.notes}",
                            color = Palette.brand,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This count is the number of item lines, not the sum of their quantities.
                        // For example, 2x Cola plus 1x Burger reads "2 · " followed by the total.
                        Text(
                            "${order.items.size} · ${formatCents(order.totalCents)}",
                            modifier = Modifier.weight(1f),
                            color = Palette.primary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Reject does not touch the order directly. It only opens the reason
                        // dialog, and the rejection happens when that dialog is confirmed.
                        PearlButton(
                            Strings.QR_REJECT,
                            { rejecting.value = order },
                            height = 34.dp,
                            horizontalPadding = 12.dp,
                            contentPadding = PaddingValues(999.dp),
                            containerColor = Palette.dangerSoft,
                            textColor = Palette.danger,
                            modifier = Modifier.testTag("qr-reject"),
                        )
                        // Approve acts at once, with no confirmation step.
                        PearlButton(
                            Strings.QR_APPROVE,
                            { state.approveSelfOrder(order.id) },
                            height = 34.dp,
                            horizontalPadding = 12.dp,
                            contentPadding = PaddingValues(999.dp),
                            containerColor = Palette.primary,
                            textColor = Palette.pearl,
                            modifier = Modifier.testTag("qr-approve"),
                        )
                    }
                }
            }
        }
    }
}
