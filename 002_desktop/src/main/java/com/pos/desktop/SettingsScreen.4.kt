package com.pos.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pos.core.data.GstMode
import com.pos.core.data.OutletProfile
import java.math.BigDecimal

// Card content of the settings screen: outlet, language, loyalty, GST mode and online order sections.
@Composable
private fun ColumnScope.SettingsCardContent(profileState: MutableState<OutletProfile>, state: PosState) {
    var profile by profileState
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        SectionTitle(Strings.OUTLET_DETAILS)
        OutletForm(profile, { profile = it }, editable = true)
        Spacer(Modifier.height(8.dp))
        // Saving needs a non-blank name and a GSTIN that passes isValidGstin.
        BigButton(Strings.SAVE_OUTLET, { state.saveOutlet(profile) }, enabled = profile.name.isNotBlank() && profile.gstin.isValidGstin())

        Spacer(Modifier.height(16.dp))
        SectionTitle("Language / \u092D\u093E\u0937\u093E")
        Text(
            "Hindi is for the staff screens (billing, tables, KOT, settle). Owner screens stay in English for now.",
            color = Palette.Muted, fontSize = 13.sp,
        )
        Choice(
            options = listOf(false to "English", true to "\u0939\u093F\u0928\u094D\u0926\u0940"),
            selected = Lang.hindi,
            onSelect = { hindi -> state.setHindi(hindi) },
        )

        Spacer(Modifier.height(16.dp))
        SectionTitle("Loyalty points")
        Text(
            "Customers earn points on paid bills and use them as a discount on a later bill. " +
                "Points per ₹100 = 0 switches it off.",
            color = Palette.Muted, fontSize = 13.sp,
        )
        // Read once so the typed text survives recomposition; both fields stay strings so partial
        // input such as "1." can be edited.
        val initialLoyalty = remember { state.loyalty() }
        var earn by remember { mutableStateOf(initialLoyalty.earnPer100.toString()) }
        // Shows rupees per point from the stored paise: 150 becomes "1.5" and 1000 becomes "10";
        // toPlainString keeps the "1E+1" form of 10 that stripTrailingZeros gives from appearing.
        var value by remember { mutableStateOf(BigDecimal.valueOf(initialLoyalty.pointPaise, 2).stripTrailingZeros().toPlainString()) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Field(earn, { v -> earn = v }, "Points per ₹100",
                Modifier.width(160.dp), testTag = "loyalty-earn", numeric = true)
            Field(value, { value = it }, "1 point = ₹", Modifier.width(120.dp), numeric = true)
            // Rupees to paise: "1.5" gives 150. Digits past the paise are dropped, so "0.005"
            // gives 0 and keeps Save disabled; text that is not a number gives null.
            val pointPaise = value.toBigDecimalOrNull()?.movePointRight(2)?.toLong()
            OutlinedButton(
                onClick = { pointPaise?.let { state.saveLoyalty(earn.toLongOrNull() ?: 0L, it) } },
                enabled = pointPaise != null && pointPaise > 0L,
            ) {
                Text("Save loyalty")
            }
        }

        Spacer(Modifier.height(16.dp))
        SectionTitle(Strings.GST_MODE)
        Text("Applies to items added from now on.", color = Palette.Muted, fontSize = 13.sp)
        GstMode.entries.forEach { mode ->
            Row(
                Modifier.clickable { state.changeGstMode(mode) }.padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = state.gstMode == mode,
                    onClick = { state.changeGstMode(mode) }
                )
                Text(Strings.gstModeName(mode))
            }
        }

        Spacer(Modifier.height(16.dp))
        OnlineOrderSettings(state)
    }
}
