/*
 * Renders the desktop settings screen in two columns. The left card holds the outlet profile form,
 * language, loyalty, GST mode and online commission settings; the right column scrolls and holds
 * the cloud, devices, backup, owner login and staff cards. Edits live in remembered MutableState
 * holders and reach PosState only through its methods, when a save button or a choice fires.
 * SettingsScreen owns the holders for the user, PIN and waiter dialogs, and the staff card only
 * gets setter lambdas that fill them. The dialogs are drawn after the layout, and each opens or
 * closes by whether its holder is set; the user dialog can hand over to the waiter dialog in place
 * when Waiter is picked as the role.
 */
package com.pos.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.GstMode
import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.data.Role
import com.pos.core.db.App_user
import com.pos.core.db.Waiter
import java.math.BigDecimal

private const val WAITER_CHOICE = "WAITER"
/**
 * A waiter's mobile number must have this length. The phone field also cuts input to this many
 * digits, so a complete entry is exactly ten digits.
 */
private const val MOBILE_DIGITS = 10

/**
 * The dialog state lives here rather than in the cards. The dialogs are composed at the root of
 * this function, after the layout, and the cards only receive lambdas that write these holders.
 * LaunchedEffect(Unit) runs the reload each time the screen enters composition.
 */
@Composable
fun SettingsScreen(state: PosState) {
    // Reload management data when the screen opens.
    LaunchedEffect(Unit) { state.reloadManagement() }

    // Used as the remember key below. When state.outlet changes, the form is reseeded from the new
    // profile and any unsaved edits are dropped.
    val outlet = state.outlet
    // Reseed the editable form whenever the underlying profile changes.
    val profileState = remember(outlet) { mutableStateOf(state.outlet) }
    // Non-null while UserDialog edits this user; together with addUserState it decides whether
    // UserDialog is shown.
    val editUserState = remember { mutableStateOf<App_user?>(null) }
    // True while UserDialog is open to add a new user.
    val addUserState = remember { mutableStateOf(false) }
    // The waiter under edit; a non-null value opens WaiterDialog for it.
    val editWaiterState = remember { mutableStateOf<Waiter?>(null) }
    // The user whose PIN is being reset; a non-null value opens the reset dialog.
    val pinUserState = remember { mutableStateOf<App_user?>(null) }

    // Two-column workspace: outlet profile on the left; the other cards on the right.
    // Each card stays compact (top-aligned) and the right column scrolls if its
    // stacked cards outgrow the window.
    Row(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Both sides get weight 1f, so the outlet card and the right column split the width
        // equally.
        Card(modifier = Modifier.weight(1f)) { outletContent(profileState, state) }
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Cloud card, only when a cloud session is available.
            val cloud = state.cloud
            // Copying state.cloud into a local lets the null check smart-cast it for the call.
            if (cloud != null) CloudSettings(cloud)

            // Device settings, only when device services are available; shown above General.
            state.devices?.let { DevicesSettings(state, it) }

            // General card, shown for every role.
            Card(modifier = Modifier.fillMaxWidth()) { generalSection(state) }

            // Owner-only settings.
            if (state.can(Role.OWNER)) {
                // This card is composed only when state.can(Role.OWNER) is true, so other roles
                // never see the PIN-on-start switch.
                Card(modifier = Modifier.fillMaxWidth()) { ownerSection(state) }
            }

            // Staff card; it can be highlighted via the "hl.staff" key.
            Card(modifier = highlightWhen(Modifier.fillMaxWidth(), state, "hl.staff")
                .testTag("staff_section")) {
                // Each lambda writes one of the holders above. For example, the PIN button passes
                // its user to writePinUser, which sets pinUserState, and the reset dialog appears
                // on the next recomposition.
                staffSection(
                    state,
                    { writeAddUser(addUserState, it) },
                    { writeEditUser(editUserState, it) },
                    { writePinUser(pinUserState, it) },
                    { writeEditWaiter(editWaiterState, it) },
                )
            }
        }
    }

    // Either holder opens the same dialog. With editUserState set it edits that user; addUserState
    // on its own means a new user.
    if (addUserState.value || editUserState.value != null) {
        val editing = editUserState.value
        // onDismiss clears both holders, so closing from either mode leaves neither set.
        // UserDialog is composed only while open, so its remembered fields are discarded on close
        // and reseeded on the next open.
        UserDialog(
            state = state,
            existing = editing,
            onDismiss = { addUserState.value = false; editUserState.value = null },
        )
    }

    // This holder is filled only from a waiter row's Edit button, so here WaiterDialog always
    // edits. New waiters come in through the Waiter choice in UserDialog.
    editWaiterState.value?.let { w ->
        WaiterDialog(
            state = state,
            existing = w,
            onDismiss = { editWaiterState.value = null },
        )
    }

    // remember is keyed on the user, so the typed PIN starts empty whenever the dialog opens for a
    // different user.
    pinUserState.value?.let { u ->
        var pin by remember(u) { mutableStateOf("") }
        // Confirm stays disabled until isValidPin accepts the entry. Confirming resets the PIN
        // through PosState and clears the holder, which removes the dialog.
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

/**
 * Edits commission for the two online platforms. Both text states are seeded once from the stored
 * rates; remember has no key, so a rate changed elsewhere while this card stays composed does not
 * show here.
 */
@Composable
private fun OnlineOrderSettings(state: PosState) {
    // Commission is stored as basis points; entered as a percent.
    val swiggy = remember { mutableStateOf(bpToInput(state.commissionBpFor(OrderType.SWIGGY))) }
    val zomato = remember { mutableStateOf(bpToInput(state.commissionBpFor(OrderType.ZOMATO))) }
    // Parsed again on every recomposition. A null result marks an entry that can't be turned into
    // basis points, and it drives both the field's error and the save button.
    val swiggyBp = parsePercentBp(swiggy.value)
    val zomatoBp = parsePercentBp(zomato.value)
    SectionTitle("Swiggy / Zomato")
    Text(
        "Platform commission is taken off online sales in the Channel sales report. Changes apply to orders settled from now on.",
        color = Palette.Muted,
        fontSize = 13.sp,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The filter accepts an empty string, or text made only of digits and dots with at most
        // one dot, because && binds tighter than ||. Typing "12.5" is kept, while "12.5." (two
        // dots) or "1a" leaves the field as it was. The empty case lets the field be cleared.
        Field(
            value = swiggy.value,
            onValueChange = { v ->
                if (v.isEmpty() || v.count { it == '.' } <= 1 && v.all { it.isDigit() || it == '.' }) swiggy.value = v
            },
            label = Strings.SWIGGY_COMMISSION,
            modifier = Modifier.width(180.dp),
            testTag = "commission-swiggy",
            numeric = true,
            error = if (swiggyBp == null) Strings.COMMISSION_INVALID else null,
        )
        // Uses the same filter and validation as the Swiggy field, writing the Zomato state.
        Field(
            value = zomato.value,
            onValueChange = { v ->
                if (v.isEmpty() || v.count { it == '.' } <= 1 && v.all { it.isDigit() || it == '.' }) zomato.value = v
            },
            label = Strings.ZOMATO_COMMISSION,
            modifier = Modifier.width(180.dp),
            testTag = "commission-zomato",
            numeric = true,
            error = if (zomatoBp == null) Strings.COMMISSION_INVALID else null,
        )
    }
    BigButton(
        text = Strings.SAVE,
        enabled = swiggyBp != null && zomatoBp != null,
        onClick = {
            // Only saved when both rates parse, so a half-typed entry never persists.
            if (swiggyBp != null && zomatoBp != null) {
                // The two rates are stored by separate calls, Swiggy first and then Zomato.
                state.setCommission(OrderType.SWIGGY, swiggyBp)
                state.setCommission(OrderType.ZOMATO, zomatoBp)
            }
        },
    )
}

// Dialog for adding a new waiter or editing an existing one.
@Composable
private fun WaiterDialog(
    state: PosState,
    existing: Waiter?,
    onBackToRoles: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    // The fields are seeded once, from the waiter being edited or empty for a new one. They are
    // discarded when the dialog leaves composition.
    val nameState = remember { mutableStateOf(existing?.name ?: "") }
    val phoneState = remember { mutableStateOf(existing?.phone ?: "") }
    val noteState = remember { mutableStateOf(existing?.note ?: "") }
    // A new waiter starts active. An existing waiter counts as active when its flag is anything
    // other than 0.
    val activeState = remember { mutableStateOf(existing == null || existing.active != 0L) }
    // The phone is optional; when given it must be exactly 10 characters long.
    val phoneOk = waiterDialogPhone(phoneState).isEmpty() || waiterDialogPhone(phoneState).length == MOBILE_DIGITS
    val title = if (existing == null) Strings.ADD_WAITER_TITLE else Strings.WAITER
    // Saving needs a non-blank name and a phone that is either empty or complete.
    val enabled = !waiterDialogName(nameState).isBlank() && phoneOk
    // Keyed on the values that decide which waiter is saved and how the dialog closes. The lambda
    // reads the MutableState holders at click time, so it saves the current text even though the
    // holders are not keys.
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
        canSave = enabled,
        onDismiss = onDismiss,
        onSave = onSave,
    ) {
        // onBackToRoles is non-null only when UserDialog opened this form, and only then does the
        // content show the role chooser.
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

private fun readProfile(profileState: MutableState<OutletProfile>): OutletProfile = profileState.value

private fun writeProfile(
    profileState: MutableState<OutletProfile>,
    profile: OutletProfile,
) {
    profileState.value = profile
}

private fun readEditUser(editUserState: MutableState<App_user?>): App_user? = editUserState.value

/**
 * Sets or clears the user under edit; a non-null value makes SettingsScreen compose UserDialog in
 * edit mode.
 */
private fun writeEditUser(
    editUserState: MutableState<App_user?>,
    user: App_user?,
) {
    editUserState.value = user
}

private fun readAddUser(addUserState: MutableState<Boolean>): Boolean = addUserState.value

/**
 * Setting true makes SettingsScreen compose UserDialog in add mode.
 */
private fun writeAddUser(
    addUserState: MutableState<Boolean>,
    added: Boolean,
) {
    addUserState.value = added
}

private fun readEditWaiter(editWaiterState: MutableState<Waiter?>): Waiter? = editWaiterState.value

/**
 * A non-null waiter makes SettingsScreen compose WaiterDialog for it.
 */
private fun writeEditWaiter(
    editWaiterState: MutableState<Waiter?>,
    waiter: Waiter?,
) {
    editWaiterState.value = waiter
}

private fun readPinUser(pinUserState: MutableState<App_user?>): App_user? = pinUserState.value

/**
 * A non-null user makes SettingsScreen compose the PIN reset dialog for that user.
 */
private fun writePinUser(
    pinUserState: MutableState<App_user?>,
    user: App_user?,
) {
    pinUserState.value = user
}

// Card content of the settings screen: outlet, language, loyalty, GST mode and online order sections.
@Composable
private fun ColumnScope.outletContent(profileState: MutableState<OutletProfile>, state: PosState) {
    // This delegates to the holder SettingsScreen owns, so assigning profile writes straight into
    // profileState and the form redraws with the new copy. Nothing is persisted until Save outlet
    // is pressed.
    var profile by profileState
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        SectionTitle(Strings.OUTLET_DETAILS)
        OutletForm(profile, { profile = it }, editable = true)
        Spacer(Modifier.height(8.dp))
        // saveOutlet receives the locally edited profile. The button is disabled while the name is
        // blank or the GSTIN fails validation.
        BigButton(Strings.SAVE_OUTLET, { state.saveOutlet(profile) }, enabled = profile.name.isNotBlank() && profile.gstin.isValidGstin())

        Spacer(Modifier.height(16.dp))
        SectionTitle("Language / \u092D\u093E\u0937\u093E")
        Text(
            "Hindi is for the staff screens (billing, tables, KOT, settle). Owner screens stay in English for now.",
            color = Palette.Muted, fontSize = 13.sp,
        )
        // The items are keyed by Boolean: false is English and true is Hindi. The selection is
        // read from Lang.hindi, and each pick goes straight to state.setHindi with no separate
        // save step.
        Choice(
            items = listOf(false to "English", true to "\u0939\u093F\u0928\u094D\u0926\u0940"),
            selected = Lang.hindi,
            onSelect = { hindi -> state.setHindi(hindi) },
        )

        Spacer(Modifier.height(16.dp))
        SectionTitle("Loyalty points")
        Text(
            "Customers earn points on paid bills and use them as a discount on a later bill. " +
                "Points per ₹100 = 0 switches it off.",
            color = Palette.Muted, fontSize = 13.sp,
        )
        // The stored loyalty settings are read once, when this section first composes. Later edits
        // live only in the two text states until they are saved.
        val initialLoyalty = remember { state.loyalty() }
        val earnState = remember { mutableStateOf(initialLoyalty.earnPer100.toString()) }
        val earn by earnState
        // Converts stored paise to a rupee string. For example, 150 becomes 1.50, which is
        // stripped to "1.5"; 10000 becomes 100.00, stripTrailingZeros turns that into 1E+2, and
        // toPlainString prints it as "100".
        val valueState = remember { mutableStateOf(BigDecimal.valueOf(initialLoyalty.pointPaise, 2).stripTrailingZeros().toPlainString()) }
        val value by valueState
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Field(earn, { v -> onEarnChange(earnState, v) }, "Points per ₹100",
                Modifier.width(160.dp), testTag = "loyalty-earn", numeric = true)
            Field(value, { onValueChange(valueState, it) }, "1 point = ₹", Modifier.width(120.dp), numeric = true)
            // Converts rupees back to paise. "1.5" moves two places to 150, extra decimals are cut
            // off by toLong so "0.255" gives 25, and text that isn't a number gives null.
            val pointPaise = value.toBigDecimalOrNull()?.movePointRight(2)?.toLong()
            // The button is enabled only for a positive paise value. An empty or unparsable earn
            // rate is saved as 0, which the help text above describes as switching loyalty off.
            OutlinedButton(
                onClick = { pointPaise?.let { state.saveLoyalty(earn.toLongOrNull() ?: 0L, it) } },
                enabled = pointPaise != null && pointPaise > 0L,
            ) {
                Text("Save loyalty")
            }
        }

        Spacer(Modifier.height(16.dp))
        SectionTitle(Strings.GST_MODE)
        Text("Applies to items added from now on.", color = Palette.Muted, fontSize = 13.sp)
        // Draws one radio row per GstMode entry. Tapping either the row or the radio calls
        // changeGstMode, and the selected dot follows state.gstMode, so the list shows the state's
        // mode rather than a local choice.
        GstMode.entries.forEach { mode ->
            Row(
                Modifier.clickable { state.changeGstMode(mode) }.padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = state.gstMode == mode,
                    onClick = { state.changeGstMode(mode) }
                )
                Text(Strings.gstModeName(mode))
            }
        }

        Spacer(Modifier.height(16.dp))
        // Commission editing sits at the bottom of the same scrolling outlet card.
        OnlineOrderSettings(state)
    }
}

