package com.pos.desktop

/**
 * Turns a grid index into its content type; an out-of-range index throws.
 */
private class MenuGridItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>): Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType.invoke(items.get(index))
}

/** The menu grid's content type by index, for BillingScreen. */
internal fun menuGridItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    MenuGridItemsContentType(contentType, items)
