package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.OrderType

@Composable
private fun OnlineOrderSettings(state: PosState) {
    // Commission is stored as basis points; entered as a percent.
    val swiggy = remember { mutableStateOf(bpToInput(state.commissionBpFor(OrderType.SWIGGY))) }
    // Both fields are seeded once, when this enters composition. remember has no key, so later
    // commission changes in state don't refresh the text.
    val zomato = remember { mutableStateOf(bpToInput(state.commissionBpFor(OrderType.ZOMATO))) }
    // Re-parsed on every recomposition. Null flags the field invalid and disables Save.
    val swiggyBp = parsePercentBp(swiggy.value)
    val zomatoBp = parsePercentBp(zomato.value)
    SectionTitle("Swiggy / Zomato")
    Text(
        "Platform commission is taken off online sales in the Channel sales report. Changes apply to orders settled from now on.",
        color = Palette.Muted,
        fontSize = 13.sp,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keystrokes are kept only when the text stays empty or holds digits with at most one dot,
        // so "12.5" is accepted while "12..5" or "12%" is dropped and the field keeps its previous
        // text.
        Field(
            value = swiggy.value,
            onValueChange = { v ->
                if (v.isEmpty() || v.count { it == '.' } <= 1 && v.all { it.isDigit() || it == '.' }) swiggy.value = v
            },
            label = Strings.SWIGGY_COMMISSION,
            modifier = Modifier.width(180.dp),
            testTag = "commission-swiggy",
            numeric = true,
            error = if (swiggyBp == null) Strings.COMMISSION_INVALID else null,
        )
        Field(
            value = zomato.value,
            onValueChange = { v ->
                if (v.isEmpty() || v.count { it == '.' } <= 1 && v.all { it.isDigit() || it == '.' }) zomato.value = v
            },
            label = Strings.ZOMATO_COMMISSION,
            modifier = Modifier.width(180.dp),
            testTag = "commission-zomato",
            numeric = true,
            error = if (zomatoBp == null) Strings.COMMISSION_INVALID else null,
        )
    }
    BigButton(
        text = Strings.SAVE,
        enabled = swiggyBp != null && zomatoBp != null,
        onClick = {
            // Only saved when both rates parse, so a half-typed entry never persists.
            if (swiggyBp != null && zomatoBp != null) {
                state.setCommission(OrderType.SWIGGY, swiggyBp)
                state.setCommission(OrderType.ZOMATO, zomatoBp)
            }
        },
    )
}
