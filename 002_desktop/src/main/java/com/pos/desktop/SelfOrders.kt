package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.cloud.QrLinks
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
 * Setup view for self-service QR ordering, with two tabs:
 *  1. The open-order link first, then each table's URL + QR.
 *  2. The customers who've ordered from a QR.
 */
@Composable
fun QrSetupDialog(state: PosState, onClose: () -> Unit) {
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
                            revealInExplorer(dir)
                            state.toast(Strings.qrSaved(files.size) + dir.absolutePath)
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
