/*
 * Wraps adding one menu item to the state as a click function.
 */
package com.pos.desktop

import com.pos.core.db.Menu_item

private class MenuGridAddAction(private val state: PosState, private val item: Menu_item): Function0<Unit> {
  override fun invoke() {
    state.add(item)
  }
}
