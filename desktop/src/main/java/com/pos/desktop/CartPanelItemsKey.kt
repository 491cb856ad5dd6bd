package com.pos.desktop

/**
 * Turns a list index into that item's key; an out-of-range index throws.
 */
private class CartPanelItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>): Function1<Int, Any> {
  override fun invoke(index: Int) = key.invoke(items.get(index))
}

/** The cart's unsent-lines key by index, for BillingScreen. */
internal fun cartPanelItemsKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = CartPanelItemsKey(key, items)