// Content of the users and staff card: the user and waiter lists with their
// edit and PIN actions.
@Composable
private fun ColumnScope.staffSection(
    s: PosState,
    setAddUserVisible: (Boolean) -> Unit,
    setEditUser: (App_user?) -> Unit,
    setPinUser: (App_user?) -> Unit,
    setEditWaiter: (Waiter?) -> Unit,
) {
                // --- Users & Waiters -----------------------------------------------
                Column(Modifier.padding(16.dp)) {
                    // Add user only raises the flag; the dialog itself is drawn by SettingsScreen.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SectionTitle(Strings.USERS)
                        Spacer(Modifier.weight(1f))
                        BigButton(Strings.ADD_USER, { setAddUserVisible(true) })
                    }
                    Text(
                        "Owner, Manager and Cashier log in with a PIN. " +
                            "Waiters don't log in; you assign them to tables and orders.",
                        color = Palette.muted, fontSize = 13.sp,
                    )
                    s.allUsers.forEach { u ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(u.name, fontWeight = FontWeight.SemiBold)
                                // The role comes from PosState.roleOf. Only an active flag of
                                // exactly 1 counts as active; any other value shows Inactive in
                                // the brand color.
                                Text(
                                    "${Strings.roleName(PosState.roleOf(u))}  •  " +
                                        if (u.active == 1L) Strings.ACTIVE else Strings.INACTIVE,
                                    color = if (u.active == 1L) Palette.muted else Palette.brand,
                                )
                            }
                            // Edit opens UserDialog for this user and PIN opens the reset dialog,
                            // both through the setters passed in by SettingsScreen.
                            OutlinedButton(onClick = { setEditUser(u) }) { Text(Strings.EDIT) }
                            Gap()
                            OutlinedButton(onClick = { setPinUser(u) }) { Text("PIN") }
                        }
                        HorizontalDivider()
                    }
                    // Waiter rows follow the users and offer only Edit, since waiters don't log in
                    // with a PIN.
                    s.allWaiters.forEach { w ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("staff_waiter_row"), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(w.name, fontWeight = FontWeight.SemiBold)
                                Text(
                                    Strings.waiterLine(w.phone, w.note, w.active == 1L),
                                    color = if (w.active == 1L) Palette.muted else Palette.brand,
                                )
                            }
                            OutlinedButton(onClick = { setEditWaiter(w) }) { Text(Strings.EDIT) }
                        }
                        HorizontalDivider()
                    }
                }

}

