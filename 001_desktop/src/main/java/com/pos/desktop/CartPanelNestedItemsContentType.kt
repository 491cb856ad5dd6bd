package com.pos.desktop

/**
 * Turns a nested-list index into its content type; an out-of-range index throws.
 */
private class CartPanelNestedItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>): Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType.invoke(items.get(index))
}
