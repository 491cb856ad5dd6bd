package com.pos.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.db.App_user
import com.pos.core.db.Waiter

// Content of the users and staff card: the user and waiter lists with their
// edit and PIN actions.
@Composable
private fun ColumnScope.SettingsCardContent(
    s: PosState,
    setAddUserVisible: (Boolean) -> Unit,
    setEditUser: (App_user?) -> Unit,
    setPinUser: (App_user?) -> Unit,
    setEditWaiter: (Waiter?) -> Unit,
) {
                // --- Users & Waiters -----------------------------------------------
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SectionTitle(Strings.USERS)
                        // The weighted spacer pushes the add button to the right end of the title
                        // row.
                        Spacer(Modifier.weight(1f))
                        BigButton(Strings.ADD_USER, { setAddUserVisible(true) })
                    }
                    Text(
                        "Owner, Manager and Cashier log in with a PIN. " +
                            "Waiters don't log in; you assign them to tables and orders.",
                        color = Palette.muted, fontSize = 13.sp,
                    )
                    // Users come first, then waiters, in one column. An empty list draws no rows
                    // and no placeholder.
                    s.allUsers.forEach { u ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The weighted column takes the leftover width, which keeps the
                            // buttons at the right edge.
                            Column(Modifier.weight(1f)) {
                                Text(u.name, fontWeight = FontWeight.SemiBold)
                                // Only an active value of exactly 1 counts as active; any other
                                // value shows as inactive, in the brand colour so it stands out.
                                Text(
                                    "${Strings.roleName(PosState.roleOf(u))}  •  " +
                                        if (u.active == 1L) Strings.ACTIVE else Strings.INACTIVE,
                                    color = if (u.active == 1L) Palette.muted else Palette.brand,
                                )
                            }
                            OutlinedButton(onClick = { setEditUser(u) }) { Text(Strings.EDIT) }
                            Gap()
                            OutlinedButton(onClick = { setPinUser(u) }) { Text("PIN") }
                        }
                        // A divider follows every row, the last one included.
                        HorizontalDivider()
                    }
                    // Waiter rows have no PIN button because waiters don't log in.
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