/**
 * confirmUser reads the dialog's name, role, PIN and active values through these getters at save
 * time.
 */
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

/**
 * Persists the user dialog. A new user is added with name, role and PIN, and the active switch and
 * discount limit are not used. An existing user is updated with name, role and active flag. Its
 * discount limit is written only when maxBp parsed and differs from the stored max_discount_bp, so
 * an unparsable entry leaves the limit unchanged. In both cases the dialog closes after the
 * PosState calls.
 */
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
    if (existing == null)
        state.addUser(userNameValue(name), userRoleValue(role), userPinValue(pin))
    else {
        state.updateUser(existing, userNameValue(name), userRoleValue(role), userActiveValue(active))
        if (maxBp != null && maxBp != existing.max_discount_bp) state.setUserMaxDiscount(existing, maxBp)
    }
    onDismiss()
}

private fun selectEditWaiter(
    w: Waiter,
    editWaiter: MutableState<Waiter?>,
) = setEditWaiter(editWaiter, w)

// Body of the user dialog: name, role choice, and either a PIN (new user) or the
// active switch plus cashier discount limit (existing user).
@Composable
private fun userDialogContent(
    existing: App_user?,
    userNameState: MutableState<String>,
    userRoleState: MutableState<Role>,
    userWaiterState: MutableState<Boolean>,
    userPinState: MutableState<String>,
    userActiveState: MutableState<Boolean>,
    userMaxDiscountState: MutableState<String>
) {
    // Unlike the waiter name, this field puts no cap on the name's length.
    Field(
        userDialogName(userNameState),
        { setUserDialogName(userNameState, it) },
        Strings.NAME,
        Modifier.width(320.dp),
        "name"
    )
    Text(Strings.ROLE, color = Palette.muted)
    // For a new user the choices are keyed by role-name strings, so the extra "WAITER" entry fits
    // in the same list. The selection is the current role's name; picking Waiter swaps UserDialog
    // to the waiter form, so that entry doesn't appear selected here. Every other pick is a real
    // Role name, so valueOf finds it.
    if (existing == null) {
        // A new user may also be created as a waiter, which is not a Role entry.
        Choice(
            Role.entries.map { it.name to Strings.roleName(it) } + ("WAITER" to Strings.WAITER),
            userDialogRole(userRoleState).name,
            { picked ->
                if (picked == "WAITER") {
                    setUserDialogWaiter(userWaiterState, true)
                } else {
                    setUserDialogRole(userRoleState, Role.valueOf(picked))
                }
            }
        )
    } else {
        // For an existing user the choices are keyed by Role itself and have no Waiter entry, so
        // an existing user can't be turned into a waiter here.
        Choice(
            Role.entries.map { it to Strings.roleName(it) },
            userDialogRole(userRoleState),
            { setUserDialogRole(userRoleState, it) }
        )
    }
    // Only a new user enters a PIN here. Existing users change theirs through the PIN button on
    // their row.
    if (existing == null) {
        // PIN keeps digits only, at most six of them.
        Field(
            userDialogPin(userPinState),
            { v -> setUserDialogPin(userPinState, v.filter { it.isDigit() }.take(6)) },
            Strings.PIN,
            testTag = "pin",
            secret = true
        )
    } else {
        // The active switch is shown only when editing.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                checked = userDialogActive(userActiveState),
                onCheckedChange = { setUserDialogActive(userActiveState, it) }
            )
            Gap()
            Text(
                if (userDialogActive(userActiveState)) {
                    Strings.ACTIVE
                } else {
                    Strings.INACTIVE
                }
            )
        }
        // This checks the live role state, so the limit field appears or disappears as soon as
        // Cashier is picked or left.
        if (userDialogRole(userRoleState) == Role.CASHIER) {
            Field(
                userDialogMaxDiscount(userMaxDiscountState),
                { setUserDialogMaxDiscount(userMaxDiscountState, it) },
                "Max discount without manager (%)",
                Modifier.width(320.dp),
                numeric = true
            )
        }
    }
}

