/*
 * Wraps shortcut handling for one fixed PosState as a key-event function, returning
 * handleShortcut's result unchanged.
 */
package com.pos.desktop

import androidx.compose.ui.input.key.KeyEvent

private class AppShortcutHandler(private val state: PosState) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handleShortcut(state, event)
}
