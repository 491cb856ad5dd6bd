package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Progress panel shown while the menu, customers, stock and bills are downloaded. */
@Composable
private fun RestoringPanel() {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // No progress value is passed, so the indicator spins indefinitely without showing how
        // much has downloaded.
        CircularProgressIndicator(color = Palette.brand)
        Spacer(Modifier.height(16.dp))
        Text(Strings.CLOUD_RESTORING, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // The Column centres each child, but wrapped lines still align left within the text box,
        // so TextAlign.Center centres every line.
        Text(
            "Downloading your menu, customers, stock and bills from your Dinewell account. " +
                "Keep the internet on.",
            color = Palette.muted, textAlign = TextAlign.Center,
        )
    }
}
