/*
 * Single function that ignores its argument and always returns null.
 */
package com.pos.desktop

import kotlin.jvm.functions.Function1

object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
