/*
 * Turns a list index into the key that key returns for that item.
 */
package com.pos.desktop

import kotlin.jvm.functions.Function1

class ItemKeyAt(private val key: Function1<Any, Any>, private val items: List<Any>) :
    Function1<Int, Any> {
    override fun invoke(itemIndex: Int): Any {
        return key.invoke(items.get(itemIndex))
    }
}
