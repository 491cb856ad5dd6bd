package com.pos.desktop

/**
 * Turns a rail index into that category's key; an out-of-range index throws.
 */
private class CategoryRailItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>): Function1<Int, Any> {
  override fun invoke(index: Int) = key.invoke(items.get(index))
}

/** The category rail's key by index, for BillingScreen. */
internal fun categoryRailItemsKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = CategoryRailItemsKey(key, items)
