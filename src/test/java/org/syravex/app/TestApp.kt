package org.syravex.app

import android.app.Application
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot

/**
 * The tests' application (robolectric.properties): animations off, as on a test device, so the edge
 * cat rests; and state that an earlier test wrote to the app's objects after its activity closed is
 * applied now, so this test's compositions can get idle.
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Settings.Global.putFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Snapshot.sendApplyNotifications()
    }
}
