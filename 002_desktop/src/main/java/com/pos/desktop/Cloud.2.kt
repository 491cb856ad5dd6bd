package com.pos.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Brand bar of the Cloud screen: the logo, the gradient background and the
// product name with its tagline.
@Composable
private fun BrandHeader() {
    // Load the painter once per composition instead of on every recomposition; a null result means
    // no logo is drawn.
    val logo = remember { appLogoPainter() }
    Row(
        Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(AuthColors.brandTop, AuthColors.brandBottom)))
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (logo != null) {
            // Put the logo on a white rounded tile so it has something to sit
            // against on the gradient.
            Box(
                Modifier
                    .size(36.dp)
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .padding(3.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // A null content description marks the logo as decorative, so accessibility
                // services skip it.
                Image(logo, null, Modifier.fillMaxSize())
            }
        }
        // The spacer sits outside the logo check, so when no logo loads the name still starts 10dp
        // in from the padding.
        Spacer(Modifier.width(10.dp))
        Column {
            Text("TableBaba", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // A single line keeps the bar height fixed; a longer tagline is cut off.
            Text("Billing for chai shops, cafes and restaurants", color = AuthColors.onBrandSoft, fontSize = 12.sp, maxLines = 1)
        }
    }
}
