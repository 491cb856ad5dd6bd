package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pos.core.data.SelfOrderView

private fun onRejectClick(
    view: SelfOrderView,
    rejecting: MutableState<SelfOrderView?>,
) {
    setRejectingView(rejecting = rejecting, view = view)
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
            rejectReasonFlowContent(reason, scope = this)
        }
        OutlinedTextField(
            value = reason.value,
            onValueChange = { text -> setRejectReason(reason, text) },
            modifier = Modifier.fillMaxWidth(),
            label = {
                reasonFieldLabel()
            },
            singleLine = true,
        )
    }
}
