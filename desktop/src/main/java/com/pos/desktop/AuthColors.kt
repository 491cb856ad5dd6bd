/*
 * Holds the fixed colours of the sign-in and register screens, with a lowercase alias for each
 * colour.
 */
package com.pos.desktop

import androidx.compose.ui.graphics.Color

/** Colours of the sign-in and register screens. */
object AuthColors {
    val Page = Color(0xFFF7F4F1)
    val Segment = Color(0xFFF1ECE8)
    val FieldBorder = Color(0xFFE2DCD6)
    val FieldFill = Color(0xFFFBF9F7)
    val BrandTop = Color(0xFFD32F2F)
    val BrandBottom = Color(0xFF9E1B1B)
    /**
     * The leading byte is alpha, so this and the next colour are partly transparent white; the
     * colours above are opaque.
     */
    val OnBrandSoft = Color(0xD9FFFFFF)
    val OnBrandChip = Color(0x29FFFFFF)

    // Lowercase names the Cloud screens use; each returns the colour above.
    @get:JvmName("lc_page") val page get() = Page
    @get:JvmName("lc_segment") val segment get() = Segment
    @get:JvmName("lc_fieldBorder") val fieldBorder get() = FieldBorder
    @get:JvmName("lc_fieldFill") val fieldFill get() = FieldFill
    @get:JvmName("lc_brandTop") val brandTop get() = BrandTop
    @get:JvmName("lc_brandBottom") val brandBottom get() = BrandBottom
    @get:JvmName("lc_onBrandSoft") val onBrandSoft get() = OnBrandSoft
    @get:JvmName("lc_onBrandChip") val onBrandChip get() = OnBrandChip
}
