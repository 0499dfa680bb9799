// The start command's host (stubs/, not part of the app): under Robolectric it plays the phone (on
// Wi-Fi, charging) and what stands around the app. It starts the centre stand-in, installs the node
// stand-in's launcher where NodeService runs its node binary, runs the services the app starts, plays
// the browser, the camera and the speech service, launches MainActivity with the start path, then
// runs the steps given on the command line and prints the screen's texts after each. Run it with
// stubs/start (README).
package org.syravex.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.syravex.app.API
import org.syravex.app.MainActivity
import org.syravex.app.NodeService

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class Start {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var centre: CentreStub
    private lateinit var activity: ActivityController<MainActivity>
    private var service: ServiceController<NodeService>? = null
    private var starts = 0

    @Test fun run() {
        KeyStoreStandIn.install()
        centre = CentreStub.start()
        System.setProperty("syravex.centre", centre.api)
        val lib = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        app.applicationInfo.nativeLibraryDir = lib.path
        installNodeLauncher(lib, System.getProperty("org")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile })
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        phone()
        val start = System.getProperty("start")?.takeIf { it.isNotBlank() }
        println("host: centre ${centre.api}; node launcher in $lib; start path ${start ?: "(none)"}")
        activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).apply { start?.let { putExtra("start", it) } }).setup()
        try {
            settle(3.0)
            File(app.filesDir, "node.log").takeIf { it.exists() }?.readLines()?.lastOrNull()?.let { println("  node: $it") }
            show()
            val given = System.getProperty("steps").orEmpty()
            for (step in steps(if (given.startsWith("@")) File(given.drop(1)).readText() else given)) {
                println("> " + step.joinToString(" "))
                runCatching { step(step) }.onFailure { println("  could not: ${it.message}") }
                settle(1.0)
                show()
            }
        } finally {
            activity.pause().stop().destroy()
            service?.destroy()
            centre.stop()
        }
    }

    // The phone the app runs on: on a working Wi-Fi network, and charging, at 31 °C.
    private fun phone() {
        val net = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        Shadow.extract<ShadowNetworkCapabilities>(caps).run {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, caps)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 310))
    }

    /** Steps are separated by ';' or lines (given as @FILE); words in double quotes stay together. */
    private fun steps(text: String): List<List<String>> = text.split(Regex("""[;\n](?=(?:[^"]*"[^"]*")*[^"]*$)"""))
        .map { s -> Regex(""""([^"]*)"|(\S+)""").findAll(s).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList() }
        .filter { it.isNotEmpty() }

    private fun step(s: List<String>) {
        val arg = s.getOrElse(1) { "" }
        when (s[0]) {
            "tap" -> tap(arg, text = true)
            "tap-desc" -> tap(arg, text = false)
            "type" -> type(arg, s.getOrElse(2) { "" }.replace("{code}", centre.lastCode.orEmpty()))
            "back" -> activity.get().run { onBackPressedDispatcher.onBackPressed(); if (isFinishing) println("  host: the app closed") }
            "wait" -> settle(arg.toDoubleOrNull() ?: 1.0)
            "say" -> say(arg)
            "open" -> open(arg)
            "grant" -> grant(if ('.' in arg) arg else "android.permission.$arg")
            "knock" -> println("  knocked: " + post("$API/stub/knock", JSONObject().put("name", arg.ifEmpty { "Laptop" })))
            "scan" -> scan(arg.ifEmpty { "Another home" })
            "texts" -> {}
            "png" -> png(File(arg.ifEmpty { "screen.png" }))
            else -> throw IllegalArgumentException("no step ${s[0]}: tap, tap-desc, type, back, wait, say, open, grant, knock, scan, texts, png")
        }
    }

    /** Lets real time and the app's clock run together, doing the host's part meanwhile. */
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            Thread.sleep(100)
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            host()
        } while (System.currentTimeMillis() < end)
    }

    // Runs the services the app started, and opens in the browser the centre pages it opened.
    private fun host() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            // Unlike Android, which would start any declared service the app asks for, only
            // NodeService intents are run here, and every other started service is dropped without
            // a word.
            if (i.component?.className != NodeService::class.java.name) continue
            val s = service
            if (s == null) service = Robolectric.buildService(NodeService::class.java, i).create().startCommand(0, ++starts)
            else s.withIntent(i).startCommand(0, ++starts)
            println("  host: NodeService started" + (i.action?.let { " ($it)" } ?: ""))
        }
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            val url = i.data?.toString().orEmpty()
            if (i.action == Intent.ACTION_VIEW && url.startsWith(centre.base)) open(url)
            else println("  host: the app opened ${i.action} $url")
        }
    }

    private fun open(link: String) {
        if (!link.startsWith("http")) {
            activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            return
        }
        // Unlike a browser, this sends one request and follows no HTTP redirect; only a Location
        // that begins with syravex: is handed back to the app, and any other answer ends at the
        // printed status or Location.
        val c = (URL(link).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        val back = c.getHeaderField("Location")
        println("  browser: $link -> ${back ?: c.responseCode}")
        c.disconnect()
        if (back != null && back.startsWith("syravex:")) open(back)
    }

    private fun words(n: SemanticsNode): List<String> = n.config.run {
        getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }) +
            getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
    }

    private fun show() {
        val lines = mutableListOf<String>()
        fun walk(n: SemanticsNode) { lines += words(n); n.children.forEach(::walk) }
        runCatching { compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk) }
        println("  screen: " + lines.filter { it.isNotBlank() }.joinToString(" | "))
    }

    private fun tap(what: String, text: Boolean) {
        var tried = 0
        while (true) {
            val found = listOf(true, false).firstNotNullOfOrNull { exact ->
                (if (text) compose.onAllNodesWithText(what, substring = !exact, ignoreCase = !exact)
                else compose.onAllNodesWithContentDescription(what, substring = !exact, ignoreCase = !exact))
                    .takeIf { it.fetchSemanticsNodes().isNotEmpty() }
            } ?: if (text) compose.onAllNodesWithContentDescription(what, substring = true, ignoreCase = true)
                .takeIf { it.fetchSemanticsNodes().isNotEmpty() } else null
            // Of the nodes that read so (a page's title and its button may), the one that can be tapped.
            if (found != null) { found[found.fetchSemanticsNodes().indexOfFirst { SemanticsActions.OnClick in it.config }.coerceAtLeast(0)].performClick(); return }
            if (tried++ == 50) throw IllegalStateException("nothing that reads “$what” is on the screen")
            settle(0.2)
        }
    }

    // Types into the field whose label, placeholder or text holds `label`, else the one nearest it.
    private fun type(label: String, text: String) {
        val fields = compose.onAllNodes(hasSetTextAction())
        val nodes = fields.fetchSemanticsNodes()
        if (nodes.isEmpty()) throw IllegalStateException("there is no field to type into")
        var at = nodes.indexOfFirst { n -> words(n).any { it.contains(label, ignoreCase = true) } }
        if (at < 0) {
            val mark = compose.onAllNodesWithText(label, substring = true, ignoreCase = true, useUnmergedTree = true)
                .fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.center
            at = if (mark == null) 0 else nodes.indices.minBy { (nodes[it].boundsInRoot.center - mark).getDistance() }
        }
        fields[at].performTextReplacement(text)
    }

    private fun say(phrase: String) {
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            ?: throw IllegalStateException("the app is not listening")
        val ear = Shadow.extract<ShadowSpeechRecognizer>(recognizer)
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) }
        // Unlike a real recognizer, all callbacks arrive at once with no onBeginningOfSpeech or
        // volume changes, and the whole phrase comes as both the partial and the final result.
        ear.triggerOnReadyForSpeech(Bundle())
        ear.triggerOnPartialResults(heard)
        ear.triggerOnEndOfSpeech()
        ear.triggerOnResults(heard)
    }

    private fun grant(permission: String) {
        shadowOf(app).grantPermissions(permission)
        val asked = shadowOf(activity.get()).lastRequestedPermission ?: return
        // The app hears a permission answer only when a grant step runs, and only for its latest
        // request; the answer for each permission comes from checkSelfPermission, so ones not
        // granted come back denied.
        activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { app.checkSelfPermission(asked.requestedPermissions[it]) })
    }

    // The camera's part: answers the app's picture request with a photo of another home's join code.
    private fun scan(home: String) {
        // Permission requests (answered by `grant`) wait in the same list: the camera's ask is the one after.
        val asked = generateSequence { shadowOf(activity.get()).nextStartedActivityForResult }
            .firstOrNull { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            ?: throw IllegalStateException("the app has not asked the camera for a picture (grant CAMERA first?)")
        val payload = post("$API/stub/ticket", JSONObject().put("home", home)).getString("payload")
        val size = 400
        val bits = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
        val picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            setPixels(IntArray(size * size) { if (bits[it % size, it / size]) Color.BLACK else Color.WHITE }, 0, size, 0, 0, size, size)
        }
        shadowOf(activity.get()).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        println("  camera: a picture of the code of \"$home\"")
    }

    private fun png(file: File) {
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            println("  png: the screen can be drawn only with native graphics (stubs/start … -Drobolectric.graphicsMode=NATIVE, on x86): not saved")
            return
        }
        val view = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  png: saved ${file.absolutePath}")
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val c = (URL(url).openConnection() as HttpURLConnection).apply { requestMethod = "POST"; doOutput = true }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { String(it.readBytes()) }
        return JSONObject(text).also { if (c.responseCode >= 400) throw IllegalStateException(it.optString("message", text)) }
    }
}
