package com.pos.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the Cloud settings card: the account details with the backup and
// sign-out actions, or the connect action when no account is linked.
@Composable
fun ColumnScope.CloudSettingsCard(cloud: CloudSession, connect: MutableState<WelcomeState?>, confirmLogout: MutableState<Boolean>) {
    Column(Modifier.padding(16.dp)) {
        SectionTitle(Strings.CLOUD_SECTION)
        val account = cloud.account
        if (account == null) {
            Text("Not connected. Data is only on this computer.", color = Palette.muted)
            Spacer(Modifier.height(8.dp))
            // The click handler is remembered per session, so recomposition reuses it until the
            // session object changes.
            BigButton(Strings.CLOUD_CONNECT, remember(cloud) { { connectAction(cloud, connect) } })
        } else {
            Text(Strings.cloudRefId(account.refId), fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("cloud-ref-id"))
            Text(Strings.cloudOutlet(account.outletName))
            Text(Strings.cloudLastBackup(cloud.formatTime(cloud.lastBackupAt)), color = Palette.muted)
            Spacer(Modifier.height(8.dp))
            Row {
                // The label and the enabled flag both follow cloud.busy, so the button reads as
                // waiting and a second backup cannot start while one is running.
                BigButton(
                    if (cloud.busy) Strings.CLOUD_PLEASE_WAIT else Strings.CLOUD_BACKUP_NOW,
                    remember(cloud) { { cloud.backupNow() } },
                    enabled = !cloud.busy
                )
                Gap()
                // This only raises the confirmation flag; the actual sign-out runs from
                // SignOutButton once the user confirms.
                OutlinedButton(onClick = remember { { confirmLogout.value = true } }, modifier = Modifier.height(48.dp)) {
                    Text(Strings.CLOUD_LOGOUT, color = Palette.danger, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Opens the connect form; the form clears itself from the state when it is done.
private fun connectAction(cloud: CloudSession, connect: MutableState<WelcomeState?>) {
    // The form is handed a callback that sets the state back to null, so finishing the form closes
    // it.
    connect.value = cloud.connectForm { connect.value = null }
}

/** Confirms sign-out: closes the confirmation and returns to the welcome screen. */
@Composable
fun SignOutButton(cloud: CloudSession, confirmLogout: MutableState<Boolean>) {
    TextButton(remember(cloud) { { signOutAction(cloud, confirmLogout) } }) { Text(Strings.ACC_SIGN_OUT, color = Palette.danger) }
}

private fun signOutAction(cloud: CloudSession, confirmLogout: MutableState<Boolean>) {
    // The confirmation flag is cleared before the session signs out, so the confirmation is
    // already closed when the welcome screen returns.
    confirmLogout.value = false
    cloud.signOutToWelcome()
}
