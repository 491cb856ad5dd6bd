package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Preset reject reasons as chips; tapping a chip makes it the current reason. */
@Composable
private fun FlowRowScope.RejectReasonChips(reasonState: MutableState<String>) {
    var reason by reasonState
    Strings.QR_REJECT_REASONS.forEach { r ->
        val picked = r == reason
        // A chip is highlighted only when the current reason matches its text exactly, so a typed
        // reason equal to a preset lights that chip too. The click lambda is remembered per reason
        // so it stays the same across recompositions.
        Text(
            r,
            Modifier
                .background(if (picked) Palette.Brand else Palette.Segment, RoundedCornerShape(18.dp))
                .clickable(onClick = remember(r) { { reason = r } })
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (picked) Palette.OnTopBar else Palette.Strong,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Typed reject reason, cut to at most 150 characters. */
private fun updateRejectReason(reasonState: MutableState<String>, text: String) {
    var reason by reasonState
    // Longer input is cut, not refused: pasting 200 characters keeps the first 150.
    reason = text.take(150)
}

/** Guest search field input. */
private fun updateGuestSearch(searchState: MutableState<String>, text: String) {
    var search by searchState
    // Stored as typed, with no trimming and no length limit.
    search = text
}
