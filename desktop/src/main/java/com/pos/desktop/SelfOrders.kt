package com.pos.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.cloud.QrLinks
import com.pos.core.data.SelfOrderView
import com.pos.core.db.QrCustomers
import java.io.File

private const val NEW_GUEST_DAYS = 7

/**
 * Renders one printable QR card to [dir] as `<label>.png`, labelled with the
 * table's [title] (e.g. "Table 4"). Throws if the QR URLs aren't available
 * yet. Returns the file written.
 */
fun saveQrCard(state: PosState, links: QrLinks, tableId: Long, title: String, dir: File): File {
    // This message is what the print button's toast shows when the URL is missing.
    val url = links.url(tableId)
        ?: throw IllegalArgumentException("Getting your QR codes\u2026 (needs internet)")
    dir.mkdirs()
    // Drops every character except letters, digits, space, underscore and hyphen, so "Table 4/A"
    // becomes "Table 4A". If nothing is left, the table id is used as the file name instead. Two
    // titles that clean to the same name write to the same file, and the later one overwrites the
    // earlier.
    val safeName = title.replace(Regex("[^A-Za-z0-9 _-]"), "").trim()
        .ifBlank { tableId.toString() }
    val out = File(dir, "$safeName.png")
    // A blank outlet name falls back to a fixed brand label on the card.
    writeQrCardPng(state.outlet.name.ifBlank { "Cafelane" }, title, url, out)
    return out
}

/** Renders a QR card for the open-order link plus one per table that has a QR link,
 *  as `<label>.png` files into [dir]. Returns the files written. */
fun saveQrCards(state: PosState, links: QrLinks, dir: File): List<File> {
    // Id 0L is paired with the open-order label. Like the tables, it is kept only if links.url
    // returns a URL for it.
    val cards = listOf(0L to Strings.QR_OPEN_ORDER) +
        state.tables.map { it.id to Strings.table(it.name) }
    // Cards without a URL are dropped before rendering, so saveQrCard never throws for them. An
    // empty result therefore means no card had a link.
    return cards
        .filter { (tableId, _) -> links.url(tableId) != null }
        .map { (tableId, title) -> saveQrCard(state, links, tableId, title, dir) }
}

/**
 * Setup view for self-service QR ordering: the on/off switch, then each table's link and QR card,
 * and a tab with the customers who've ordered from a QR.
 */
@Composable
fun QrSetupDialog(state: PosState, onClose: () -> Unit) {
    val cloud = state.cloud
    val links = cloud?.qrLinks
    val on = cloud?.qrEnabled == true
    val guests = remember { state.qrCustomers() }
    val tab = remember { mutableStateOf(0) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(Strings.QR_SETUP_TITLE) },
        text = { qrSetupDialogContent(guests, state, cloud, on, links, tab) },
        confirmButton = { QrSetupSaveButton(on, links, cloud, state, tab.value) },
        dismissButton = { QrSetupCloseButton(onClose) },
    )
}

/**
 * Setup view for self-service QR ordering, with two tabs:
 *  1. The open-order link first, then each table's URL + QR.
 *  2. The customers who've ordered from a QR.
 */
