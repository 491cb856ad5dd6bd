package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Waiter

private const val WAITER_CHOICE = "WAITER"
private const val MOBILE_DIGITS = 10

@Composable
fun SettingsScreen(state: PosState) {
    // Reload management data when the screen opens.
    LaunchedEffect(Unit) { state.reloadManagement() }

    // This value keys the remember below, so a new outlet replaces any unsaved profile edits.
    val outlet = state.outlet
    // Reseed the editable form whenever the underlying profile changes.
    val profileState = remember(outlet) { mutableStateOf(state.outlet) }
    // Each dialog has its own state. A null or false value keeps that dialog closed, and a
    // non-null or true value opens it.
    val editUserState = remember { mutableStateOf<App_user?>(null) }
    val addUserState = remember { mutableStateOf(false) }
    val editWaiterState = remember { mutableStateOf<Waiter?>(null) }
    val pinUserState = remember { mutableStateOf<App_user?>(null) }

    // Two-column workspace: outlet profile on the left; the other cards on the right.
    // Each card stays compact (top-aligned) and the right column scrolls if its
    // stacked cards outgrow the window.
    Row(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Card(modifier = Modifier.weight(1f)) { outletContent(profileState, state) }
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Cloud card, only when a cloud session is available.
            val cloud = state.cloud
            // Copying state.cloud into a local lets the null check smart-cast it for
            // CloudSettings.
            if (cloud != null) CloudSettings(cloud)

            // Device settings, only when device services are available; shown above General.
            state.devices?.let { DevicesSettings(state, it) }

            // General card, shown for every role.
            Card(modifier = Modifier.fillMaxWidth()) { generalSection(state) }

            // Owner-only settings.
            if (state.can(Role.OWNER)) {
                Card(modifier = Modifier.fillMaxWidth()) { ownerSection(state) }
            }

            // Staff card; it can be highlighted via the "hl.staff" key.
            Card(modifier = highlightWhen(Modifier.fillMaxWidth(), state, "hl.staff")
                .testTag("staff_section")) { staffSection(state, addUserState, editUserState, pinUserState, editWaiterState) }
        }
    }

    // A single dialog serves both adding and editing: a null existing user means add. Dismiss
    // clears both flags so the dialog cannot reopen in the other mode.
    if (addUserState.value || editUserState.value != null) {
        val editing = editUserState.value
        UserDialog(
            state = state,
            existing = editing,
            onDismiss = { addUserState.value = false; editUserState.value = null },
        )
    }

    editWaiterState.value?.let { w ->
        WaiterDialog(
            state = state,
            existing = w,
            onDismiss = { editWaiterState.value = null },
        )
    }

    // The PIN text is remembered per user, so opening the dialog for a different user starts from
    // an empty field. Clearing pinUserState closes the dialog.
    pinUserState.value?.let { u ->
        var pin by remember(u) { mutableStateOf("") }
        // Confirm stays disabled until isValidPin accepts the entry. After a successful confirm,
        // the PIN is reset and the dialog closes.
        EditDialog(
            title = "${Strings.RESET_PIN} — ${u.name}",
            confirmEnabled = isValidPin(pin),
            onDismiss = { pinUserState.value = null },
            onConfirm = {
                state.resetPin(u, pin)
                pinUserState.value = null
            },
        ) { pinField(pin) { pin = it } }
    }
}
