package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.cloud.QrLinks

/**
 * Body of the QR setup dialog: a tab choice between the table QR codes and the
 * guests list, the self-ordering switch, and one QR row per table once links exist.
 */
@Composable
private fun qrSetupDialogContent(guests: List<QrCustomers>, state: PosState, cloud: CloudSession?, on: Boolean, links: QrLinks?, tab: MutableState<Int>) {
    Column(
        Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .heightIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Tab value 0 is the QR codes list and 1 is the guests list; the guests tab label carries
        // the current guest count.
        Choice(
            items = listOf(0 to Strings.QR_CODES_TAB, 1 to Strings.qrGuestsTab(guests.size)),
            selected = tab.value,
            onSelect = { tab.value = it },
        )
        // Any tab value other than 1 falls through to the QR codes view.
        if (tab.value == 1) {
            QrGuests(state, guests)
        } else {
            // The warning shows only when a cloud session exists and refuses QR; with no session
            // it stays hidden.
            if (cloud != null && !cloud.qrAllowed) {
                Text(
                    "QR ordering is not active for your account. Call Brightdesk to activate it.",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Palette.warning, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                        .testTag("qr-not-allowed"),
                    color = Palette.onWarning,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                "Every table gets its own QR code. Guests scan it, see your menu and " +
                    "order; the order appears here on that table. The outside QR is for " +
                    "guests in a car or standing outside.",
                color = Palette.muted,
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Palette.fieldFill, RoundedCornerShape(14.dp))
                    .border(1.dp, Palette.fieldBorder, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Guests can order by scanning the QR", color = Palette.topBar, fontWeight = FontWeight.SemiBold)
                    Text("Turn off any time; the QR codes stay the same.", color = Palette.muted, fontSize = 12.sp)
                }
                // Keyed on state so the Switch gets the same callback across recompositions and a
                // new one only when state changes.
                val onToggle = remember(state) { { value: Boolean -> state.setQrEnabled(value) } }
                Switch(
                    checked = on,
                    onCheckedChange = onToggle,
                    modifier = Modifier.testTag("qr-switch"),
                )
            }

            // The waiting message needs the switch on, no links yet, and a session that allows QR;
            // a null session shows nothing here.
            if (on && links == null && cloud?.qrAllowed == true) {
                Text("Getting your QR codes… (needs internet)", color = Palette.muted)
            }
            // Rows need both the switch on and links present; turning the switch off hides them.
            if (on && links != null) {
                // Only the outside QR gets a rendered preview; table rows render on demand.
                val preview = remember(links) { links.url(0L)?.let { qrBitmap(it, 220) } }
                // Id 0L is the outside QR; table rows pass their own id and no preview.
                QrRow(state, links, 0L, Strings.QR_OPEN_ORDER, "Guest gives car number, colour or where they are", preview)
                for (t in state.tables) {
                    QrRow(state, links, t.id, Strings.table(t.name), t.area, null)
                }
            }
        }
    }
}