private fun onlineOrderSettingsSwiggy(swiggyState: MutableState<String>): String = swiggyState.value

private fun setOnlineOrderSettingsSwiggy(swiggyState: MutableState<String>, s: String) {
    swiggyState.value = s
}

private fun onlineOrderSettingsZomato(zomatoState: MutableState<String>): String = zomatoState.value

private fun setOnlineOrderSettingsZomato(zomatoState: MutableState<String>, s: String) {
    zomatoState.value = s
}

private fun setOnlineOrderSettingsSwiggyChanged(swiggyState: MutableState<String>, it: String) {
    setOnlineOrderSettingsSwiggy(swiggyState, it)
}

private fun setOnlineOrderSettingsZomatoChanged(zomatoState: MutableState<String>, it: String) {
    setOnlineOrderSettingsZomato(zomatoState, it)
}

/**
 * Every field writes straight into the holders WaiterDialog created, so its save check sees each
 * keystroke.
 */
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
    // The role chooser appears only when UserDialog supplied onBackToRoles, and it always shows
    // Waiter as selected. A pick only calls onBackToRoles, which clears UserDialog's waiter flag;
    // the picked role itself is not applied, so the user form shows the role it had before.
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
    // The name is cut to 40 characters, and the note below to 200.
    Field(name.value, { name.value = it.take(40) }, Strings.NAME, Modifier.width(320.dp), tag = "waiter_name")
    // Only digits are kept, up to MOBILE_DIGITS. Pasting "98-765 43210 1" yields "9876543210".
    // Fewer than ten digits shows the error and blocks saving.
    Field(
        phone.value,
        { phone.value = it.filter(Char::isDigit).take(MOBILE_DIGITS) },
        Strings.WAITER_MOBILE,
        Modifier.width(320.dp),
        number = true,
        tag = "waiter_phone",
        error = if (phoneOk) null else "Enter a 10 digit mobile number",
    )
    Field(note.value, { note.value = it.take(200) }, "Comment (optional), e.g. morning shift", Modifier.width(320.dp), tag = "waiter_note")
    // New waiters get no switch and are saved with the active state seeded as true.
    if (existing != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(active.value, { active.value = it })
            Gap()
            Text(if (active.value) Strings.ACTIVE else Strings.INACTIVE)
        }
    }
}

