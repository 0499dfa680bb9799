@file:JvmName("MainActivityKt")

package org.syravex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * remember is lost on configuration change or when Shell leaves composition, so all of this state
 * then starts over.
 */
@Composable
fun Shell(bank: Bank, mesh: Mesh) {
    // State of the shell screen, kept across recompositions.
    var home by remember { mutableStateOf(bank.home()) }
    var cluster by remember { mutableStateOf(ClusterView.ALONE) }
    // Decided once from hasSeed on first composition; since remember has no key, a later change to
    // the seed or to mesh does not update it.
    var device by remember {
        mutableStateOf(
            if (mesh.device().hasSeed) DeviceState.OPEN else DeviceState.DECOY,
        )
    }
    var net by remember { mutableStateOf(false) }
    var route by remember { mutableStateOf("signer") }
    var back by remember { mutableStateOf("signer") }
    var tab by remember { mutableStateOf(Tab.Earn) }
    var unheardSince by remember { mutableStateOf<Long?>(null) }
    // Captured once when first composed; this value does not advance by itself.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    var adding by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf("") }
    var person by remember { mutableStateOf("") }
    var openFirst by remember { mutableStateOf(false) }
    var joined by remember { mutableStateOf("" to emptyList<Pair<String, String>>()) }
    var chatPage by remember { mutableStateOf("earn") }
    var chatOpen by remember { mutableStateOf("") }
    var careful by remember { mutableStateOf(false) }
    var measured by remember { mutableStateOf(Measured()) }
    var earnPage by remember { mutableStateOf("earn") }
    var mePage by remember { mutableStateOf("me") }
    var explorePage by remember { mutableStateOf("explore") }
    var pool by remember { mutableStateOf(PoolCluster.ALONE) }
    var givePool by remember { mutableStateOf(PoolCluster.ALONE) }
    var poolChat by remember { mutableStateOf("") }
    // mutableFloatStateOf keeps the Float unboxed on every write.
    var answered by remember { mutableFloatStateOf(0f) }
}
