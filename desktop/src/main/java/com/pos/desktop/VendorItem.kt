/*
 * Renders one row of a lazy vendor list. VendorRow wraps the list and three shared state holders
 * in a VendorItem and calls its invoke extension for one index. The row reads the VendorTotal at
 * that index and shows its totals as rupees. Pay, History and Edit each store that VendorTotal
 * into their matching state, for whatever observes those states.
 */
package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pos.core.data.VendorTotal

// One vendor row: name/phone, purchased, paid and due totals, then pay, history and edit actions.
private class VendorItem(
    private val items: List<VendorTotal>,
    private val paying: MutableState<VendorTotal?>,
    private val history: MutableState<VendorTotal?>,
    private val editing: MutableState<VendorTotal?>,
) {
    /**
     * As an extension on LazyItemScope, this can only be called with a LazyItemScope receiver in
     * scope, which VendorRow supplies.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws.
        val v = items[index]
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(2f)) {
                // A vendor whose active flag is anything other than 1 has its name drawn in the
                // muted color.
                Text(v.vendor.name, fontWeight = FontWeight.Medium,
                    color = if (v.vendor.active == 1L) Palette.strong else Palette.muted)
                // A blank phone skips the second line entirely.
                if (v.vendor.phone.isNotBlank()) Text(v.vendor.phone, fontSize = 12.sp, color = Palette.muted)
            }
            Text(Strings.rupees(v.purchasedPaise), Modifier.weight(1f))
            Text(Strings.rupees(v.paidPaise), Modifier.weight(1f))
            // A positive due uses the brand color, while zero or a negative due uses the positive
            // color.
            Text(Strings.rupees(v.duePaise), Modifier.weight(1f),
                color = if (v.duePaise > 0) Palette.brand else Palette.positive,
                fontWeight = FontWeight.Bold)
            Row(Modifier.width(300.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Keyed on v, the same click lambda survives recomposition until this row's
                // VendorTotal changes.
                val pay = remember(v) { { paying.value = v } }
                Button(onClick = pay) { Text("Pay") }
                val historyAction = remember(v) { { history.value = v } }
                OutlinedButton(onClick = historyAction) { Text("History") }
                val edit = remember(v) { { editing.value = v } }
                OutlinedButton(onClick = edit) { Text("Edit") }
            }
        }
        HorizontalDivider()
    }
}

/** Draws row [index] of [items] with [VendorItem], for the vendor list outside this file. */
@Composable
internal fun LazyItemScope.VendorRow(
    items: List<VendorTotal>,
    paying: MutableState<VendorTotal?>,
    history: MutableState<VendorTotal?>,
    editing: MutableState<VendorTotal?>,
    index: Int,
) {
    // with supplies a fresh VendorItem as dispatch receiver, and this@VendorRow passes the outer
    // LazyItemScope as the extension receiver.
    with(VendorItem(items, paying, history, editing)) { this@VendorRow.invoke(index) }
}