@Composable
private fun QrCodesDialog(state: PosState, onClose: () -> Unit) {
    val cloud = state.cloud
    val links = cloud?.qrLinks
    val on = cloud?.qrEnabled == true

    // Snapshot of online-order customers for this dialog's lifetime.
    val guests = remember { state.qrCustomers() }
    // 0 = QR codes, 1 = customers who ordered online.
    val tab = remember { mutableStateOf(0) }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(Strings.QR_SETUP_TITLE) },
        text = {
            Column(modifier = Modifier.width(360.dp)) {
                Row {
                    TabButton(Strings.QR_TAB_QR, tab.value == 0) { tab.value = 0 }
                    Spacer(Modifier.width(6.dp))
                    TabButton(Strings.QR_TAB_CUSTOMERS, tab.value == 1) { tab.value = 1 }
                }
                Spacer(Modifier.height(10.dp))
                if (tab.value == 0) {
                    if (on) {
                        Text(
                            Strings.QR_SETUP_INTRO,
                            color = QrInk, fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        // QR ordering is on but the links haven't arrived yet.
                        if (links == null) {
                            Text(
                                Strings.QR_LINKS_LOADING,
                                color = QrInk.copy(alpha = 0.6f), fontSize = 12.sp,
                            )
                        } else {
                            LazyColumn(
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                modifier = Modifier.heightIn(max = 460.dp),
                            ) {
                                // Open order: no table scanned.
                                item {
                                    QrCell(
                                        label = Strings.QR_OPEN_ORDER,
                                        url = links.openOrderUrl(),
                                    )
                                }
                                // One cell per table.
                                items(state.tables, key = { it.id }) { t ->
                                    QrCell(
                                        label = Strings.table(t.name),
                                        url = links.url(t.id),
                                    )
                                }
                            }
                        }
                    } else {
                        Text(
                            Strings.QR_SETUP_OFF,
                            color = QrInk, fontSize = 12.sp,
                        )
                    }
                } else {
                    if (guests.isEmpty()) {
                        Text(
                            Strings.QR_CUSTOMERS_EMPTY,
                            color = QrInk.copy(alpha = 0.6f), fontSize = 12.sp,
                            modifier = Modifier.heightIn(min = 80.dp),
                        )
                    } else {
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            modifier = Modifier.heightIn(max = 460.dp),
                        ) {
                            // Compose requires unique keys in a lazy list, so customer ids must
                            // not repeat.
                            items(guests, key = { it.id }) { g ->
                                GuestRow(g)
                            }
                        }
                    }
                }
            }
        },
        // Saves every QR card to one folder, then reveals it in Explorer.
        confirmButton = {
            val dir = cloud?.openQrCardsDir
            if (on && links != null && dir != null) {
                TextButton(onClick = {
                    try {
                        val files = saveQrCards(state, links, dir)
                        // Nothing was written, so there is no folder worth revealing.
                        if (files.isEmpty()) state.toast(Strings.QR_NO_TABLES_MARKED)
                        else {
                            openFolder(dir)
                            state.toast(Strings.qrSaved(files.size, dir.absolutePath))
                        }
                    } catch (e: Exception) {
                        // A failure in any card stops the rest; cards already written stay on
                        // disk.
                        state.toast(e.message ?: Strings.QR_SAVE_FAILED)
                    }
                }) { Text(Strings.QR_PRINT_ALL) }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(Strings.CANCEL) } },
    )
}

// One table's QR row: an optional preview image, the title and note, a tappable link,
// and a button that saves the QR card.
@Composable
private fun QrRow(state: PosState, links: QrLinks, tableId: Long, title: String, note: String, preview: ImageBitmap?) {
    // A null url means this table has no link, so the row shows no link text and no download
    // button.
    val url = links.url(tableId)
    Row(
        Modifier.fillMaxWidth().card(14, 2).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Optional preview of the QR card.
        if (preview != null) {
            Image(preview, contentDescription = null, modifier = Modifier.size(84.dp))
            // The gap sits inside the check so the text isn't indented when there is no preview.
            Gap(12)
        }
        // The weight takes the leftover width, which keeps the button at the end and makes a long
        // url cut off with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, color = Palette.topBar)
            if (note.isNotBlank()) Text(note, fontSize = 12.sp, color = Palette.muted)
            if (url != null) {
                // Shown as a link so it opens in the browser on click.
                Text(
                    url, fontSize = 11.sp, color = Palette.brand,
                    textDecoration = TextDecoration.Underline,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable { openUrl(url) }
                        .testTag(Tags.qrLink(tableId)),
                )
            }
        }
        // Saving the card needs the link, so the button appears only when a url exists.
        if (url != null) {
            // Saves the QR card into the QR folder on the desktop, then opens that folder.
            OutlinedButton(
                onClick = {
                    val dir = File(desktopDir(), Strings.QR_FOLDER)
                    runCatching { saveQrCard(state, links, tableId, title, dir) }
                        .onSuccess { f ->
                            state.notify(Strings.qrDownloaded(title, f.path))
                            // The folder opens only after the save succeeds. Any exception from
                            // saving becomes a warning instead, using the exception's string form
                            // when it has no message.
                            openFolder(dir)
                        }
                        .onFailure { state.warn(it.message ?: "$it") }
                },
                modifier = Modifier.height(38.dp).testTag(Tags.qrDownload(tableId)),
                shape = RoundedCornerShape(20.dp),
            ) { Text(Strings.QR_DOWNLOAD) }
        }
    }
}