/**
 * Passes the edited waiter, or null for a new one, along with the current field values to
 * saveWaiter, then closes the dialog.
 */
private fun saveAndDismiss(
    state: PosState,
    existing: Waiter?,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    phone: MutableState<String>,
    active: MutableState<Boolean>,
    note: MutableState<String>,
) {
    state.saveWaiter(existing, name.value, phone.value, active.value, note.value)
    onDismiss()
}

private fun onProfileChange(profileState: MutableState<OutletProfile>, profile: OutletProfile) {
    setProfile(profileState, profile)
}

private fun onHindiChange(state: PosState, hindi: Boolean) {
    state.setHindi(hindi)
}

private fun getEarn(earnState: MutableState<String>): String {
    val earn by earnState
    return earn
}

private fun setEarn(earnState: MutableState<String>, newEarn: String) {
    var earn by earnState
    earn = newEarn
}

private fun getFieldValue(valueState: MutableState<String>): String {
    val value by valueState
    return value
}

private fun setFieldValue(valueState: MutableState<String>, newValue: String) {
    var value by valueState
    value = newValue
}

// Keeps only the digits of the input, at most four of them.
private fun onEarnChange(earnState: MutableState<String>, v: String) {
    // For example, typing "1,250" keeps "1250", and "12345" is cut to "1234".
    setEarn(earnState, v.filter { it.isDigit() }.take(4))
}

