/*
 * Repeatedly opens a WatchCluster stream and walks each event's numbered fields, turning field 2
 * into joined-peer names and field 6 into Knock records for the callbacks. stop sets the flag that
 * ends the loop and disconnects whatever connection the shared reference holds. Otherwise a
 * finished stream is reopened after 1.5 s, so run blocks its thread until stopped.
 */
package org.syravex.app

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference

/** Holds one watch stream open, reporting joined peers and Knocks as they arrive. */
class Watch(private val onKnock: (Knock) -> Unit, private val onJoined: (String) -> Unit) {
    @Volatile private var stopped = false
    /**
     * Given to stream on every pass; stop disconnects whatever it holds at that moment and does
     * nothing if it is null.
     */
    private val connection = AtomicReference<HttpURLConnection?>(null)

    fun run() {
        while (!stopped) {
            stream("WatchCluster", ByteArray(0), connection) { event ->
                event.forEach { number, value ->
                    when (number) {
                        2 -> value.inner?.forEach { inner, v ->
                            if (inner == 2) onJoined(v.string)
                        }
                        // Fields that never arrive keep these defaults, so a Knock may carry an
                        // empty key or name and platform 0.
                        6 -> {
                            var key = ""
                            var claimedName = ""
                            var platform = 0
                            val signs = ArrayList<Pair<String, String>>()
                            value.inner?.forEach { inner, v ->
                                when (inner) {
                                    // Inner field 1 wraps the key, and its field 1 is read as hex;
                                    // a repeated field overwrites the earlier value.
                                    1 -> v.inner?.forEach { f, fv ->
                                        if (f == 1) key = fv.hex
                                    }
                                    2 -> v.inner?.forEach { f, fv ->
                                        when (f) {
                                            2 -> claimedName = fv.string
                                            3 -> platform = fv.number.toInt()
                                        }
                                    }
                                    3 -> {
                                        var emoji = ""
                                        var label = ""
                                        v.inner?.forEach { f, fv ->
                                            when (f) {
                                                1 -> emoji = fv.string
                                                2 -> label = fv.string
                                            }
                                        }
                                        // One pair per field 3, in arrival order; a missing emoji
                                        // or label stays empty.
                                        signs.add(emoji to label)
                                    }
                                }
                            }
                            // A platform value with no entry in PLATFORM_NAMES is reported as
                            // "Device".
                            onKnock(Knock(
                                key,
                                claimedName,
                                PLATFORM_NAMES.getOrElse(platform) { "Device" },
                                signs,
                            ))
                        }
                    }
                }
            }
            // The pause applies only when the stream ended without stop; a stop during the sleep
            // takes effect once it wakes.
            if (!stopped) Thread.sleep(1500)
        }
    }

    /**
     * The flag is set first so the loop exits, rather than reconnecting, once the current stream
     * returns.
     */
    fun stop() { stopped = true; connection.get()?.disconnect() }
}
