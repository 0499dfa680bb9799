package syravex.design

import androidx.compose.ui.graphics.Color

/**
 * Syravex color palette. Two themes over one semantic layout.
 */
data class SyravexPalette(
    val bg: Color,
    val surface1: Color,
    val surface2: Color,
    val surface3: Color,
    val text1: Color,
    val text2: Color,
    val text3: Color,
    val turquoise: Color,
    val turquoiseStrong: Color,
    val gold: Color,
    val goldMark: Color,
    val lapis: Color,
    val line: Color,
    val line2: Color,
    val chartNetwork: Color,
    val chartDraft: Color,
    val chartCompute: Color,
    val load: List<Color>,
)
