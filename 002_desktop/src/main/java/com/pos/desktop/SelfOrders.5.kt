package com.pos.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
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
import com.pos.core.db.QrCustomers

// ── QR guests ───────────────────────────────────────────────────────────────

/** Everyone who has ordered through the QR code, filtered by the search field.
 *  Tapping a row opens that guest's account. */
@Composable
private fun QrGuests(
    state: PosState,
    guests: List<QrCustomers>,
) {
    var search by remember { mutableStateOf("") }
    var open by remember { mutableStateOf<Pair<Long, String>?>(null) }
    // Dismissing the dialog clears open, which removes the dialog.
    open?.let { (id, name) -> CustomerAccountDialog(state, id, name) { open = null } }

    val q = search.trim().lowercase()
    // Cutoff for the "new" badge, in epoch milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms
    // before now. The 7L keeps the product in Long.
    val weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
    Field(search, { search = it }, Strings.SEARCH_CUSTOMERS, Modifier.fillMaxWidth(), "qr-guest-search")

    // This checks the unfiltered list, so a search with no matches shows an empty list instead of
    // this message.
    if (guests.isEmpty()) {
        Text("No one has ordered by QR yet.", color = Palette.muted)
    }
    for (g in guests.filter {
        // A blank query keeps every guest. The name is lowercased before matching, and the phone
        // is matched against the lowercased query as is.
        q.isEmpty() || (it.name ?: "").lowercase().contains(q) || it.phone.contains(q)
    }) {
        Row(
            Modifier.fillMaxWidth()
                .clickable {
                    // The guest row is matched to a stored customer by phone. When no customer has
                    // that phone, the tap opens nothing.
                    val c = state.customerByPhone(g.phone)
                    if (c != null) open = c.id to c.name.ifBlank { c.phone }
                }
                .padding(horizontal = 6.dp, vertical = 8.dp)
                .testTag(Tags.qrGuest(g.phone)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text((g.name ?: "").ifBlank { g.phone },
                        color = Palette.topBar, fontWeight = FontWeight.SemiBold)
                    // Guests whose first order is within the last week get a "new" badge
                    if ((g.first_at ?: 0) >= weekAgo) {
                        Gap(6); Badge(Strings.QR_NEW_GUEST, Palette.positive)
                    }
                }
                Text("${g.phone} · ${Strings.QR_FIRST_ORDER} ${timeOfDay(g.first_at ?: 0)}",
                    color = Palette.muted, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(Strings.rupees(g.accepted_paise), color = Palette.topBar, fontWeight = FontWeight.Bold)
                Text(Strings.qrOrderCount(g.orders), color = Palette.muted, fontSize = 12.sp)
            }
        }
        HorizontalDivider(color = Palette.line)
    }
}
