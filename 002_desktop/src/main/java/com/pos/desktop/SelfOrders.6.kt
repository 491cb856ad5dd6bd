package com.pos.desktop

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pos.core.cloud.QrLinks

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
