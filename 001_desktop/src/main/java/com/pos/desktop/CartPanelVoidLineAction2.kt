package com.pos.desktop

import androidx.compose.runtime.MutableState

import com.pos.core.db.Bill_item

/**
 * Identical call and arguments to CartPanelVoidLineAction1's; both route to CartPanel$lambda$14.
 */
private class CartPanelVoidLineAction2(private val line: Bill_item, private val voidLineDelegate: MutableState<Bill_item?>): Function0<Unit> {
  override fun invoke() = `CartPanel$lambda$14`(voidLineDelegate, line)
}
