package com.pos.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.Role
import com.pos.core.db.Waiter

@Composable
private fun WaiterDialogContent(
    onBackToRoles: (() -> Unit)?,
    phoneOk: Boolean,
    existing: Waiter?,
    name: MutableState<String>,
    phone: MutableState<String>,
    note: MutableState<String>,
    active: MutableState<Boolean>,
) {
    // The role picker shows only when a way back to the user form is given.
    if (onBackToRoles != null) {
        Text(Strings.ROLE, color = Palette.muted)
        // Picking any role other than waiter goes back to the regular user form.
        Choice(
            Role.entries.map { it.name to Strings.roleName(it) } +
                ("WAITER" to Strings.WAITER),
            "WAITER",
            { if (it != "WAITER") onBackToRoles() },
        )
    }
    Text("Waiters don't need a PIN. Pick them on a table order with the Waiter button.", color = Palette.muted, fontSize = 13.sp)
    Field(name.value, { name.value = it.take(40) }, Strings.NAME, Modifier.width(320.dp), tag = "waiter_name")
    // Input is reduced to digits and cut to 10, so typing "98-765 43210" stores "9876543210". The
    // error shows only when the caller passes phoneOk as false.
    Field(
        phone.value,
        { phone.value = it.filter(Char::isDigit).take(10) },
        Strings.WAITER_MOBILE,
        Modifier.width(320.dp),
        number = true,
        tag = "waiter_phone",
        error = if (phoneOk) null else "Enter a 10 digit mobile number",
    )
    Field(note.value, { note.value = it.take(200) }, "Comment (optional), e.g. morning shift", Modifier.width(320.dp), tag = "waiter_note")
    // The active switch appears only when editing, so a new waiter is saved with whatever value
    // active already holds.
    if (existing != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(active.value, { active.value = it })
            Gap()
            Text(if (active.value) Strings.ACTIVE else Strings.INACTIVE)
        }
    }
}

private fun saveAndDismiss(
    state: PosState,
    existing: Waiter?,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    phone: MutableState<String>,
    active: MutableState<Boolean>,
    note: MutableState<String>,
) {
    // onDismiss runs only after saveWaiter returns. If saving throws, the dialog stays open.
    state.saveWaiter(existing, name.value, phone.value, active.value, note.value)
    onDismiss()
}