// Keeps at most six characters of the input.
private fun onValueChange(valueState: MutableState<String>, input: String) {
    // There is no character filter here, so letters can be typed; the loyalty save button stays
    // disabled while the text doesn't parse as a number.
    setFieldValue(valueState, input.take(6))
}

/**
 * The button's action is remembered per PosState, so the same lambda is reused across
 * recompositions. The button is enabled only while state.canBackup is true.
 */
@Composable
private fun ColumnScope.BackupCardContent(state: PosState) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionTitle(Strings.BACKUP)
        Text(
            "A copy of all data is saved every day automatically. Copy the backups folder " +
                "to a pen drive weekly.",
            color = Palette.muted, modifier = Modifier.padding(bottom = 8.dp)
        )
        BigButton(
            Strings.BACKUP_NOW,
            onClick = remember(state) { { state.backup() } },
            enabled = state.canBackup
        )
    }
}
/**
 * When staff exist, the switch is locked and the help text says why. Otherwise the owner can turn
 * it on or off through setPinOnStart.
 */
@Composable
private fun ColumnScope.LoginPinCardContent(state: PosState) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionTitle(Strings.LOGIN_AND_PIN)
        PinOnStartRow(
            state.pinRequiredOnStart,
            locked = state.hasStaff,
            info = if (state.hasStaff) "Always on, because staff use this computer. Each person logs in with their own PIN."
            else "Off: the app opens straight into billing as you. Turn on if others use this computer.",
            onChange = remember(state) { { it: Boolean -> state.setPinOnStart(it) } }
        )
    }
}

