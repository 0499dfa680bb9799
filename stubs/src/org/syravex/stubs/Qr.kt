// Stand-in helper (stubs/): the join ticket's QR code as the SVG the app's QrCode draws — a
// viewBox of the code's width and one path of its dark modules. The code itself is zxing's.
package org.syravex.stubs

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

fun qrSvg(text: String, margin: Int = 2): String {
    val m = Encoder.encode(text, ErrorCorrectionLevel.M).matrix
    val d = StringBuilder()
    for (y in 0 until m.height) {
        var x = 0
        while (x < m.width) {
            if (m.get(x, y).toInt() != 1) { x++; continue }
            var run = 1
            while (x + run < m.width && m.get(x + run, y).toInt() == 1) run++
            d.append("M${x + margin} ${y + margin}h${run}v1h-${run}z")
            x += run
        }
    }
    val edge = m.width + 2 * margin
    return """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 $edge $edge"><path d="$d"/></svg>"""
}
