/*
 * Gives every order row a null content type, whatever the row holds.
 */
package com.pos.desktop

import com.pos.core.data.OrderRow

object DefaultContentType : (OrderRow) -> Any? {
    override fun invoke(order: OrderRow): Any? = null
}
