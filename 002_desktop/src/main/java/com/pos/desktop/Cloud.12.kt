package com.pos.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Dismiss button of the logout confirmation in CloudSettings.
@Composable
private fun CloudSettingsLogoutDismiss(confirmLogout: MutableState<Boolean>) {
    // Only clears the confirmation flag, so cancelling never logs out.
    TextButton(onClick = { confirmLogout.value = false }) {
        Text("Cancel")
    }
}

// Closes the connect dialog in CloudSettings; disabled while a request is running.
@Composable
private fun CloudSettingsConnectDismiss(w: WelcomeState, connect: MutableState<WelcomeState?>) {
    TextButton(onClick = { connect.value = null }, enabled = !w.busy) {
        Text("Cancel")
    }
}

// Scrollable body of the connect dialog that hosts the cloud forms.
@Composable
private fun CloudSettingsConnectBody(w: WelcomeState) {
    // The width cap keeps the forms from stretching on wide windows, and the scroll keeps every
    // field in CloudForms reachable when the dialog is taller than the window.
    Column(Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState())) {
        Text(
            "Logging in here keeps the data on this computer and starts backing it up.",
            color = Palette.muted
        )
        Spacer(Modifier.height(8.dp))
        CloudForms(w)
    }
}
