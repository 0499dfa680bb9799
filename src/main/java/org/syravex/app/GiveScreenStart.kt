package org.syravex.app

import android.content.Context

// The Give screen's start: gives the chosen target from this context.
fun giveScreenStart(context: Context, target: PoolCluster): Result<PoolCluster> =
    Giver.give(context, target)