/** The card every role sees: the backup. */
@Composable
private fun ColumnScope.generalSection(state: PosState) = BackupCardContent(state)

/** The owner's card: whether the app asks for a PIN when it opens. */
@Composable
private fun ColumnScope.ownerSection(state: PosState) = LoginPinCardContent(state)

/** The switch for asking the PIN on start; [locked] keeps it as it is, with [info] saying why. */
@Composable
private fun PinOnStartRow(checked: Boolean, locked: Boolean, info: String, onChange: (Boolean) -> Unit) {
    // While locked, the switch is disabled, so it shows the state's value without accepting taps.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(Strings.PIN_ON_START, Modifier.weight(1f))
        Switch(checked, onChange, Modifier.testTag(Tags.PIN_ON_START), enabled = !locked)
    }
    Text(info, color = Palette.Muted, fontSize = 13.sp)
}

/** The outlet's details as printed on the bill. When not [editable], typing changes nothing. */
@Composable
private fun OutletForm(profile: OutletProfile, onChange: (OutletProfile) -> Unit, editable: Boolean) {
    // Every field goes through this wrapper, so a read-only form drops edits instead of calling
    // onChange. Each field replaces one property on a copy of the profile.
    val change: (OutletProfile) -> Unit = { if (editable) onChange(it) }
    val wide = Modifier.fillMaxWidth()
    Field(profile.name, { change(profile.copy(name = it)) }, Strings.OUTLET_NAME, wide, Tags.OUTLET_NAME)
    Field(profile.address, { change(profile.copy(address = it)) }, Strings.ADDRESS, wide)
    Field(profile.phone, { change(profile.copy(phone = it)) }, Strings.PHONE, wide, numeric = true)
    // The GSTIN is trimmed and upper-cased on every change, so leading or trailing spaces and
    // lower-case letters don't reach the profile. The error shows while the value fails
    // validation.
    Field(
        profile.gstin, { change(profile.copy(gstin = it.trim().uppercase())) }, Strings.GSTIN, wide, Tags.GSTIN,
        error = if (isValidGstin(profile.gstin)) null else Strings.GSTIN_INVALID,
    )
    Field(profile.fssai, { change(profile.copy(fssai = it)) }, Strings.FSSAI, wide)
    Field(profile.footer, { change(profile.copy(footer = it)) }, Strings.BILL_FOOTER, wide)
}

