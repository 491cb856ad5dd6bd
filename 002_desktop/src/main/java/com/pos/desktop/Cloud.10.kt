package com.pos.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Switches between the login and register forms, clearing any stale error. */
private fun switchTo(w: WelcomeState, login: Boolean) {
    // Error and tried are reset together with the tab, so the new form doesn't open showing the
    // other form's error.
    w.loginTab = login
    w.error = null
    w.tried = false
}

private fun outletNameChanged(w: WelcomeState, it: String) { w.outletName = it }
private fun ownerNameChanged(w: WelcomeState, it: String) { w.ownerName = it }
private fun cityChanged(w: WelcomeState, it: String) { w.city = it }
/**
 * Trimmed on every change, so spaces at either end never reach the state, even mid-typing.
 */
private fun emailChanged(w: WelcomeState, it: String) { w.email = it.trim() }
private fun passwordChanged(w: WelcomeState, it: String) { w.password = it }
private fun password2Changed(w: WelcomeState, it: String) { w.password2 = it }
private fun loginIdChanged(w: WelcomeState, it: String) { w.loginId = it }
private fun loginPasswordChanged(w: WelcomeState, it: String) { w.loginPassword = it }

/** Digits only, at most 10. */
private fun phoneChanged(w: WelcomeState, v: String) {
    // Filtering runs before take, so separators don't count toward the 10: "(987) 654-3210 ext 5"
    // keeps "98765432105", then "9876543210".
    w.phone = v.filter { it.isDigit() }.take(10)
}

/** Button content: the label, with a spinner and the wait copy while busy. */
@Composable
private fun RowScope.submitLabel(w: WelcomeState) {
    if (w.busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(10.dp))
    }
    Text(
        when {
            // Busy is checked first, so the wait copy replaces either tab's label.
            w.busy -> Strings.CLOUD_PLEASE_WAIT
            w.loginTab -> Strings.CLOUD_LOGIN
            else -> Strings.CLOUD_CREATE
        },
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}

private var MutableState<Boolean>.shown: Boolean
    get() = value
    set(v) { value = v }

/** Eye toggle showing/hiding a password field, with a content description for each state. */
@Composable
private fun authFieldToggle(shown: MutableState<Boolean>) {
    IconButton(onClick = { shown.shown = !shown.shown }) {
        Icon(
            if (shown.shown) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (shown.shown) Strings.AUTH_HIDE else Strings.AUTH_SHOW,
        )
    }
}

/** Supporting text under a field, showing its error. */
@Composable
private fun authFieldText(it: String) {
    Text(it)
}

/**
 * Only the given callback runs; the scope's default keyboard action is not invoked.
 */
private fun KeyboardActionScope.authFieldDone(onDone: () -> Unit) {
    onDone()
}

@Composable
private fun authFieldLabel(label: String) {
    Text(label)
}

@Composable
private fun authFieldIcon(icon: ImageVector) {
    // Decorative, so it has no content description.
    Icon(icon, contentDescription = null, tint = Palette.muted)
}

/**
 * Same alias as shown; both read and write value.
 */
private var MutableState<Boolean>.confirming: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<WelcomeState>.current: WelcomeState
    get() = value
    set(v) { value = v }
