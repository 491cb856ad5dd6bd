/*
 * Returns null for any category passed in; its Void? return type allows no other value.
 */
package com.pos.desktop

private object CategoryRailItemsDefaultType: Function1<Any?, Void?> {
  override fun invoke(it: Any?) = null
}

/** [CategoryRailItemsDefaultType] for BillingScreen. */
internal val categoryRailItemsDefaultType: (Any?) -> Any? = CategoryRailItemsDefaultType
