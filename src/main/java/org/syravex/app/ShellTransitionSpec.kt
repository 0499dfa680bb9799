/*
 * Supplies the cross-fade for String-keyed animated content: incoming content fades in over 220 ms
 * while outgoing content fades out over 160 ms, both at once.
 */
package org.syravex.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith

internal object ShellTransitionSpec : (AnimatedContentTransitionScope<String>) -> ContentTransform {
    override fun invoke(ctx: AnimatedContentTransitionScope<String>): ContentTransform =
        fadeIn(tween(220)) togetherWith fadeOut(tween(160))
}
