package com.pos.desktop

/**
 * Turns a list index into that item's content type; an out-of-range index throws.
 */
private class CartPanelItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>): Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType.invoke(items.get(index))
}
