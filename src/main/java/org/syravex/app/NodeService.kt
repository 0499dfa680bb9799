/*
 * Keeps the syravex node binary running as a child process of a sticky foreground service, and
 * optionally a second giver agent. Each start command posts the notification, registers the screen
 * receiver once, starts or restarts the node on a worker thread guarded by starting, and launches
 * a single 30-second tick loop. The tick thread and intent-driven threads share the giver process
 * and the wake and Wi-Fi locks, which is why keepGiver and keepAwake are synchronized. Screen
 * state lives in the companion so write can rebuild the owner_active file from any context.
 * onDestroy stops the loop, releases the locks and kills both processes.
 */
package org.syravex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

// Runs the syravex node (`serve`) as a foreground service, along with the
// optional giver agent.
class NodeService : Service() {

    /**
     * The node started by startNode on a worker thread; it is destroyed on a restart action or in
     * onDestroy.
     */
    private var process: Process? = null
    private var giver: Process? = null
    /**
     * Volatile because the tick thread reads it every round while onDestroy clears it; the loop
     * ends after its current sleep.
     */
    @Volatile private var ticking = false
    /**
     * Lets only one start thread run; a start command arriving while one is in flight is dropped,
     * so a second node is not spawned.
     */
    private val starting = AtomicBoolean(false)
    /**
     * Created lazily in keepAwake and kept, so the same lock object is later released.
     */
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null
    /**
     * onStartCommand runs for every start command, and this flag keeps the receiver from being
     * registered more than once.
     */
    private var watching = false
    private val screen = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // The filter admits only the two screen actions, so anything other than screen on
            // means off.
            ownerActive(i.action == Intent.ACTION_SCREEN_ON)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = notification()
        // From API 29 startForeground takes a service type, here data sync.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIFICATION, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTIFICATION, n)

        // Watch the screen as the owner's-work signal, mirrored to a file for
        // the node.
        if (!watching) {
            val f = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            if (Build.VERSION.SDK_INT >= 33)
                // From API 33 the exported flag can be passed; not exported limits delivery to the
                // system and this app.
                registerReceiver(screen, f, Context.RECEIVER_NOT_EXPORTED)
            else registerReceiver(screen, f)
            watching = true
            // Seeds the signal with the current state, since the receiver only fires on later
            // changes.
            ownerActive(getSystemService(PowerManager::class.java).isInteractive)
        }

        // Start the giver agent on request.
        if (intent?.action == GIVER) Thread { keepGiver() }.start()

