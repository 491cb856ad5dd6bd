package com.pos.desktop

import androidx.compose.material3.DrawerState

/**
 * Closes the drawer through DrawerState.close, suspending until that call returns.
 */
internal suspend fun DrawerState.closeDrawer() {
    close()
}
