package com.pos.desktop

/**
 * Turns a rail index into its content type; an out-of-range index throws.
 */
private class CategoryRailItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>): Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType.invoke(items.get(index))
}

/** The category rail's content type by index, for BillingScreen. */
internal fun categoryRailItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    CategoryRailItemsContentType(contentType, items)
