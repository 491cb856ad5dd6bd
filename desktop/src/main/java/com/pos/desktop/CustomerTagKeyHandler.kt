/*
 * Turns an Enter or NumPad Enter key-down in a tag text box into a new tag: the trimmed input
 * joins the tag list and the box clears.
 */
package com.pos.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class CustomerTagKeyHandler(
    private val tagInput: MutableState<String>,
    private val tags: MutableState<List<String>>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (
            event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            val t = tagInput.value.trim()
            // Blank input or a tag already in the list adds nothing, so " vip " with "vip" present
            // only clears the box.
            if (t.isNotEmpty() && t !in tags.value) tags.value = tags.value + t
            tagInput.value = ""
            // True consumes the event; key-up events and other keys fall through as false.
            return true
        }
        return false
    }
}

/** Enter in the customer's tag box adds the typed tag; for the customer details dialog. */
internal fun customerTagKeyHandler(tagInput: MutableState<String>, tags: MutableState<List<String>>): (KeyEvent) -> Boolean =
    CustomerTagKeyHandler(tagInput, tags)
