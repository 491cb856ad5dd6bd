/*
 * Holds the desktop screens' shared Compose colours as constants on one object, so any screen that
 * reads a name gets the same value. Capitalised properties store the colours. Lowercase getters
 * return those same colours under second names, and a few colours exist only in lowercase. Each
 * lowercase getter carries a @JvmName because otherwise it would compile to the same
 * getBrand-style JVM getter as its capitalised twin, and the two would clash.
 */
package com.pos.desktop

import androidx.compose.ui.graphics.Color

/**
 * Colours are ARGB: top byte is alpha, 0xFF fully opaque.
 */
object Palette {
    /**
     * Every value here has alpha 0xFF except Shadow, so all the others paint fully opaque.
     */
    val Brand = Color(0xFFD32F2F)
    val Positive = Color(0xFF2E7D32)
    val Panel = Color(0xFFF4F1EE)
    val Surface = Color.White
    val OnSurface = Color(0xFF1C1B1F)
    val Muted = Color(0xFF6D6D6D)
    val Strong = Color(0xFF424242)
    /**
     * Same value as Positive but kept separate, so either can change alone.
     */
    val Veg = Color(0xFF2E7D32)
    val NonVeg = Color(0xFFB71C1C)
    val Egg = Color(0xFFF9A825)
    val Warning = Color(0xFFFFF3E0)
    val OnWarning = Color(0xFFE65100)
    val TopBar = Color(0xFF263238)
    val OnTopBar = Color.White
    val TableRunning = Color(0xFFFFEFA8)
    val TablePrinted = Color(0xFFCDEBCF)
    val KotHeader = Color(0xFFF5A623)
    val DrawerHeader = Color(0xFF1E272C)
    val DrawerSelected = Color(0xFF455A64)
    val RailDark = Color(0xFF4A4A4A)
    val TabDark = Color(0xFF3D3D3D)
    val FooterDark = Color(0xFF2F2F2F)
    val TotalYellow = Color(0xFFFFC21A)
    val AreaBadge = Color(0xFFF5B731)
    val Page = Color(0xFFF7F4F1)
    val Line = Color(0xFFE8E2DC)
    val FieldBorder = Color(0xFFE2DCD6)
    val FieldFill = Color(0xFFFBF9F7)
    val Segment = Color(0xFFF1ECE8)
    val BrandSoft = Color(0xFFFDECEC)
    /**
     * TopBar's RGB at alpha 0x1F, about 12% opacity.
     */
    val Shadow = Color(0x1F263238)

    // Lowercase names the newer screens use; each returns the colour above.
    @get:JvmName("lc_brand") val brand get() = Brand
    @get:JvmName("lc_brandSoft") val brandSoft get() = BrandSoft
    @get:JvmName("lc_positive") val positive get() = Positive
    @get:JvmName("lc_panel") val panel get() = Panel
    @get:JvmName("lc_surface") val surface get() = Surface
    @get:JvmName("lc_onSurface") val onSurface get() = OnSurface
    @get:JvmName("lc_muted") val muted get() = Muted
    @get:JvmName("lc_strong") val strong get() = Strong
    @get:JvmName("lc_warning") val warning get() = Warning
    @get:JvmName("lc_onWarning") val onWarning get() = OnWarning
    @get:JvmName("lc_topBar") val topBar get() = TopBar
    @get:JvmName("lc_onTopBar") val onTopBar get() = OnTopBar
    @get:JvmName("lc_line") val line get() = Line
    @get:JvmName("lc_fieldBorder") val fieldBorder get() = FieldBorder
    @get:JvmName("lc_fieldFill") val fieldFill get() = FieldFill
    @get:JvmName("lc_segment") val segment get() = Segment

    // Text and accent colours with no capitalised counterpart.
    val danger = Color(0xFFC62828)
    /**
     * error, critical and red all read danger, so changing danger recolours all three at once.
     */
    @get:JvmName("lc_error") val error get() = danger
    @get:JvmName("lc_critical") val critical get() = danger
    @get:JvmName("lc_red") val red get() = danger
    /**
     * good and green read Positive, so they follow it rather than Veg, even though the two
     * currently hold equal values.
     */
    @get:JvmName("lc_good") val good get() = Positive
    @get:JvmName("lc_green") val green get() = Positive
    val amber = Color(0xFFB26A00)
    val fuchsia = Color(0xFFC2185B)
    val lighter = Color(0xFFBDBDBD)
    /**
     * hairline and line both return Line, so either lowercase name gives the same colour.
     */
    @get:JvmName("lc_hairline") val hairline get() = Line
}
