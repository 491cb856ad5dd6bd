package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RejectSelfOrderDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The first reason is preselected, so confirming always passes one of the listed reasons. This
    // throws if QR_REJECT_REASONS is empty. Without a key, the choice survives recomposition but
    // resets each time the dialog re-enters composition.
    val reasonState = remember { mutableStateOf(Strings.QR_REJECT_REASONS.first()) }
    // A back press or outside tap calls onDismiss, the same as Cancel, so nothing is rejected.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Strings.QR_REJECT_TITLE, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(Strings.QR_REJECT_HINT, fontSize = 12.sp, color = Palette.sand800)
                // selectableGroup marks the rows as one single-choice group for accessibility.
                Column(Modifier.selectableGroup()) {
                    for (reason in Strings.QR_REJECT_REASONS) {
                        // Both the whole row and the radio button set the same value, so tapping
                        // the label text selects it too.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { reasonState.value = reason }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = reasonState.value == reason,
                                onClick = { reasonState.value = reason },
                            )
                            Text(reason, fontSize = 13.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(reasonState.value) },
                colors = ButtonDefaults.textButtonColors(contentColor = Palette.red),
            ) { Text(Strings.QR_BTN_REJECT_CONFIRM) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(Strings.QR_REFUSE_CANCEL) }
        },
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
