/*
 * Turns a list index into contentType's result for the item there; a bad index throws from get.
 */
package com.pos.desktop

import kotlin.jvm.functions.Function1

class ItemContentTypeAt(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(itemIndex: Int): Any {
        return contentType.invoke(items.get(itemIndex))
    }
}
