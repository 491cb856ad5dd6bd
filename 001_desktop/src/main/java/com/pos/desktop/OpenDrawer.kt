package com.pos.desktop

import androidx.compose.material3.DrawerState

/**
 * Suspends until open() returns, so it must be called from a coroutine.
 */
private suspend fun DrawerState.openDrawer() {
    open()
}
