package com.pos.desktop

/**
 * Turns a nested-list index into its content type; an out-of-range index throws.
 */
private class CartPanelNestedItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>): Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType.invoke(items.get(index))
}

/** The content type by index of one KOT's lines in the cart, for BillingScreen. */
internal fun cartPanelNestedItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    CartPanelNestedItemsContentType(contentType, items)
