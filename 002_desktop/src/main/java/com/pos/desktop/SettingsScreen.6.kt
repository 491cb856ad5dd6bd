package com.pos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Waiter

private fun userNameValue(name: MutableState<String>): String = name.value
private fun setUserNameValue(name: MutableState<String>, value: String) { name.value = value }
private fun userRoleValue(role: MutableState<Role>): Role = role.value
private fun setUserRoleValue(role: MutableState<Role>, value: Role) { role.value = value }
private fun userActiveValue(active: MutableState<Boolean>): Boolean = active.value
private fun setUserActiveValue(active: MutableState<Boolean>, value: Boolean) { active.value = value }
private fun userPinValue(pin: MutableState<String>): String = pin.value
private fun setUserPinValue(pin: MutableState<String>, value: String) { pin.value = value }
private fun userMaxDiscountValue(maxDiscount: MutableState<String>): String = maxDiscount.value
private fun setUserMaxDiscountValue(maxDiscount: MutableState<String>, value: String) { maxDiscount.value = value }
private fun userWaiterValue(waiter: MutableState<Boolean>): Boolean = waiter.value
private fun setUserWaiterValue(waiter: MutableState<Boolean>, value: Boolean) { waiter.value = value }
private fun pinValue(pin: MutableState<String>): String = pin.value
private fun setPinValue(pin: MutableState<String>, value: String) { pin.value = value }
private fun selectEditUser(
    u: App_user,
    editUser: MutableState<App_user?>,
) = setEditUser(editUser, u)

private fun selectPinUser(
    u: App_user,
    pinUser: MutableState<App_user?>,
) = setPinUser(pinUser, u)

// New PIN entry: keeps only digits, at most six of them.
@Composable
private fun PinField(pin: MutableState<String>) {
    Field(
        pinValue(pin),
        remember(pin) { { v: String -> setPinValue(pin, v.filter { it.isDigit() }.take(6)) } },
        Strings.NEW_PIN,
        keyboardType = "pin",
        isPassword = true,
    )
}

private fun confirmUser(
    existing: App_user?,
    state: PosState,
    maxBp: Long?,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    role: MutableState<Role>,
    pin: MutableState<String>,
    active: MutableState<Boolean>,
) {
    // A new user gets only name, role and PIN here; the active flag and maxBp are ignored. Editing
    // never touches the PIN.
    if (existing == null)
        state.addUser(userNameValue(name), userRoleValue(role), userPinValue(pin))
    else {
        state.updateUser(existing, userNameValue(name), userRoleValue(role), userActiveValue(active))
        // Skipped when maxBp is null or equals the stored value, so a missing or unchanged limit
        // is not rewritten.
        if (maxBp != null && maxBp != existing.max_discount_bp) state.setUserMaxDiscount(existing, maxBp)
    }
    // Dismisses on both paths, only after the writes are issued.
    onDismiss()
}

private fun selectEditWaiter(
    w: Waiter,
    editWaiter: MutableState<Waiter?>,
) = setEditWaiter(editWaiter, w)
