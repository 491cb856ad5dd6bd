package com.pos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.pos.core.data.Role

/** One entry in the app's shared nav: its (locale-aware) label, icon, role floor, and screen. */
internal class TabSpec(
    private val titleOf: () -> String,
    val icon: ImageVector,
    /** Minimum role required to see this tab. */
    val minRole: Role,
    val content: @Composable (PosState) -> Unit,
) {
    /**
     * The label is read again on every access, so it follows the current language.
     */
    val title: String get() = titleOf()
}
