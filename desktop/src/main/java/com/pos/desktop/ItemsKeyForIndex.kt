/*
 * Turns a list index into the key of the item at that index.
 */
package com.pos.desktop

class ItemsKeyForIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
