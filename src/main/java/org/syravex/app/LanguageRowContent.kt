/*
 * Draws one row of a lazy language list, found by index in items, and highlights the language
 * whose code equals chosen.value. Tapping a row runs a LanguageChoiceAction, which writes that
 * same chosen state. Because the row reads chosen.value while composing, the highlight moves to
 * the tapped row on the next recomposition.
 */
package org.syravex.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LanguageRowContent(
    private val items: List<Language>,
    private val chosen: MutableState<String>,
    private val context: Context,
) {
    @Composable
    internal fun LazyItemScope.Content(index: Int) {
        val language = items[index]
        // This is an exact, case-sensitive comparison against the unchanged code that
        // LanguageChoiceAction stores, so at most codes equal to it light up.
        val on = language.code == chosen.value
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (on) Ink.accentGround else Color.Transparent)
                    .clickable { LanguageChoiceAction(language, context, chosen).invoke() }
                    .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(language.code.uppercase(), Modifier.width(44.dp), style = Type.eyebrow(Ink.text4, 10.sp, 0.04f))
            Text(language.native, Modifier.weight(1f), style = if (on) Type.strong(18.sp) else Type.body(18.sp, Ink.text1))
            // The English name is added only when it differs from the native name, so a language
            // whose two names match shows just one.
            if (language.native != language.english) Text(language.english, style = Type.body(13.sp, Ink.text3))
            // Only the selected row gets the spacer and the check icon after its names.
            if (on) {
                Spacer(Modifier.width(12.dp))
                Icon(Glyph.Check, tint = Ink.accentSoft, size = 16.dp)
            }
        }
    }
}
