/*
 * Holds one complete UI color set, filled by the light, dark and contrast palettes and read
 * through the palette getter.
 */
package com.dranevex.paroletta.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each Fg color is the text drawn on its same-named fill; the category lists are indexed in
 * parallel by difficulty.
 */
data class PaletteColors(
    val bg: Color,
    val card: Color,
    val fg: Color,
    val fgMuted: Color,
    val fgSubtle: Color,
    val border: Color,
    val surface2: Color,
    val brand: Color,
    val brandFg: Color,
    val correct: Color,
    val correctFg: Color,
    val present: Color,
    val presentFg: Color,
    val absent: Color,
    val absentFg: Color,
    val hint: Color,
    val hintFg: Color,
    val interactive: Color,
    val error: Color,
    val cellSelected: Color,
    val cellInWord: Color,
    val categorieFills: List<Color>,
    val categorieFgs: List<Color>,
)