        // A restart action forces a new node even while the current one is alive; otherwise a node
        // starts only when none is running.
        val restart = intent?.action == RESTART
        if (restart || process?.isAlive != true) {
            if (starting.compareAndSet(false, true)) Thread {
                try {
                    // The old process is waited for first, so the old and new node never run at
                    // the same time.
                    if (restart) process?.let { it.destroy(); it.waitFor() }
                    process = startNode()
                } finally {
                    // Cleared in finally, so a launch that throws does not block every later
                    // start.
                    starting.set(false)
                }
            }.start()
        }
        // onStartCommand runs on the main thread, so checking and setting ticking here creates at
        // most one loop per service instance.
        if (!ticking) {
            ticking = true
            // Every 30 seconds: apply the rules, keep the giver in line, run
            // background updates, record this device's work and hold the
            // device awake while it is needed.
            Thread {
                while (ticking) {
                    // A failing step skips the rest of that round without ending the loop, and the
                    // sleep still runs.
                    runCatching {
                        Rules.apply(this)
                        keepGiver()
                        Updates.background(this)
                        val node = fetchHome()
                        node?.self?.let { Work.record(this, it.layerTokens, it.requests) }
                        // Stay awake while this device holds model layers or
                        // the giver runs.
                        val parted = node?.let { n ->
                            n.self?.key?.let { n.layers[it] }?.isEmpty() == false
                        } == true
                        // Example: if layers maps this device's key to an empty list and no giver
                        // is alive, the locks are released.
                        keepAwake(parted || giver?.isAlive == true)
                    }
                    // The 30-second period sits well inside the 120-second wakelock timeout, so
                    // the lock stays held while rounds keep renewing it.
                    Thread.sleep(30_000)
                }
            }.apply { isDaemon = true }.start()
        }
        // START_STICKY has the system recreate the service after it is killed, with a null intent,
        // which falls through to a plain node start.
        return START_STICKY
    }

    // While needed, hold a CPU wakelock and a Wi-Fi perf lock so neither the
    // screen going off nor wifi power-save drops the work; release them otherwise.
    @Synchronized private fun keepAwake(needed: Boolean) {
        // Once onDestroy has stopped the loop, a round still in progress releases instead.
        if (needed && ticking) {
            // Both locks are built once and are not reference-counted, so one release undoes any
            // number of acquires.
            val w = wake ?: getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syravex:part")
                .apply { setReferenceCounted(false); wake = this }
            // A timed acquire renewed every round: if rounds stop, the lock lapses after 120
            // seconds.
            w.acquire(120_000)
            val l = wifi ?: (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "syravex:part")
                .apply { setReferenceCounted(false); wifi = this }
            // The Wi-Fi lock has no timeout, so it is acquired only when it is not already held.
            if (!l.isHeld) l.acquire()
        } else {
            wake?.takeIf { it.isHeld }?.release()
            wifi?.takeIf { it.isHeld }?.release()
        }
    }

    override fun onDestroy() {
        ticking = false
        keepAwake(false)
        if (watching) unregisterReceiver(screen)
        process?.destroy()
        giver?.destroy()
        super.onDestroy()
    }

    // Record the screen state and refresh the owner's-work signal for the node.
    private fun ownerActive(screenOn: Boolean) {
        screenIsOn = screenOn
        write(this)
    }

    // Start the giver agent when it should run and stop it when it shouldn't.
    @Synchronized private fun keepGiver() {
        // Giver.shouldRun decides; this method only brings the process in line with that answer,
        // so a repeated call with no change does nothing.
        // After onDestroy (ticking cleared) the giver is never started again.
        val want = ticking && Giver.shouldRun(this)
        val alive = giver?.isAlive == true
        if (want && !alive) giver = startAgent(Giver.data(this), Giver.ARGS, "giver.log")
        // waitFor blocks the calling thread until the agent has exited, and only then is the field
        // cleared.
        if (!want && alive) { giver?.destroy(); giver?.waitFor(); giver = null }
    }

    // Launch a syravex-node agent of the given role in its own data dir, from
    // nativeLibraryDir.
    private fun startAgent(data: File, args: List<String>, log: String): Process {
        val nativeDir = applicationInfo.nativeLibraryDir
        data.mkdirs()
        // Output and errors go into one log under filesDir, appended across runs.
        val b = ProcessBuilder(listOf("$nativeDir/libomnarc_node.so", "--data", data.path) + args)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File(filesDir, log)))
        b.environment().apply {
            put("HOME", filesDir.path)
            put("TMPDIR", cacheDir.path)
            put("SYRAVEX_ENGINE", "$nativeDir/libomnarc_engine.so")
            // Let the engine find its libraries in the native library dir.
            put("LD_LIBRARY_PATH", nativeDir)
        }
        return b.start()
    }

    private fun startNode(): Process {
        val nativeDir = applicationInfo.nativeLibraryDir
        val data = File(filesDir, "syravex")
        data.mkdirs()
        // While the API is open the node gets its key and LAN API port.
        val apiOn = Api.open(this)
        val args = mutableListOf("$nativeDir/libomnarc_node.so", "--data", data.path,
            "serve", "--panel", panel().path)
        // In the organization edition the node also gets a loopback-only API and a listener on all
        // interfaces.
        if (Edition.organization) args += listOf("--api", "127.0.0.1:${Edition.apiPort}")
        if (Edition.organization) args += listOf("--listen", "0.0.0.0:${Edition.listenPort}")
        val b = ProcessBuilder(args).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File(filesDir, "node.log")))
        b.environment().apply {
            put("HOME", filesDir.path)
            put("TMPDIR", cacheDir.path)
            put("SYRAVEX_ENGINE", "$nativeDir/libomnarc_engine.so")
            // See startAgent.
            put("LD_LIBRARY_PATH", nativeDir)
            // The key and LAN port are passed only while the API is open.
            if (apiOn) {
                put("SYRAVEX_API_KEY", Api.key(this@NodeService))
                put("SYRAVEX_LAN_API_PORT", Api.LAN_PORT.toString())
            }
        }
        return b.start()
    }

    // The node's web panel is a directory it serves; ship the bundled assets there,
    // refreshing whenever the app is updated.
    private fun panel(): File {
        val dir = File(filesDir, "panel")
        val stamp = File(dir, ".installed")
        val version = packageManager.getPackageInfo(packageName, 0).lastUpdateTime.toString()
        // lastUpdateTime changes on each install or update, so a matching stamp means the copied
        // assets are current.
        if (stamp.exists() && stamp.readText() == version) return dir
        // Wiping first removes files the new version no longer ships; the stamp is written last,
        // so an interrupted copy is redone on the next launch.
        dir.deleteRecursively()
        copyAssets("panel", dir)
        stamp.writeText(version)
        return dir
    }

    private fun copyAssets(path: String, target: File) {
        // Walks asset paths: an entry with no children is copied as a file, anything else becomes
        // a directory and is recursed into.
        val kids = assets.list(path) ?: emptyArray()
        if (kids.isEmpty()) {
            target.parentFile?.mkdirs()
            assets.open(path).use { i -> FileOutputStream(target).use { o -> i.copyTo(o) } }
        } else {
            target.mkdirs()
            for (k in kids) copyAssets("$path/$k", File(target, k))
        }
    }

    private fun notification(): Notification {
        // Creating a channel that already exists has no effect, so this runs on every start
        // command.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Syravex node", NotificationManager.IMPORTANCE_LOW))
        // PendingIntents need a mutability flag from API 31.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("Syravex")
            .setContentText("This device is part of the cluster")
            .setSmallIcon(R.drawable.ic_stat_syravex)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        /**
         * One fixed id, so every start command updates the same notification.
         */
        private const val NOTIFICATION = 1
        private const val CHANNEL = "node"
        // Restarts the node process without restarting the service.
        const val RESTART = "org.syravex.app.RESTART"
        // Starts the giver agent.
        const val GIVER = "org.syravex.app.GIVER"
        // Whether the owner's interactive screen is on. Defaults on (treat the
        // owner as present).
        @Volatile private var screenIsOn = true
        // Whether syravex is shown; while it is, the owner is not counted as busy.
        @Volatile var syravexShown: Boolean = false

        // Asks the service to start the giver agent; the tick loop stops it again
        // when it should no longer run.
        fun giver(ctx: Context) {
            // The service is started through startForegroundService, and onStartCommand then runs
            // keepGiver on a new thread.
            ctx.startForegroundService(Intent(ctx, NodeService::class.java).setAction(GIVER))
            Thread.sleep(300)
        }

        // Write the owner's-work signal for the node: "1" while the screen is on
        // and syravex is not shown, otherwise "0".
        fun write(ctx: Context) {
            // Example: screen on with syravex shown gives "0"; screen off gives "0" either way.
            val present = screenIsOn && !syravexShown
            // A failed write is ignored, and the file keeps its previous content.
            runCatching {
                val dir = File(ctx.filesDir, "syravex")
                // Created here because this can run before startNode has made the directory.
                dir.mkdirs()
                File(dir, "owner_active").writeText(if (present) "1" else "0")
            }
        }
    }
}
