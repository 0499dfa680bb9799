/*
 * Draws a white rounded bracket at each corner of the draw area: a 48 dp leg, a 14 dp quadratic
 * curve through the corner, and another 48 dp leg, stroked 4 dp wide with round caps.
 */
package org.syravex.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal object CornersDrawer : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val len = with(scope) { 48.dp.toPx() }
        val sw = with(scope) { 4.dp.toPx() }
        val rad = with(scope) { 14.dp.toPx() }
        val stroke = Stroke(width = sw, cap = StrokeCap.Round)
        listOf(0f to 0f, 1f to 0f, 0f to 1f, 1f to 1f).forEach { (fx, fy) ->
            val x = fx * scope.size.width
            val y = fy * scope.size.height
            // The signs point inward: at a right or bottom corner the factor is 1, giving -1, so
            // both legs run back into the area.
            val hx = if (fx == 0f) 1f else -1f
            val hy = if (fy == 0f) 1f else -1f
            val path = Path().apply {
                moveTo(x, y + hy * len)
                lineTo(x, y + hy * rad)
                quadraticBezierTo(x, y, x + hx * rad, y)
                lineTo(x + hx * len, y)
            }
            scope.drawPath(path, Color.White, style = stroke)
        }
    }
}
