package org.syravex.app

import android.app.Application
import android.provider.Settings

/** The tests' application (robolectric.properties): animations off, as on a test device, so the edge cat rests. */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Settings.Global.putFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }
}
