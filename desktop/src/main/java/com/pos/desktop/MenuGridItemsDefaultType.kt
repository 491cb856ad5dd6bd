/*
 * Returns null for any menu item; the single object is shared by every call.
 */
package com.pos.desktop

private object MenuGridItemsDefaultType: Function1<Any?, Void?> {
  override fun invoke(it: Any?) = null
}

/** [MenuGridItemsDefaultType] for BillingScreen. */
internal val menuGridItemsDefaultType: (Any?) -> Any? = MenuGridItemsDefaultType
