package com.pos.desktop

/**
 * Turns a nested-list index into that item's key; an out-of-range index throws.
 */
private class CartPanelNestedItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>): Function1<Int, Any> {
  override fun invoke(index: Int) = key.invoke(items.get(index))
}

/** The key by index of one KOT's lines in the cart, for BillingScreen. */
internal fun cartPanelNestedItemsKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = CartPanelNestedItemsKey(key, items)
