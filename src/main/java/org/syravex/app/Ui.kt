/*
 * Sets up the app's Material3 theme and defines small Compose building blocks: a segmented memory
 * ring, a pill label, a value-over-label stat and a rounded card panel. SyravexTheme fills a light
 * or dark scheme from Ink and hands it to its content. The building blocks do not read that
 * scheme; they take colours from the top-level palette and sizes from SyravexTokens.
 */
package org.syravex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import syravex.design.SyravexPalette
import syravex.design.SyravexTokens

/**
 * Fixed to the dark token set; Ring, Pill, Stat and Panel read their colours here, so Theme.day
 * does not change them.
 */
val palette: SyravexPalette = SyravexTokens.dark

@Composable
fun SyravexTheme(content: @Composable () -> Unit) {
    // Theme.day picks the light or dark Material3 base; the colours themselves come from Ink.
    val scheme = if (Theme.day) {
        // Both branches pass the same Ink roles; the base scheme only decides roles not listed.
        lightColorScheme(
            primary = Ink.accent, onPrimary = Ink.bg,
            surface = Ink.card, onSurface = Ink.text1,
            surfaceVariant = Ink.field, onSurfaceVariant = Ink.text2,
            outline = Ink.line2, background = Ink.bg, onBackground = Ink.text1
        )
    } else {
        darkColorScheme(
            primary = Ink.accent, onPrimary = Ink.bg,
            surface = Ink.card, onSurface = Ink.text1,
            surfaceVariant = Ink.field, onSurfaceVariant = Ink.text2,
            outline = Ink.line2, background = Ink.bg, onBackground = Ink.text1
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Memory ring with one arc per member, sized by its share of the total memory. Self member highlighted; others muted by online state. */
@Composable
fun Ring(
    members: List<Member>,
    size: Dp,
    stroke: Dp = 14.dp,
    center: @Composable () -> Unit = {},
) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        // A stroke is centred on its path, so insetting by half the stroke width keeps the ring
        // inside the Box.
        Canvas(Modifier.fillMaxSize().padding(stroke / 2)) {
            val sw = stroke.toPx()
            val arcTopLeft = Offset.Zero
            val arcSize = Size(this.size.width, this.size.height)
            // Each member counts as at least one byte, so a zero member still gets a sliver and
            // total is never zero for a non-empty list.
            val total = members.sumOf { it.memoryBytes.coerceAtLeast(1L) }.toFloat()
            var start = -90f
            // With no members the ring is one plain full circle.
            if (members.isEmpty()) {
                drawArc(
                    color = palette.line2,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = arcTopLeft,
                    size = arcSize,
                    style = Stroke(width = sw)
                )
                return@Canvas
            }
            // A lone member gets a closed ring with no gap.
            val gap = if (members.size > 1) 4f else 0f
            for (m in members) {
                // Starting from -90 (twelve o'clock), members of 3 GB and 1 GB give sweeps of 270
                // and 90, drawn from -88 sweeping 266 and from 182 sweeping 86.
                val sweep = m.memoryBytes.coerceAtLeast(1L) * 360f / total
                // Self wins over online, so the own member stays turquoise either way.
                val color = when {
                    m.self -> palette.turquoise
                    m.online -> palette.text3
                    else -> palette.line2
                }
                drawArc(
                    color = color,
                    startAngle = start + gap / 2,
                    sweepAngle = (sweep - gap).coerceAtLeast(1f),
                    useCenter = false,
                    topLeft = arcTopLeft,
                    size = arcSize,
                    style = Stroke(width = sw, cap = StrokeCap.Round)
                )
                // Advancing by the untrimmed sweep keeps each arc in its own slot so gaps do not
                // accumulate.
                start += sweep
            }
        }
        // Drawn after the Canvas, so it sits on top of the ring, centred.
        center()
    }
}

/**
 * Active pills use turquoise at 12% alpha for fill and 35% for border, with brighter text.
 */
@Composable
fun Pill(text: String, active: Boolean = false, dot: Color? = null) {
    // The pill shape's 999.dp corner radius exceeds half the height, so both ends are fully round.
    Row(
        Modifier
            .clip(pill)
            .background(if (active) palette.turquoise.copy(alpha = 0.12f) else palette.surface2)
            .border(
                1.dp,
                if (active) palette.turquoise.copy(alpha = 0.35f) else palette.line,
                pill
            )
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without a dot colour there is no dot or spacer, so the text starts flush.
        if (dot != null) {
            // Small status/marker dot rendered as a filled clipped circle.
            Box(Modifier.size(7.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = if (active) palette.text1 else palette.text2, fontSize = SyravexTokens.FontSize.small)
    }
}

/**
 * The monospace value keeps a fixed width while its digits change.
 */
@Composable
fun Stat(
    value: String,
    label: String,
    color: Color = palette.text1,
    modifier: Modifier = Modifier
) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            value,
            color = color,
            fontSize = SyravexTokens.FontSize.body,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace
        )
        Text(label, color = palette.text3, fontSize = SyravexTokens.FontSize.micro)
    }
}

/** Soft rounded card. */
@Composable
fun Panel(
    content: @Composable ColumnScope.() -> Unit
) {
    // Clipping before background rounds the fill, and padding after border puts the 16 dp inset
    // inside the outline.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SyravexTokens.Radius.medium))
            .background(palette.surface1)
            .border(1.dp, palette.line, RoundedCornerShape(SyravexTokens.Radius.medium))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}