// Draws the self-order QR strip: a header with a count badge, and a wrapping
// list of the pending self orders.
// One card per self-order, with its header, guest line, items, note, total and
// the reject and accept buttons.
@OptIn(ExperimentalLayoutApi::class)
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
                onRejectReason(reason, rejecting, state, pending)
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
                        // Every card is measured against the single clock reading taken above. The
                        // ages shown here only change when this strip recomposes, since nothing in
                        // it reruns on a timer.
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
                        OutlinedButton(onClick = { onRejectClick(o, rejecting) },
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
}

@Composable
private fun RejectSelfOrderDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The first reason is preselected; the reason chips and the text field can change it. This
    // throws if QR_REJECT_REASONS is empty. Without a key, the choice survives recomposition but
    // resets each time the dialog re-enters composition.
    val reasonState = remember { mutableStateOf(Strings.QR_REJECT_REASONS.first()) }
    // A back press or outside tap calls onDismiss, the same as Cancel, so nothing is rejected.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Strings.QR_REJECT_TITLE, fontWeight = FontWeight.Bold) },
        text = { RejectReasonColumn(reasonState) },
        confirmButton = { ConfirmRejectButton(onConfirm, reasonState) },
        dismissButton = { DismissRejectButton(onDismiss) },
    )
}

/**
 * A fixed "QR" pill, sized to sit inline next to other text.
 */
