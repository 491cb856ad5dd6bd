/*
 * Turns a per-item grid span function into a per-index one by looking up the item at each index
 * and passing it on with the scope.
 */
package com.pos.desktop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class MenuGridItemsSpan(private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>, private val items: List<Any?>): Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * An index outside the list's range throws from get.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
      span.invoke(scope, items.get(index))
}
