package com.pos.desktop

/**
 * Turns a grid index into that item's key; an out-of-range index throws.
 */
private class MenuGridItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>): Function1<Int, Any> {
  override fun invoke(index: Int) = key.invoke(items.get(index))
}

/** The menu grid's key by index, for BillingScreen. */
internal fun menuGridItemsKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = MenuGridItemsKey(key, items)
