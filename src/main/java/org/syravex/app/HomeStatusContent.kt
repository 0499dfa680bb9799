/*
 * Draws the home status block: a spinner while home is null, otherwise a large device count, and
 * under it a caption saying how many devices are on.
 */
package org.syravex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * k scales the loading box height and the count's text size, while the spinner stays at a fixed 30
 * dp.
 */
@Composable
internal fun HomeStatusContent(home: Home?, k: Float, devices: List<HomeDevice>) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (home == null) {
            Box(Modifier.height(96.dp * k), contentAlignment = Alignment.Center) {
                Spinner(Ink.accent, size = 30.dp)
            }
        } else {
            // The number of devices in the home.
            Text(
                "${devices.size}",
                style = Type.display(96.sp * k).copy(letterSpacing = (-0.052).em)
            )
        }
        // This is counted even while home is null; for example, 3 of 5 devices on gives "3 OF 5
        // ON".
        val on = devices.count { it.on }
        Text(
            when {
                home == null -> "STARTING"
                // This also matches an empty list, because 0 on equals a size of 0, so no devices
                // reads as ALL ON.
                on == devices.size -> "DEVICES · ALL ON"
                else -> "$on OF ${devices.size} ON"
            },
            style = Type.eyebrow(Ink.text3, 11.sp, 0.22f)
        )
    }
}
