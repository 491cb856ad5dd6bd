/*
 * Turns a per-order content-type function into a lookup by list position.
 */
package com.pos.desktop

import com.pos.core.data.OrderRow

class ContentTypeForIndex(
    private val contentType: (OrderRow) -> Any?,
    private val items: List<OrderRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
