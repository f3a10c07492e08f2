/*
 * Chooses one of three fixed color sets for the app and passes it to composables through a
 * composition local. ProvidePalette picks the set from system state, checking the high-contrast
 * preference first and then dark mode, and publishes it through LocalPalette. Composables read it
 * through the palette getter. Extension helpers then map tile states and category difficulty
 * levels onto fields of whichever set is current.
 */
package com.dranevex.paroletta.ui.theme

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.dranevex.paroletta.engine.TileState

/** Wraps a 24-bit hex color into [Color] with full alpha. */
private fun Long.opaqueColor(): Color = Color(this or 0xFF000000)

/**
 * This is the default set and also LocalPalette's fallback; each literal holds only RGB and gets
 * its alpha from opaqueColor.
 */
val lightPalette = PaletteColors(
    bg = 0xFBF8F4L.opaqueColor(),
    card = 0xFFFFFFL.opaqueColor(),
    fg = 0x1C1A19L.opaqueColor(),
    fgMuted = 0x6B6663L.opaqueColor(),
    fgSubtle = 0x9C9590L.opaqueColor(),
    border = 0xE3DCD3L.opaqueColor(),
    surface2 = 0xEFE9E0L.opaqueColor(),
    brand = 0x63304CL.opaqueColor(),
    brandFg = 0xF5EDE3L.opaqueColor(),
    correct = 0x45802DL.opaqueColor(),
    correctFg = 0xFFFFFFL.opaqueColor(),
    present = 0xC9A227L.opaqueColor(),
    presentFg = 0x1C1A19L.opaqueColor(),
    absent = 0x787C7EL.opaqueColor(),
    absentFg = 0xFFFFFFL.opaqueColor(),
    hint = 0x7C3AEDL.opaqueColor(),
    hintFg = 0xFFFFFFL.opaqueColor(),
    interactive = 0x2563EBL.opaqueColor(),
    error = 0xDC2626L.opaqueColor(),
    cellSelected = 0xD8C4D1L.opaqueColor(),
    cellInWord = 0xEDDFE8L.opaqueColor(),
    categorieFills = listOf(
        0xC9A227L.opaqueColor(),
        0x45802DL.opaqueColor(),
        0x2563EBL.opaqueColor(),
        0x7C3AEDL.opaqueColor(),
    ),
    categorieFgs = listOf(
        0x1C1A19L.opaqueColor(),
        0xFFFFFFL.opaqueColor(),
        0xFFFFFFL.opaqueColor(),
        0xFFFFFFL.opaqueColor(),
    ),
)

/**
 * Chosen when the system is in dark theme and high contrast is not preferred; its category lists
 * keep four entries to match the index clamp in categorieFill.
 */
val darkPalette = PaletteColors(
    bg = 0x191715L.opaqueColor(),
    card = 0x221F1DL.opaqueColor(),
    fg = 0xF4F0EAL.opaqueColor(),
    fgMuted = 0xA49E97L.opaqueColor(),
    fgSubtle = 0x77716BL.opaqueColor(),
    border = 0x35312DL.opaqueColor(),
    surface2 = 0x2A2724L.opaqueColor(),
    brand = 0xC98FB0L.opaqueColor(),
    brandFg = 0x191715L.opaqueColor(),
    correct = 0x538D4EL.opaqueColor(),
    correctFg = 0xFFFFFFL.opaqueColor(),
    present = 0xB59F3BL.opaqueColor(),
    presentFg = 0x1C1A19L.opaqueColor(),
    absent = 0x3A3A3CL.opaqueColor(),
    absentFg = 0xFFFFFFL.opaqueColor(),
    hint = 0xA78BFAL.opaqueColor(),
    hintFg = 0x191715L.opaqueColor(),
    interactive = 0x60A5FAL.opaqueColor(),
    error = 0xF87171L.opaqueColor(),
    cellSelected = 0x4A3441L.opaqueColor(),
    cellInWord = 0x3A2634L.opaqueColor(),
    categorieFills = listOf(
        0xB59F3BL.opaqueColor(),
        0x538D4EL.opaqueColor(),
        0x3B6FD4L.opaqueColor(),
        0x7E5BD6L.opaqueColor(),
    ),
    categorieFgs = listOf(
        0x1C1A19L.opaqueColor(),
        0xFFFFFFL.opaqueColor(),
        0xFFFFFFL.opaqueColor(),
        0xFFFFFFL.opaqueColor(),
    ),
)

