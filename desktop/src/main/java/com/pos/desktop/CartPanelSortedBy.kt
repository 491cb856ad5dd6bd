package com.pos.desktop

import kotlin.comparisons.compareValues

// Orders KOT ids by the first value of their KOT info; ids without info sort last.
private class CartPanelSortedBy(private val state: PosState): Comparator<Any?> {
  /**
   * Arguments must be Numbers or the cast throws; two ids without info compare equal.
   */
  override fun compare(a: Any?, b: Any?) =
      compareValues(state.kotInfo.get((a as Number).toLong())?.first?.toLong() ?: Long.MAX_VALUE, state.kotInfo.get((b as Number).toLong())?.first?.toLong() ?: Long.MAX_VALUE)
}

/** Cart KOT ids in ticket-number order, for BillingScreen. */
internal fun cartPanelSortedBy(state: PosState): Comparator<Any?> = CartPanelSortedBy(state)