@Composable
fun QrWaitingBadge(modifier: Modifier = Modifier) {
    Text(
        "QR",
        modifier = modifier
            .background(Palette.brand, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = Palette.onTopBar,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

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
    // before now. The 24L keeps the product in Long.
    val weekAgo = System.currentTimeMillis() - NEW_GUEST_DAYS * 24L * 60 * 60 * 1000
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

/**
 * Save button of the QR setup dialog: shown on the first tab when QR ordering is on, links exist
 * and the cloud session (if any) allows QR. Saves the QR cards into a folder on the desktop,
 * reports the result and opens that folder.
 */
@Composable
private fun QrSetupSaveButton(on: Boolean, links: QrLinks?, cloud: CloudSession?, state: PosState, tab: Int) {
    if (tab == 0 && on && links != null && (cloud == null || cloud.qrAllowed)) {
        // Keyed on state and links, so the click handler is rebuilt only when either changes.
        val onSave: () -> Unit = remember(state, links) { {
            val dir = java.io.File(desktopDir(), Strings.QR_FOLDER)
            // Any exception from saving becomes a warning instead of escaping the click; a null
            // message falls back to the exception's text.
            runCatching { saveQrCards(state, links, dir) }
                .onSuccess { files ->
                    state.notify(Strings.qrSaved(files.size, dir.path))
                    // Runs only when saving returned without throwing, so a failed save never
                    // opens the folder.
                    openFolder(dir)
                }
                .onFailure { state.warn(it.message ?: it.toString()) }
        } }
        Button(onClick = onSave, modifier = Modifier.testTag("qr-save")) { Text(Strings.QR_SAVE) }
    }
}

@Composable
private fun QrSetupCloseButton(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text("Close") }
}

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

private fun onQrSetupTabSelected(tab: MutableState<Int>, it: Int) { tab.value = it }

/** Toggles QR ordering on the cloud session, or warns when no account is logged in. */
private fun onQrOrderingToggled(it: Boolean, state: PosState) {
    // A null cloud session leaves QR ordering unchanged; only the warning is shown.
    val c = state.cloud; if (c != null) c.setQrOrdering(it) else state.warn("Log in to your TableBaba account first (Settings), then turn on QR ordering.")
}

private fun readRejecting(rejecting: androidx.compose.runtime.MutableState<SelfOrderView?>): SelfOrderView? = rejecting.value

/**
 * Null means no reject prompt is open.
 */
private fun setRejecting(rejecting: androidx.compose.runtime.MutableState<SelfOrderView?>, view: SelfOrderView?) { rejecting.value = view }

/** Rejects the order with the given reason and closes the reject prompt. */
private fun onRejectReason(r: String, rejecting: androidx.compose.runtime.MutableState<SelfOrderView?>, state: PosState, order: SelfOrderView) {
    // The prompt is cleared after rejectSelfOrder returns, so an exception there leaves it open.
    state.rejectSelfOrder(order, r); rejecting.value = null
}

/** Preset reject reasons as chips; tapping a chip makes it the current reason. */
@Composable
private fun FlowRowScope.RejectReasonChips(reasonState: MutableState<String>) {
    var reason by reasonState
    Strings.QR_REJECT_REASONS.forEach { r ->
        val picked = r == reason
        // A chip is highlighted only when the current reason matches its text exactly, so a typed
        // reason equal to a preset lights that chip too. The click lambda is remembered per reason
        // so it stays the same across recompositions.
        Text(
            r,
            Modifier
                .background(if (picked) Palette.Brand else Palette.Segment, RoundedCornerShape(18.dp))
                .clickable(onClick = remember(r) { { reason = r } })
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (picked) Palette.OnTopBar else Palette.Strong,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Typed reject reason, cut to at most 150 characters. */
private fun updateRejectReason(reasonState: MutableState<String>, text: String) {
    var reason by reasonState
    // Longer input is cut, not refused: pasting 200 characters keeps the first 150.
    reason = text.take(150)
}

/** Guest search field input. */
private fun updateGuestSearch(searchState: MutableState<String>, text: String) {
    var search by searchState
    // Stored as typed, with no trimming and no length limit.
    search = text
}

private fun onRejectClick(
    view: SelfOrderView,
    rejecting: MutableState<SelfOrderView?>,
) {
    setRejecting(rejecting = rejecting, view = view)
}

@Composable
private fun ConfirmRejectButton(
    onConfirm: (String) -> Unit,
    reason: MutableState<String>,
) {
    // Blank or whitespace-only reasons keep Confirm disabled, so onConfirm only ever receives a
    // non-empty reason. It is trimmed first, so "  Out of stock " arrives as "Out of stock".
    val enabled = reason.value.isNotBlank()
    Button(
        onClick = { onConfirm(reason.value.trim()) },
        enabled = enabled,
        modifier = Modifier.testTag(tag = "qr-reject-confirm"),
    ) {
        confirmButtonContent()
    }
}

@Composable
private fun DismissRejectButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        dismissButtonContent()
    }
}

@Composable
private fun RejectReasonColumn(reason: MutableState<String>) {
    Column(
        modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(space = 10.dp),
    ) {
        Text(
            text = "The guest sees this reason on their phone.",
            color = Palette.muted,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(space = 8.dp),
            verticalArrangement = Arrangement.spacedBy(space = 8.dp),
        ) {
            // This content gets the same reason state as the text field below, so both write to
            // one value.
            RejectReasonChips(reason)
        }
        OutlinedTextField(
            value = reason.value,
            onValueChange = { text -> updateRejectReason(reason, text) },
            modifier = Modifier.fillMaxWidth(),
            label = {
                reasonFieldLabel()
            },
            singleLine = true,
        )
    }
}

/** Text colour of the QR setup dialog. */
private val QrInk = Palette.TopBar

/** One QR code of the setup dialog: its label, then the code, or nothing while the link is missing. */
@Composable
private fun QrCell(label: String, url: String?) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = QrInk, fontWeight = FontWeight.Bold)
        if (url != null) {
            val qr = remember(url) { qrBitmap(url, 200) }
            Image(qr, contentDescription = label, modifier = Modifier.size(160.dp))
            Text(url, color = QrInk.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** One guest who ordered by QR: name or phone, first order, and what they spent. */
@Composable
private fun GuestRow(g: QrCustomers) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text((g.name ?: "").ifBlank { g.phone }, color = QrInk, fontWeight = FontWeight.SemiBold)
            Text("${g.phone} · ${Strings.QR_FIRST_ORDER} ${timeOfDay(g.first_at ?: 0)}", color = Palette.muted, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(Strings.rupees(g.accepted_paise), color = QrInk, fontWeight = FontWeight.Bold)
            Text(Strings.qrOrderCount(g.orders), color = Palette.muted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun confirmButtonContent() = Text(Strings.QR_REJECT)

@Composable
private fun dismissButtonContent() = Text(Strings.CANCEL)

@Composable
private fun reasonFieldLabel() = Text(Strings.QR_REJECT_REASON)
