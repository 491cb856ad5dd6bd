package com.pos.desktop

import androidx.compose.material3.DrawerState

/**
 * Opens the drawer through DrawerState.open, suspending until that call returns.
 */
internal suspend fun DrawerState.openDrawer() {
    open()
}
