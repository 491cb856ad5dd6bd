/*
 * Returns null for any line of a KOT, whatever it is, through one shared object.
 */
package com.pos.desktop

private object CartPanelNestedItemsDefaultType: Function1<Any?, Void?> {
  override fun invoke(it: Any?) = null
}

/** [CartPanelNestedItemsDefaultType] for BillingScreen. */
internal val cartPanelNestedItemsDefaultType: (Any?) -> Any? = CartPanelNestedItemsDefaultType
