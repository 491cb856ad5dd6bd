package com.pos.desktop

import androidx.compose.runtime.MutableState

import com.pos.core.db.Bill_item

/**
 * Binds one bill line and the void-line state for openVoidLine.
 */
internal class CartPanelVoidLineAction(private val line: Bill_item, private val voidLineState: MutableState<Bill_item?>): Function0<Unit> {
  override fun invoke() = openVoidLine(voidLineState, line)
}

/** The cart line's void click: opens the void dialog for [line]. */
internal fun openVoidLine(voidLine: MutableState<Bill_item?>, line: Bill_item) {
    voidLine.value = line
}
