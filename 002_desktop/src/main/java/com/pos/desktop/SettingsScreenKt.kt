package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pos.core.data.OutletProfile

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
    // Writing through the delegate sets earnState.value, which Compose observes, so anything
    // reading this state recomposes.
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
    // Filtering comes before take, so non-digits never use up the four places: "1,25a0" gives
    // "1250" and "98765" gives "9876".
    setEarn(earnState, v.filter { it.isDigit() }.take(4))
}

// Keeps at most six characters of the input.
private fun onValueChange(valueState: MutableState<String>, input: String) {
    // This counts characters, not digits, so "abcdefgh" becomes "abcdef" and input of six or fewer
    // is kept whole.
    setFieldValue(valueState, input.take(6))
}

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
@Composable
private fun ColumnScope.LoginPinCardContent(state: PosState) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionTitle(Strings.LOGIN_AND_PIN)
        PinOnStartRow(
            state.pinRequiredOnStart,
            locked = !state.hasStaff,
            info = if (state.hasStaff) "Always on, because staff use this computer. Each person logs in with their own PIN."
            else "Off: the app opens straight into billing as you. Turn on if others use this computer.",
            onChange = remember(state) { { it: Boolean -> state.setPinOnStart(it) } }
        )
    }
}
