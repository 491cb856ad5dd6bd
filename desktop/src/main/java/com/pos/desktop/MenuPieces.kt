package com.pos.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

// Small pieces of the menu lists: the food-type dot, the item photo, the active flag and a category chip.

/** Green for veg, red for non-veg, amber for egg. */
@Composable
fun FoodTypeDot(foodType: String) {
    val color = when (foodType) {
        "NON_VEG" -> Palette.NonVeg
        "EGG" -> Palette.Egg
        else -> Palette.Veg
    }
    Box(Modifier.size(10.dp).background(color, CircleShape))
}

/** The item's stored photo, or nothing when it has none or it can't be read. */
@Composable
fun ItemPhoto(state: PosState, image: String?, modifier: Modifier, cornerDp: Int) {
    if (image == null) return
    val bitmap = remember(image, state.photoVersion) { state.photoBytes(image)?.let { runCatching { decodePhoto(it) }.getOrNull() } }
        ?: return
    Image(bitmap, null, modifier.clip(RoundedCornerShape(cornerDp.dp)), contentScale = ContentScale.Crop)
}

@Composable
fun ActiveText(active: Long) =
    Text(if (active == 1L) Strings.ACTIVE else Strings.INACTIVE, color = if (active == 1L) Palette.Positive else Palette.Muted)

@Composable
fun CategoryChip(label: String, selected: Boolean, onClick: () -> Unit) =
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
