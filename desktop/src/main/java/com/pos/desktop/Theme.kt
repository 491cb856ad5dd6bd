/*
 * Builds the app's Material theme from the Palette colours, supplies the window icon, and decides
 * which window-wide keys the app takes before a focused field sees them. handleShortcut reads
 * PosState and calls its saveAndPrint.
 */
package com.pos.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Material 3 in the Palette's colours: brand red actions on a warm light page. */
@Composable
fun TableBabaTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = Palette.Brand,
        onPrimary = Palette.OnTopBar,
        primaryContainer = Palette.BrandSoft,
        onPrimaryContainer = Palette.OnSurface,
        secondary = Palette.TopBar,
        onSecondary = Palette.OnTopBar,
        background = Palette.Page,
        onBackground = Palette.OnSurface,
        surface = Palette.Surface,
        onSurface = Palette.OnSurface,
        surfaceVariant = Palette.Panel,
        onSurfaceVariant = Palette.Muted,
        outline = Palette.FieldBorder,
        error = Palette.danger,
    ),
    content = content,
)

/** The window and task-bar icon (a placeholder image in the resources). */
fun appIconPainter(): Painter? = resourcePainter("icon.png")

/**
 * Window-wide keys, seen before any field gets them. F12 is Save & Print ([Strings.PAY]) on the Billing
 * screen of a signed-in till with no approval pending. Enter in the search and code fields is the screens'
 * own. Returns true when the key was used.
 */
fun handleShortcut(state: PosState, event: KeyEvent): Boolean {
    // Only key-down events count, so releasing F12 never fires a second save. A signed-out till or
    // a pending approval lets every key pass through untouched.
    if (event.type != KeyEventType.KeyDown || state.user == null || state.approvalTitle != null) return false
    return when (event.key) {
        Key.F12 -> {
            // Outside Billing, or while the pay panel is open, F12 is returned as unused so the
            // event keeps travelling to other listeners.
            if (state.screen != Strings.TAB_BILLING || state.payOpen) return false
            state.saveAndPrint()
            // Returning true marks the key as consumed, so no field also reacts to it.
            true
        }
        else -> false
    }
}
