/*
 * Builds a DeviceState snapshot from the last battery broadcast, BatteryManager, connectivity and
 * memory info. onLocalNetwork widens the Wi-Fi flag to Ethernet and tethering interfaces, and
 * totalMemory prefers the kernel's MemTotal over the system figure.
 */
package org.syravex.app

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/** Reads the live device state from the system services. */
fun readDevice(context: Context): DeviceState {
    // Registering a null receiver for this sticky broadcast returns its last intent without
    // subscribing; the intent may be null, so each read below has a default.
    val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val bm = context.getSystemService(BatteryManager::class.java)
    val chargingOrFull = { s: Int -> s == BatteryManager.BATTERY_STATUS_CHARGING || s == BatteryManager.BATTERY_STATUS_FULL }
    // Charging is true if any of four signals says so: a nonzero plug type, a charging or full
    // status from the broadcast or the property, or isCharging.
    val charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0 ||
        chargingOrFull(battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1) ||
        chargingOrFull(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)) ||
        bm.isCharging

    val raw = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
    // The extra is in tenths of a degree, so 315 becomes 31.5; the Int.MIN_VALUE default marks it
    // absent and yields null.
    val tempC = if (raw != Int.MIN_VALUE) raw / 10f else null

    val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
    // Level becomes a percentage of scale, e.g. level 45 of scale 50 gives 90; an absent level
    // gives -1.
    val percent = if (level >= 0) level * 100 / scale else -1

    val cm = context.getSystemService(ConnectivityManager::class.java)
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
    val wifi = onLocalNetwork(caps)

    val mi = ActivityManager.MemoryInfo()
    context.getSystemService(ActivityManager::class.java).getMemoryInfo(mi)

    return DeviceState(charging, wifi, tempC, percent, totalMemory(mi.totalMem))
}

/** Wi-Fi, Ethernet, or an up hotspot/tethering interface with a site-local IPv4 address. */
private fun onLocalNetwork(caps: NetworkCapabilities?): Boolean {
    if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
    ) return true
    return runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces()).any { nif ->
            nif.isUp && !nif.isLoopback && listOf("ap", "swlan", "softap", "wlan", "rndis", "usb")
                .any { nif.name.startsWith(it) } &&
                Collections.list(nif.inetAddresses)
                    .any { it is Inet4Address && it.isSiteLocalAddress }
        }
    }.getOrDefault(false)
}

/** Total RAM from /proc/meminfo, falling back to the system figure. */
private fun totalMemory(system: Long): Long {
    val kernel = runCatching {
        // MemTotal is in kB, so "MemTotal: 3900000 kB" splits to 3900000 and becomes 3993600000
        // bytes.
        File("/proc/meminfo").useLines { lines ->
            lines.first { it.startsWith("MemTotal:") }.split(Regex("\\s+"))[1].toLong() * 1024
        }
    }.getOrNull()
    if (kernel != null && kernel > 0) return kernel
    // Small fallback values are taken as a count of 4 KiB pages.
    return if (system in 1 until (1L shl 26)) system * 4096 else system
}
