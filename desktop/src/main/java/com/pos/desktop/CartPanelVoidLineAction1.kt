package com.pos.desktop

import androidx.compose.runtime.MutableState

import com.pos.core.db.Bill_item

/**
 * Binds one bill line and the void-line state for CartPanel$lambda$14.
 */
internal class CartPanelVoidLineAction1(private val line: Bill_item, private val voidLineDelegate: MutableState<Bill_item?>): Function0<Unit> {
  override fun invoke() = `CartPanel$lambda$14`(voidLineDelegate, line)
}

/** The cart line's void click: opens the void dialog for [line]. */
internal fun `CartPanel$lambda$14`(voidLine: MutableState<Bill_item?>, line: Bill_item) {
    voidLine.value = line
}
