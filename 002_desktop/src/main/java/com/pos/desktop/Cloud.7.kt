package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun appLogoPainter(): BitmapPainter = resourcePainter("TableBaba.png")

/** Shown instead of the app when the account is disabled. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountDisabledScreen(cloud: CloudSession) {
    Column(
        Modifier.fillMaxSize().background(Palette.panel).padding(24.dp).testTag("cloud-disabled"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            Strings.CLOUD_DISABLED_TITLE,
            style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Palette.brand
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Billing is paused for this outlet. Contact Dinewise support to activate it again.",
            color = Palette.muted
        )
        // Skipped when there is no account or the reference ID is blank, so no empty label is
        // shown.
        cloud.account?.refId?.takeIf { it.isNotBlank() }?.let {
            Text(Strings.cloudRefId(it), fontWeight = FontWeight.SemiBold)
        }
        Text(Strings.SUPPORT_PHONE, fontWeight = FontWeight.Bold, color = Palette.brand)
        Spacer(Modifier.height(16.dp))
        // Keyed on cloud, so recompositions reuse one lambda and a new one is made only when a
        // different session is passed in.
        val onCheck = remember(cloud) { { cloud.checkStatus() } }
        BigButton(Strings.CLOUD_CHECK_AGAIN, onCheck)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudSettings(cloud: CloudSession) {
    var confirmLogout by remember { mutableStateOf(false) }
    // The confirmed connection, shown in the welcome dialog right after login succeeds.
    var connect by remember { mutableStateOf<WelcomeState?>(null) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            // This depends only on authentication, so logout stays available on a disabled
            // account.
            val canLogout = cloud.isAuthenticated
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Strings.CLOUD_TITLE,
                    fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f)
                )
                // Disabled is checked first, so an account that is both authenticated and disabled
                // shows the disabled pill, not "connected".
                when {
                    cloud.isDisabled -> StatusPill(Strings.CLOUD_DISABLED_TITLE, good = false)
                    cloud.isAuthenticated -> StatusPill(Strings.CLOUD_CONNECTED, good = true)
                    else -> StatusPill(Strings.CLOUD_NOT_CONNECTED, good = false)
                }
                // Top-right logout, shown whenever an account is connected.
                // Disabled while a sync action is running.
                if (canLogout) {
                    Spacer(Modifier.width(10.dp))
                    OutlinedButton(
                        onClick = { confirmLogout = true },
                        shape = RoundedCornerShape(10.dp),
                        enabled = !cloud.busy,
                        modifier = Modifier.testTag("cloud-logout").semantics { contentDescription = Strings.CLOUD_LOGOUT }
                    ) { Text(Strings.CLOUD_LOGOUT) }
                }
            }
            Spacer(Modifier.height(6.dp))
            if (cloud.isAuthenticated) {
                val acct = cloud.account
                // Authenticated with no account loaded: the detail rows are skipped, but last sync
                // and the sync button still appear.
                if (acct != null) {
                    ConnectedDetail(Strings.CLOUD_COMPANY, acct.companyName)
                    ConnectedDetail(Strings.CLOUD_TENANT_ID, acct.tenantId)
                    ConnectedDetail(Strings.CLOUD_ACCOUNT_ID, acct.accountId)
                    // A blank account type shows a dash so the row keeps a visible value.
                    ConnectedDetail(Strings.CLOUD_ACCOUNT_TYPE, acct.accountType.ifBlank { "—" })
                    // Optional fields are left out entirely when blank, rather than shown as an
                    // empty row.
                    if (acct.refId.isNotBlank()) ConnectedDetail(Strings.CLOUD_REF_ID, acct.refId)
                    if (acct.email.isNotBlank()) ConnectedDetail(Strings.CLOUD_EMAIL, acct.email)
                }
                ConnectedDetail(Strings.CLOUD_LAST_SYNC, cloud.lastSyncText)
                if (cloud.isDisabled) {
                    Text(
                        "Billing is paused — cloud sync is stopped until support re-activates this outlet.",
                        color = Palette.danger, modifier = Modifier.padding(top = 4.dp)
                    )
                } else {
                    Text(
                        "Orders, tables and stock sync to Dinewise Cloud automatically.",
                        color = Palette.muted, modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // Logout lives in the title bar (top-right).
                val onSync = remember(cloud) { { cloud.manualSync() } }
                BigButton(
                    Strings.CLOUD_SYNC_NOW, onSync,
                    enabled = !cloud.busy, primary = true, modifier = Modifier.fillMaxWidth()
                )
                // The same error line appears in both branches, so a failure stays visible whether
                // or not the user is authenticated.
                cloud.lastError?.let { Text(it, color = Palette.danger, modifier = Modifier.padding(top = 4.dp)) }
            } else {
                // Logged out: the sign-in button opens the login popup.
                Text(Strings.CLOUD_LOGIN_HINT, color = Palette.muted)
                cloud.lastError?.let { Text(it, color = Palette.danger, modifier = Modifier.padding(top = 4.dp)) }
                // Only raises the flag; the login popup is driven by showLogin elsewhere.
                val onShowLogin = remember(cloud) { { cloud.showLogin = true } }
                BigButton(Strings.CLOUD_LOGIN, onShowLogin, primary = true)
            }
        }
    }

    if (confirmLogout) {
        // No key is needed because the lambda only writes this composable's own confirmLogout
        // state.
        val onDismiss = remember { { confirmLogout = false } }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; cloud.logout() }) { Text(Strings.CLOUD_LOGOUT_CONFIRM) }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text(Strings.CLOUD_LOGOUT_CANCEL) } },
            title = { Text(Strings.CLOUD_LOGOUT_TITLE) },
            text = { Text(Strings.CLOUD_LOGOUT_BODY) }
        )
    }

    // Shown right after a fresh login: the account that's connected, as a modal dialog.
    connect?.let { w ->
        val onDismiss = remember(w) { { if (!w.busy) connect = null } }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {},
            // Re-runs the link and sync; disabled while this attempt is busy.
            dismissButton = {
                Row {
                    TextButton(
                        onClick = { runNow { w.sync() } },
                        enabled = !w.busy
                    ) { Text(if (w.text.contains("failed")) "Try again" else Strings.CLOUD_SYNC_NOW) }
                    TextButton(onClick = { connect = null }) { Text("Continue") }
                }
            },
            title = { Text("Connected to Dinewise Cloud") },
            text = {
                Column {
                    // Green or red follows w.ok only, whatever the text says.
                    Text(w.text, color = if (w.ok) Palette.good else Palette.danger)
                    if (w.busy) {
                        Spacer(Modifier.height(6.dp))
                        Text("Linking and syncing your data…", color = Palette.muted, fontSize = 12.sp)
                        LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp))
                    }
                }
            }
        )
    }
}

/** Runs the task that [work] builds (backs the dialog's retry button). */
private fun runNow(work: () -> () -> Unit) {
    // Both steps run inside the runJsSync block: work() builds the task, then that task is
    // invoked.
    runJsSync { work()() }
}
