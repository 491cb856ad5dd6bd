package com.pos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.pos.core.data.OutletProfile
import com.pos.core.db.App_user
import com.pos.core.db.Waiter

// Dialog for adding a new waiter or editing an existing one.
@Composable
private fun WaiterDialog(
    state: PosState,
    existing: Waiter?,
    onBackToRoles: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    // The fields are filled from existing only on first composition, since remember has no keys; a
    // different waiter needs a new dialog instance to reset them.
    val nameState = remember { mutableStateOf(existing?.name ?: "") }
    val phoneState = remember { mutableStateOf(existing?.phone ?: "") }
    val noteState = remember { mutableStateOf(existing?.note ?: "") }
    // A new waiter starts active; for an existing one, any nonzero stored value counts as active.
    val activeState = remember { mutableStateOf(existing == null || existing.active != 0L) }
    // The phone is optional; when given it must be exactly 10 characters long.
    val phoneOk = waiterDialogPhone(phoneState).isEmpty() || waiterDialogPhone(phoneState).length == 10
    val title = if (existing == null) Strings.ADD_WAITER_TITLE else Strings.WAITER
    // A name of only whitespace keeps Save disabled, as does a phone of any length other than 0 or
    // 10.
    val enabled = !waiterDialogName(nameState).isBlank() && phoneOk
    // The lambda is rebuilt only when these three inputs change; the state holders stay the same
    // objects across recompositions, so they are not keys.
    val onSave = remember(state, existing, onDismiss) {
        {
            waiterDialogSave(
                state = state,
                existing = existing,
                onDismiss = onDismiss,
                nameState = nameState,
                phoneState = phoneState,
                activeState = activeState,
                noteState = noteState,
            )
        }
    }
    EditDialog(
        title = title,
        enabled = enabled,
        onDismiss = onDismiss,
        onSave = onSave,
    ) {
        waiterDialogContent(
            onBackToRoles = onBackToRoles,
            phoneOk = phoneOk,
            existing = existing,
            nameState = nameState,
            phoneState = phoneState,
            noteState = noteState,
            activeState = activeState,
        )
    }
}

/**
 * Writing through these helpers makes Compose recompose whatever read the holder.
 */
private fun readProfile(profileState: MutableState<OutletProfile>): OutletProfile = profileState.value

private fun writeProfile(
    profileState: MutableState<OutletProfile>,
    profile: OutletProfile,
) {
    profileState.value = profile
}

private fun readEditUser(editUserState: MutableState<App_user?>): App_user? = editUserState.value

private fun writeEditUser(
    editUserState: MutableState<App_user?>,
    user: App_user?,
) {
    editUserState.value = user
}

private fun readAddUser(addUserState: MutableState<Boolean>): Boolean = addUserState.value

private fun writeAddUser(
    addUserState: MutableState<Boolean>,
    added: Boolean,
) {
    addUserState.value = added
}

private fun readEditWaiter(editWaiterState: MutableState<Waiter?>): Waiter? = editWaiterState.value

private fun writeEditWaiter(
    editWaiterState: MutableState<Waiter?>,
    waiter: Waiter?,
) {
    editWaiterState.value = waiter
}

private fun readPinUser(pinUserState: MutableState<App_user?>): App_user? = pinUserState.value

private fun writePinUser(
    pinUserState: MutableState<App_user?>,
    user: App_user?,
) {
    pinUserState.value = user
}
