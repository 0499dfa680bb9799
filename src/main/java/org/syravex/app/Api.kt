/*
 * Keeps LAN API settings in private shared preferences named "api": an open flag that defaults to
 * false, and an access key stored only through Account.seal. key() reads or migrates the stored
 * key and creates one on first use; address() reports the Wi-Fi IPv4 address.
 */
package org.syravex.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.util.Base64
import java.io.File
import java.security.SecureRandom

/** A local API on the LAN, off by default and guarded by a key that is
 *  kept sealed. */
object Api {
    const val LAN_PORT = 7605
    private fun prefs(c: Context) = c.getSharedPreferences("api", Context.MODE_PRIVATE)

    fun fingerprint(c: Context) =
        runCatching { File(c.filesDir, "syravex/office.fingerprint").readText().trim() }.getOrDefault("")

    fun open(c: Context) = prefs(c).getBoolean("open", false)

    fun key(c: Context): String {
        // Returns the unsealed key only when Account.open gives non-null; otherwise it falls
        // through to the plain copy, then to a fresh key.
        prefs(c).getString("sealed", null)?.let { sealed -> Account.open(sealed)?.let { return it } }
        // a key stored in the clear: seal it and drop the plain copy
        prefs(c).getString("key", null)?.let { old ->
            prefs(c).edit().putString("sealed", Account.seal(old)).remove("key").apply()
            return old
        }
        return newKey(c)
    }

    fun newKey(c: Context): String {
        val b = ByteArray(24).also { SecureRandom().nextBytes(it) }
        // 24 random bytes encode to 32 URL-safe characters, so every key is 35 characters with its
        // prefix.
        val k = "om-" + Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        prefs(c).edit().putString("sealed", Account.seal(k)).remove("key").apply()
        return k
    }

    fun setOpen(c: Context, on: Boolean) = prefs(c).edit().putBoolean("open", on).apply()

    fun address(c: Context): String? {
        val wm = c.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = wm.connectionInfo?.ipAddress ?: 0
        if (ip == 0) return null
        // The int holds the first octet in its low byte, so it is masked first; 0 means no
        // address.
        return "%d.%d.%d.%d".format(ip and 0xff, ip shr 8 and 0xff, ip shr 16 and 0xff, ip shr 24 and 0xff)
    }

    /** Asks the node service to restart. */
    fun restart(c: Context): ComponentName? =
        c.startForegroundService(Intent(c, NodeService::class.java).setAction(NodeService.RESTART))

}
