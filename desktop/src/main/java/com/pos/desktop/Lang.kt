package com.pos.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * English by default; Hindi when [hindi] is set.
 *
 * Backed by Compose state, so the UI recomposes when it changes.
 */
object Lang {
    /**
     * Composables that read this recompose whenever it is set.
     */
    var hindi: Boolean by mutableStateOf(false)
}
