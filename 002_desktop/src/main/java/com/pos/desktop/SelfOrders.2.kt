package com.pos.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import java.io.File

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
