/*
 * Turns a list index into the content type of the item at that index.
 */
package com.pos.desktop

class ItemsContentTypeForIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
