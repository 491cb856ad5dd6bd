/*
 * Routes key events to shortcut handling for whichever session the state holds when each event
 * arrives.
 */
package com.pos.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

private class SessionShortcutHandler(private val sessionState: MutableState<AppSession?>) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val session = sessionState.value
        // With no session, returns false without calling handleShortcut.
        return if (session != null) handleShortcut(session.state, event) else false
    }
}
