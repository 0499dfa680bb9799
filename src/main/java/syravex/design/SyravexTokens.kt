/*
 * Holds the concrete design values: two SyravexPalette instances, dark and light, filled field for
 * field, plus nested objects for corner radii, spacing, font sizes, motion durations and status
 * colors. A palette is picked per theme, while the nested scales stay the same whichever palette
 * is active. All values are immutable vals or constants in singleton objects.
 */
package syravex.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object SyravexTokens {

    /**
     * In dark, line and line2 are white with low alpha, so borders tint whatever surface lies
     * beneath them, and the load list runs seven steps from darkest to lightest.
     */
    val dark = SyravexPalette(
        bg = Color(0xFF080809),
        surface1 = Color(0xFF0E0E10),
        surface2 = Color(0xFF131415),
        surface3 = Color(0xFF18191B),
        text1 = Color(0xFFF7F8F9),
        text2 = Color(0xFFCFD4DE),
        text3 = Color(0xFF9399A2),
        turquoise = Color(0xFF8893FA),
        turquoiseStrong = Color(0xFF666ED1),
        gold = Color(0xFFF2C156),
        goldMark = Color(0xFFF2C156),
        lapis = Color(0xFF6189F0),
        line = Color(0x14FFFFFF),
        line2 = Color(0x24FFFFFF),
        chartNetwork = Color(0xFF3987E5),
        chartDraft = Color(0xFFD95926),
        chartCompute = Color(0xFF199E70),
        load = listOf(
            Color(0xFF272B47),
            Color(0xFF393E67),
            Color(0xFF4C528A),
            Color(0xFF5F67AE),
            Color(0xFF737DD3),
            Color(0xFF8B97FA),
            Color(0xFFA6B3FF),
        ),
    )

    /**
     * Light keeps the seven-step load list but runs it from lightest to darkest. Here gold and
     * goldMark differ, whereas in dark they match. The line colors are a translucent dark tint
     * instead of white.
     */
    val light = SyravexPalette(
        bg = Color(0xFFF7F8F9),
        surface1 = Color(0xFFFFFFFF),
        surface2 = Color(0xFFF2F3F5),
        surface3 = Color(0xFFEAEBEE),
        text1 = Color(0xFF15171C),
        text2 = Color(0xFF44484E),
        text3 = Color(0xFF61656C),
        turquoise = Color(0xFF4F52C1),
        turquoiseStrong = Color(0xFF4142A8),
        gold = Color(0xFF966000),
        goldMark = Color(0xFFC17B00),
        lapis = Color(0xFF2243AE),
        line = Color(0x1A0F1726),
        line2 = Color(0x290F1726),
        chartNetwork = Color(0xFF2A78D6),
        chartDraft = Color(0xFFEB6834),
        chartCompute = Color(0xFF1BAF7A),
        load = listOf(
            Color(0xFFE1E6FF),
            Color(0xFFC4CBF2),
            Color(0xFFA7B0E7),
            Color(0xFF8C95D9),
            Color(0xFF717BCA),
            Color(0xFF5960BB),
            Color(0xFF4447A6),
        ),
    )

    // Radius (dp)
    object Radius {
        val small: Dp = 6.dp
        val medium: Dp = 8.dp
        val large: Dp = 12.dp
        val full: Dp = 999.dp
    }

    // Space (dp)
    object Space {
        /**
         * Every step is a multiple of 4 dp, and each name gives its own value.
         */
        val s4: Dp = 4.dp
        val s8: Dp = 8.dp
        val s12: Dp = 12.dp
        val s16: Dp = 16.dp
        val s24: Dp = 24.dp
        val s32: Dp = 32.dp
        val s48: Dp = 48.dp
        val s64: Dp = 64.dp
    }

    // Font size scale (sp)
    object FontSize {
        val micro: TextUnit = 11.sp
        val small: TextUnit = 12.sp
        val caption: TextUnit = 13.sp
        val base: TextUnit = 14.sp
        val body: TextUnit = 16.sp
        val heading3: TextUnit = 20.sp
        val heading2: TextUnit = 28.sp
        val heading1: TextUnit = 40.sp
        val display: TextUnit = 56.sp
    }

    object Motion {
        /**
         * Milliseconds as Int; by value the order is FAST, BASE, SLOW, SCENE, which is not the
         * declaration order.
         */
        const val FAST_MS = 120
        const val BASE_MS = 200
        const val SCENE_MS = 480
        const val SLOW_MS = 320
    }

    // Health-state colors, shared by both themes.
    object Status {
        val good = Color(0xFF0CA30C)
        val warning = Color(0xFFFAB219)
        val serious = Color(0xFFEC835A)
        val critical = Color(0xFFD03B3B)
    }
}
