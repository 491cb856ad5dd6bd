package com.pos.desktop

/**
 * Turns a list index into that item's content type; an out-of-range index throws.
 */
private class CartPanelItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>): Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType.invoke(items.get(index))
}

/** The cart's unsent-lines content type by index, for BillingScreen. */
internal fun cartPanelItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    CartPanelItemsContentType(contentType, items)
