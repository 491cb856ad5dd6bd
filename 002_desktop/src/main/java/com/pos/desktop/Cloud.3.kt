package com.pos.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.DeliveryDining
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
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

// Brand panel: a gradient backdrop with the logo, the product name,
// the tagline and the feature list.
@Composable
fun BrandPanel(modifier: Modifier) {
    // Remembered so the painter loads once, not on every recomposition. It may be null, and then
    // the tile is left out.
    val logo = remember { appLogoPainter() }
    Box(
        modifier = modifier
            .background(
                Brush.verticalGradient(listOf(AuthColors.brandTop, AuthColors.brandBottom))
            )
    ) {
        // fillMaxSize gives the column a fixed height, which the weighted spacers need in order to
        // spread the leftover space.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp, vertical = 44.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Logo on a white rounded tile, only when it could be loaded.
                if (logo != null) {
                    // A 52dp tile less 4dp padding on each side leaves 44dp for the logo.
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .background(Color.White, RoundedCornerShape(14.dp))
                            .padding(4.dp)
                    ) {
                        // Decorative, since the product name sits right beside it.
                        Image(painter = logo, contentDescription = null, modifier = Modifier.fillMaxSize())
                    }
                }
                // This gap stays even without a logo, so the name then starts 12dp in from the
                // padding.
                Spacer(Modifier.width(12.dp))
                Text(
                    "TableBaba",
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // This spacer and the one above the help line share the leftover height equally, so
            // the tagline and feature list float midway between the header and the footer. If the
            // content outgrows the panel, both shrink to zero.
            Spacer(Modifier.weight(1f))

            Text(
                "Billing that keeps up with your rush",
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 42.sp
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Billing for chai shops, cafes and restaurants",
                color = AuthColors.onBrandSoft,
                fontSize = 15.sp
            )

            Spacer(Modifier.height(28.dp))

            // List order is display order, and each entry pairs an icon with its line of text.
            val points = listOf(
                Icons.Outlined.Bolt to Strings.AUTH_POINT_FAST,
                Icons.Outlined.WifiOff to Strings.AUTH_POINT_OFFLINE,
                Icons.Outlined.CloudDone to "Cloud backup: log in on any PC, get everything back",
                Icons.Outlined.DeliveryDining to "Swiggy / Zomato orders with commission reports"
            )
            points.forEach { (icon, text) ->
                Row(
                    Modifier.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 38dp chip around a centred 20dp icon leaves a 9dp margin on each side.
                    Box(
                        Modifier
                            .size(38.dp)
                            .background(
                                AuthColors.onBrandChip,
                                RoundedCornerShape(10.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            icon,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }

            Spacer(Modifier.weight(1f))
            Text(
                "Help on call / WhatsApp: +91 00000 00000",
                color = AuthColors.onBrandSoft,
                fontSize = 13.sp
            )
        }
    }
}