/** Adds a user (or, picking Waiter, a waiter) or edits [existing]. */
@Composable
private fun UserDialog(state: PosState, existing: App_user?, onDismiss: () -> Unit) {
    // The fields are seeded once when the dialog opens. Name and role come from the user being
    // edited, or an empty name and Cashier for a new one; the discount limit starts from the
    // stored basis points converted for input.
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val role = remember { mutableStateOf(existing?.let { PosState.roleOf(it) } ?: Role.CASHIER) }
    val waiter = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val active = remember { mutableStateOf(existing == null || existing.active == 1L) }
    val maxDiscount = remember { mutableStateOf(existing?.let { bpToInput(it.max_discount_bp) } ?: "") }
    // Picking Waiter replaces this dialog with WaiterDialog for a new waiter. The user fields stay
    // remembered above, so going back shows them as they were, but the waiter form starts empty
    // each time it opens.
    if (waiter.value) {
        WaiterDialog(state, null, onBackToRoles = { waiter.value = false }, onDismiss = onDismiss)
        return
    }
    // Saving needs a name, and a PIN is checked only for a new user. maxDiscount is parsed at save
    // time and passed to confirmUser, which ignores a null result.
    EditDialog(
        title = if (existing == null) Strings.ADD_USER else "${Strings.EDIT_USER} — ${existing.name}",
        canSave = name.value.isNotBlank() && (existing != null || isValidPin(pin.value)),
        onDismiss = onDismiss,
        onSave = { confirmUser(existing, state, parsePercentBp(maxDiscount.value), onDismiss, name, role, pin, active) },
    ) { userDialogContent(existing, name, role, waiter, pin, active, maxDiscount) }
}

/** New PIN entry: digits only, at most six. */
@Composable
private fun pinField(pin: String, onChange: (String) -> Unit) =
    Field(pin, { v -> onChange(v.filter { it.isDigit() }.take(6)) }, Strings.NEW_PIN, numeric = true, secret = true)

/**
 * These read the holders for WaiterDialog's name and phone checks.
 */
private fun waiterDialogName(name: MutableState<String>): String = name.value
private fun waiterDialogPhone(phone: MutableState<String>): String = phone.value

private fun waiterDialogSave(
    state: PosState,
    existing: Waiter?,
    onDismiss: () -> Unit,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    activeState: MutableState<Boolean>,
    noteState: MutableState<String>,
) = saveAndDismiss(state, existing, onDismiss, nameState, phoneState, activeState, noteState)

@Composable
private fun waiterDialogContent(
    onBackToRoles: (() -> Unit)?,
    phoneOk: Boolean,
    existing: Waiter?,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    noteState: MutableState<String>,
    activeState: MutableState<Boolean>,
) = WaiterDialogContent(onBackToRoles, phoneOk, existing, nameState, phoneState, noteState, activeState)

private fun setEditUser(s: MutableState<App_user?>, u: App_user?) { s.value = u }
private fun setPinUser(s: MutableState<App_user?>, u: App_user?) { s.value = u }
private fun setEditWaiter(s: MutableState<Waiter?>, w: Waiter?) { s.value = w }
private fun setProfile(s: MutableState<OutletProfile>, p: OutletProfile) { s.value = p }

/**
 * Plain accessors for the holders used by userDialogContent; writing any of them recomposes the
 * parts of UserDialog that read it.
 */
private fun userDialogName(s: MutableState<String>): String = s.value
private fun setUserDialogName(s: MutableState<String>, v: String) { s.value = v }
private fun userDialogRole(s: MutableState<Role>): Role = s.value
private fun setUserDialogRole(s: MutableState<Role>, v: Role) { s.value = v }
private fun setUserDialogWaiter(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun userDialogPin(s: MutableState<String>): String = s.value
private fun setUserDialogPin(s: MutableState<String>, v: String) { s.value = v }
private fun userDialogActive(s: MutableState<Boolean>): Boolean = s.value
private fun setUserDialogActive(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun userDialogMaxDiscount(s: MutableState<String>): String = s.value
private fun setUserDialogMaxDiscount(s: MutableState<String>, v: String) { s.value = v }
