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
import com.pos.core.data.Role
import com.pos.core.db.App_user

// Body of the user dialog: name, role choice, and either a PIN (new user) or the
// active switch plus cashier discount limit (existing user).
@Composable
private fun userDialogContent(
    existing: App_user?,
    nameDelegate: MutableState<String>,
    roleDelegate: MutableState<Role>,
    waiterDelegate: MutableState<Boolean>,
    pinDelegate: MutableState<String>,
    activeDelegate: MutableState<Boolean>,
    maxDiscountDelegate: MutableState<String>
) {
    Field(
        userDialogName(nameDelegate),
        { setUserDialogName(nameDelegate, it) },
        Strings.NAME,
        Modifier.width(320.dp),
        "name"
    )
    Text(Strings.ROLE, color = Palette.muted)
    if (existing == null) {
        // A new user may also be created as a waiter, which is not a Role entry.
        Choice(
            Role.entries.map { it.name to Strings.roleName(it) } + ("WAITER" to Strings.WAITER),
            userDialogRole(roleDelegate).name,
            { picked ->
                if (picked == "WAITER") {
                    // Choosing WAITER only sets the waiter flag and leaves the stored role as it
                    // was.
                    setUserDialogWaiter(waiterDelegate, true)
                } else {
                    // Picked keys other than WAITER come from Role.entries names, so valueOf
                    // always finds a match here.
                    setUserDialogRole(roleDelegate, Role.valueOf(picked))
                }
            }
        )
    } else {
        // Existing users choose among Role values only, with no waiter option, and their PIN is
        // not editable here.
        Choice(
            Role.entries.map { it to Strings.roleName(it) },
            userDialogRole(roleDelegate),
            { setUserDialogRole(roleDelegate, it) }
        )
    }
    if (existing == null) {
        // PIN keeps digits only, at most six of them.
        Field(
            userDialogPin(pinDelegate),
            { v -> setUserDialogPin(pinDelegate, v.filter { it.isDigit() }.take(6)) },
            Strings.PIN,
            testTag = "pin",
            password = true
        )
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                checked = userDialogActive(activeDelegate),
                onCheckedChange = { setUserDialogActive(activeDelegate, it) }
            )
            Gap()
            Text(
                if (userDialogActive(activeDelegate)) {
                    Strings.ACTIVE
                } else {
                    Strings.INACTIVE
                }
            )
        }
        // The discount limit is only shown for cashiers and is held as the raw text typed.
        if (userDialogRole(roleDelegate) == Role.CASHIER) {
            Field(
                userDialogMaxDiscount(maxDiscountDelegate),
                { setUserDialogMaxDiscount(maxDiscountDelegate, it) },
                "Max discount without manager (%)",
                Modifier.width(320.dp),
                numeric = true
            )
        }
    }
}

/**
 * Accessors read and write the passed state holder directly.
 */
private fun onlineOrderSettingsSwiggy(swiggyDelegate: MutableState<String>): String = swiggyDelegate.value

private fun setOnlineOrderSettingsSwiggy(swiggyDelegate: MutableState<String>, s: String) {
    swiggyDelegate.value = s
}

private fun onlineOrderSettingsZomato(zomatoDelegate: MutableState<String>): String = zomatoDelegate.value

private fun setOnlineOrderSettingsZomato(zomatoDelegate: MutableState<String>, s: String) {
    zomatoDelegate.value = s
}

/**
 * These forward to the plain setters so the field callbacks share one write path.
 */
private fun setOnlineOrderSettingsSwiggyChanged(swiggyDelegate: MutableState<String>, it: String) {
    setOnlineOrderSettingsSwiggy(swiggyDelegate, it)
}

private fun setOnlineOrderSettingsZomatoChanged(zomatoDelegate: MutableState<String>, it: String) {
    setOnlineOrderSettingsZomato(zomatoDelegate, it)
}
