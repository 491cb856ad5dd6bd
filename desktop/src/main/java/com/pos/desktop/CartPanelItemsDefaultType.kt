/*
 * Returns null for every menu-independent cart line passed in; typed Void? so nothing else can be
 * returned.
 */
package com.pos.desktop

private object CartPanelItemsDefaultType: Function1<Any?, Void?> {
  override fun invoke(it: Any?) = null
}

/** [CartPanelItemsDefaultType] for BillingScreen. */
internal val cartPanelItemsDefaultType: (Any?) -> Any? = CartPanelItemsDefaultType