/**
 * Chosen ahead of both other sets whenever prefersHighContrast returns true, whatever the
 * dark-mode setting.
 */
val contrastPalette = PaletteColors(
    bg = 0xFFFFFFL.opaqueColor(),
    card = 0xFFFFFFL.opaqueColor(),
    fg = 0x000000L.opaqueColor(),
    fgMuted = 0x414141L.opaqueColor(),
    fgSubtle = 0x5E5E5EL.opaqueColor(),
    border = 0x767676L.opaqueColor(),
    surface2 = 0xEDEDEDL.opaqueColor(),
    brand = 0x2B1420L.opaqueColor(),
    brandFg = 0xFFFFFFL.opaqueColor(),
    correct = 0xF5793AL.opaqueColor(),
    correctFg = 0x1C1A19L.opaqueColor(),
    present = 0x85C0F9L.opaqueColor(),
    presentFg = 0x1C1A19L.opaqueColor(),
    absent = 0x585858L.opaqueColor(),
    absentFg = 0xFFFFFFL.opaqueColor(),
    hint = 0x5B21B6L.opaqueColor(),
    hintFg = 0xFFFFFFL.opaqueColor(),
    interactive = 0x1D4ED8L.opaqueColor(),
    error = 0xB91C1CL.opaqueColor(),
    cellSelected = 0xD3B9C7L.opaqueColor(),
    cellInWord = 0xEFE3EAL.opaqueColor(),
    categorieFills = listOf(
        0xF5793AL.opaqueColor(),
        0x85C0F9L.opaqueColor(),
        0x1D4ED8L.opaqueColor(),
        0x5B21B6L.opaqueColor(),
    ),
    categorieFgs = listOf(
        0x1C1A19L.opaqueColor(),
        0x1C1A19L.opaqueColor(),
        0xFFFFFFL.opaqueColor(),
        0xFFFFFFL.opaqueColor(),
    ),
)

/**
 * A static local recomposes everything under the provider when the provided value changes, which
 * suits a value that only follows system settings; readers with no ProvidePalette ancestor get
 * lightPalette.
 */
val LocalPalette = staticCompositionLocalOf { lightPalette }

val palette: PaletteColors
    @Composable get() = LocalPalette.current

/**
 * Returns false below platform level 34, where UiModeManager has no contrast value, and when the
 * service is unavailable; otherwise a contrast level of 0.5 or more counts, so 0.5 selects
 * contrastPalette while 0.0 falls through.
 */
private fun prefersHighContrast(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < 34) return false

    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager ?: return false
    return uiModeManager.contrast >= 0.5f
}

@Composable
fun ProvidePalette(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val isDark = isSystemInDarkTheme()

    // The contrast check comes first so that it overrides dark mode.
    val paletteColors = when {
        prefersHighContrast(context) -> contrastPalette
        isDark -> darkPalette
        else -> lightPalette
    }

    CompositionLocalProvider(
        LocalPalette provides paletteColors,
        content = content,
    )
}

/**
 * The when is exhaustive over TileState, so a new state needs a branch here and in onFill, which
 * supplies the matching text color.
 */
fun TileState.fill(p: PaletteColors): Color = when (this) {
    TileState.CORRECT -> p.correct
    TileState.PRESENT -> p.present
    TileState.ABSENT -> p.absent
}

fun TileState.onFill(p: PaletteColors): Color = when (this) {
    TileState.CORRECT -> p.correctFg
    TileState.PRESENT -> p.presentFg
    TileState.ABSENT -> p.absentFg
}

/**
 * Difficulty is 1-based and clamped to indices 0..3, so difficulty 1 gives the first color, 0 or
 * below also the first, and 7 the fourth; both category lists need at least four colors.
 */
fun PaletteColors.categorieFill(difficulty: Int): Color =
    categorieFills[(difficulty - 1).coerceIn(0, 3)]

fun PaletteColors.categorieFg(difficulty: Int): Color =
    categorieFgs[(difficulty - 1).coerceIn(0, 3)]
