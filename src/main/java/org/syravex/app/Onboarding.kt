/*
 * Draws the setup screens of a new install and of joining a home. Each screen reports back only
 * through its callbacks, so the caller decides the order in which they appear. Naming creates or
 * renames the home, then tells its caller whether a model still has to be chosen. The model page
 * starts downloads through Brain and redraws from Brain.pull. Scanning reads a QR code with ZXing,
 * or takes a pasted code, and runs joinCluster on its own thread; the signs it reports are shown
 * while the other device decides.
 */
package org.syravex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.wifi.WifiManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The first screen of a new install: an organization, a code to scan, or a home of one's own. */
@Composable
fun WelcomeScreen(onOrg: () -> Unit, onScan: () -> Unit, onPersonal: () -> Unit) {
    // BoxWithConstraints supplies maxHeight for the ring size, and its children are stacked, so
    // the Column is drawn over the ASCII backdrop.
    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.bg)) {
        // The ring follows the free height, kept between 150 and 280 dp.
        val ring = (maxHeight - 430.dp).coerceIn(150.dp, 280.dp)
        // The backdrop is the ring height plus 120 dp. On an 800 dp screen, 800 − 430 = 370 is
        // capped at 280, which makes the backdrop 400 dp tall; on a 560 dp screen, 130 is raised
        // to 150.
        AsciiField(Modifier.fillMaxWidth().height(ring + 120.dp), maxOpacity = 0.2f)
        Column(Modifier.fillMaxSize()) {
            Text("SYRAVEX", Modifier.padding(start = 24.dp, top = 26.dp), style = Type.eyebrow(Ink.text2, 11.sp, 0.2f))
            // weight(1f) gives the ring area whatever height the text and buttons below leave, and
            // centres the ring in it.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                signRing(ring)
            }
            Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("Your own AI, on your own devices.", style = Type.display(38.sp))
                Text(
                    "This phone and your other devices answer together. What you ask stays with them.",
                    style = Type.body(15.sp),
                )
                Primary("Start my home", onPersonal)
                Outline("Scan a code", onScan)
                // The organization path is a small tappable eyebrow, not a button; the vertical
                // padding sits inside the click area and enlarges it.
                Text(
                    "FOR AN ORGANIZATION",
                    style = Type.eyebrow(Ink.text3, 10.sp, 0.14f),
                    modifier = Modifier.clickable(onClick = onOrg).padding(vertical = 6.dp),
                )
            }
        }
    }
}

/** A setup screen: back when there is a way back, the step's eyebrow and title, then [content]. */
@Composable
private fun Setup(onBack: (() -> Unit)?, eyebrow: String, title: String, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().background(Ink.bg).verticalScroll(rememberScrollState())
        .padding(start = 24.dp, end = 24.dp, top = 26.dp, bottom = 30.dp)
) {
    // Without onBack no button is drawn, so the eyebrow and title sit higher by the button's
    // height.
    onBack?.let { Round(Glyph.Back, it, contentDescription = "Back") }
    Spacer(Modifier.height(28.dp))
    Eyebrow(eyebrow, Ink.accent)
    Spacer(Modifier.height(10.dp))
    Text(title, style = Type.display(38.sp))
    Spacer(Modifier.height(14.dp))
    content()
}

/**
 * Names the home: a home with no name yet is created, a named one renamed. [onDone] gets 1 when
 * the home still has no brain, so the model is chosen next, and 0 when it has one.
 */
@Composable
fun NameScreen(name: String, onBack: () -> Unit, onDone: (Int) -> Unit) {
    // The home's name arrives with Shell's next poll: the field follows it.
    val named by rememberUpdatedState(name)
    // typed starts from name and is overwritten whenever name changes, so a poll that brings a new
    // name replaces whatever was typed.
    var typed by remember { mutableStateOf(name) }
    LaunchedEffect(name) { typed = name }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Trims the input, then creates the home or renames it on IO and reports the next step.
    fun send() {
        val wanted = typed.trim()
        // An empty name is not sent.
        if (wanted.isEmpty()) { error = "Give your home a name."; return }
        // The button shows progress from this point on.
        busy = true
        error = null
        scope.launch {
            // named is read when the coroutine runs and, through rememberUpdatedState, holds the
            // latest name. An empty name means the home does not exist yet, so it is created;
            // otherwise it is renamed.
            val sent = withContext(Dispatchers.IO) { if (named.isEmpty()) createHome(wanted) else renameHome(wanted) }
            sent.onSuccess {
                // A second IO call reads the home after naming. A null home and a home with no
                // model both give 1, so the model choice comes next.
                val model = withContext(Dispatchers.IO) { Brain.home()?.model }
                // busy stays true on success, so the spinner remains until the caller moves on.
                onDone(if (model == null) 1 else 0)
            }.onFailure {
                busy = false
                // On failure the button is freed and the message comes from plain(it), or from the
                // fixed text when that has none.
                error = plain(it).message ?: "The home could not be named."
            }
        }
    }

    Setup(onBack, "Your home", "Name your home.") {
        Text("Every device you add joins it under this name.", style = Type.body(15.sp))
        Spacer(Modifier.height(24.dp))
        // Editing clears the error, so "Give your home a name." goes away at the first keystroke.
        Field(typed, { typed = it; error = null }, placeholder = "For example, Casa")
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, style = Type.body(14.sp, Ink.bad))
        }
        Spacer(Modifier.height(24.dp))
        Primary("Continue", { send() }, busy = busy)
    }
}

/** Chooses the home's model from the catalog and downloads it, then goes on once it is ready. */
@Composable
fun BrainScreen(onBack: () -> Unit, onDone: () -> Unit) {
    var options by remember { mutableStateOf(emptyList<Choice>()) }
    var error by remember { mutableStateOf<String?>(null) }
    // The catalog loads once per visit to this screen. A success replaces the rows and clears the
    // error; a failure keeps any rows already shown.
    LaunchedEffect(Unit) {
        patiently { loadChoices() }.onSuccess { options = choices(it); error = null }
            .onFailure { error = it.message }
    }
    // pull is read fresh on each composition. It holds at most one download, with its model name,
    // progress, ready flag and error.
    val pull = Brain.pull

    Setup(onBack, "Its brain", "Choose its brain.") {
        Text("The model your home answers with. It is downloaded once, onto your devices.", style = Type.body(15.sp))
        // An error from the pull takes priority over a catalog-load error in the line below.
        Spacer(Modifier.height(20.dp))
        (pull?.error ?: error)?.let { Text(it, style = Type.body(14.sp, Ink.bad)) }
        for (option in options) {
            // Each row gets a divider above it; the one after the loop closes the last row.
            Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
            // The pull counts for this row on an exact name match.
            val mine = pull?.takeIf { it.model == option.model.name }
            Row(
                Modifier
                    .fillMaxWidth()
                    // Another choice can be made while nothing is downloading.
                    .clickable(pull == null || pull.ready || pull.error != null) { Brain.start(option) }
                    .padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(option.title, style = Type.strong(17.sp))
                    Text(option.line, style = Type.body(13.sp, Ink.text3))
                }
                when {
                    // Only the row whose name matches the pull shows READY or a percentage. A pull
                    // that failed falls through to GET with the size again, so it can be tapped to
                    // start over.
                    mine?.ready == true -> Text("READY", style = Type.eyebrow(Ink.good, 11.sp, 0.12f))
                    // Long arithmetic multiplies before dividing: 1.2 GB done of 4.8 GB gives 100
                    // × 1.2e9 / 4.8e9 = 25%. A total of 0, before the size is known, shows 0%.
                    mine != null && mine.error == null -> Text(
                        "${if (mine.total > 0L) 100 * mine.done / mine.total else 0L}%",
                        style = Type.eyebrow(Ink.accentSoft, 11.sp, 0.1f),
                    )
                    else -> Text(
                        "GET · ${formatGigabytes(option.quant.bytes)}",
                        style = Type.eyebrow(Ink.text2, 11.sp, 0.1f),
                    )
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
        Spacer(Modifier.height(24.dp))
        // Continue is enabled only once the single pull is ready, whichever row started it.
        Primary("Continue", onDone, enabled = pull?.ready == true)
    }
}

/**
 * What this phone allows: the memory it lends to the home and when, and its notification.
 * Back shows only when [onBack] is given.
 */
@Composable
fun AllowScreen(onBack: (() -> Unit)?, onDone: () -> Unit) {
    val context = LocalContext.current
    // Both values are computed once, on first composition, from a single reading of the device;
    // only the first text of each condition pair is listed.
    val gives = remember { Rules.gives(context) }
    val rules = remember { Rules.conditions(context, readDevice(context)).map { it.first } }
    // The answer does not hold the setup up: the phone works either way.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    Setup(onBack, "Last step", "What this phone allows.") {
        Card(padding = 18.dp) {
            Text("It lends memory", style = Type.strong(17.sp))
            Spacer(Modifier.height(6.dp))
            Text("Up to ${formatGigabytes(gives)} of its memory to your home's model, only while:", style = Type.body(14.sp))
            rules.forEach { Text(it, Modifier.padding(top = 4.dp), style = Type.body(14.sp, Ink.text1)) }
        }
        Spacer(Modifier.height(12.dp))
        Card(padding = 18.dp) {
            Text("It tells you", style = Type.strong(17.sp))
            Spacer(Modifier.height(6.dp))
            Text("A quiet notification shows while Syravex runs on this phone.", style = Type.body(14.sp))
        }
        Spacer(Modifier.height(12.dp))
        Text("Change these any time on Earn.", style = Type.body(13.sp, Ink.text3))
        Spacer(Modifier.height(24.dp))
        Primary("Allow", {
            // POST_NOTIFICATIONS became a runtime permission in API 33, so older phones skip the
            // request. A phone that already granted it is not asked again.
            if (Build.VERSION.SDK_INT >= 33 &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) ask.launch(Manifest.permission.POST_NOTIFICATIONS)
            onDone()
        })
    }
}

/** The text of the QR code in [picture], or null when it shows none. */
private fun readCode(picture: Bitmap): String? {
    // getPixels copies ARGB ints row by row with a stride of the width, which is the layout
    // RGBLuminanceSource expects.
    val pixels = IntArray(picture.width * picture.height)
    picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
    // HybridBinarizer thresholds each block by local luminance, which copes with uneven light in a
    // photo.
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
    // TRY_HARDER spends more time searching the picture. Decode throws when no readable code is
    // found, and runCatching turns that into null.
    return runCatching { QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text }.getOrNull()
}

/**
 * Reads another device's join code, from a picture of its QR code or pasted as text, and joins
 * its home: the signs to compare show while the other device decides.
 */
@Composable
fun ScanScreen(onBack: () -> Unit, onJoined: (String, List<Pair<String, String>>) -> Unit) {
    val context = LocalContext.current
    var code by remember { mutableStateOf("") }
    var picture by remember { mutableStateOf<Bitmap?>(null) }
    var signs by remember { mutableStateOf(listOf<Pair<String, String>>()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // One join at a time, on its own thread.
    fun join(ticket: String) {
        // busy blocks a second join while one runs, whether it came from the picture or from the
        // paste button.
        if (busy) return
        busy = true
        error = null
        Thread {
            // shown keeps the signs from the Symbols step for onJoined. If no Symbols step came,
            // onJoined gets an empty list and JoinedScreen leaves the signs out.
            var shown = listOf<Pair<String, String>>()
            // The step callback runs on this thread and writes Compose state from there. A failure
            // clears the signs, which brings back the scan view with the error.
            joinCluster(ticket, Build.MODEL ?: "Phone") { step ->
                when (step) {
                    is JoinStep.Symbols -> { shown = step.signs; signs = step.signs }
                    is JoinStep.Joined -> onJoined(step.name, shown)
                    is JoinStep.Failed -> { signs = emptyList(); error = step.message }
                }
            }
            // busy is cleared only after joinCluster returns, so the Join button stays busy for
            // the whole join.
            busy = false
        }.start()
    }

    // The preview contract returns a Bitmap, or null when the camera is cancelled, which leaves
    // everything as it was. The QR decode runs on the main thread.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { shot ->
        if (shot == null) return@rememberLauncherForActivityResult
        picture = shot
        val read = readCode(shot)
        if (read == null) error = "No code in that picture. Hold the phone closer and try again."
        else { code = read; join(read) }
    }
    // If the permission is granted the camera opens straight away; if it is refused, pasting is
    // suggested.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { yes ->
        if (yes) take.launch(null) else error = "The camera is not allowed. Paste the code instead."
    }

    // Holds a multicast lock while the screen is shown, so the join can find the home's devices.
    DisposableEffect(Unit) {
        // The cast yields null when there is no Wi-Fi service. runCatching also absorbs any
        // exception from creating or acquiring the lock, and the screen then works without it.
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = runCatching {
            // With reference counting off, a single release frees the lock however many times it
            // was acquired.
            wm?.createMulticastLock("syravex-scan")?.apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        ScanScreenLockDisposer(this, lock)
    }

    // The eyebrow and title switch to the joining texts once the signs arrive, and back when a
    // failure clears them.
    Setup(
        onBack,
        if (signs.isNotEmpty()) "Joining" else "Join a home",
        if (signs.isNotEmpty()) "Compare these signs." else "Scan its code.",
    ) {
        if (signs.isNotEmpty()) {
            Signs(signs, size = 64.dp)
            Spacer(Modifier.height(18.dp))
            Text("The same signs are on the other device. When they match there, this phone is in.", style = Type.body(15.sp))
            Spacer(Modifier.height(14.dp))
            Eyebrow("● Waiting for the other device", Ink.accent)
        } else {
            Text("On a device of that home, open Add a device. Its code shows there.", style = Type.body(15.sp))
            Spacer(Modifier.height(20.dp))
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(240.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.Black)
                    .drawWithContent { drawContent(); CornersDrawer(this) }
                    .clickable(!busy) {
                        // Taps are ignored while a join runs. The camera opens directly when the
                        // permission is already held, and otherwise the permission is requested
                        // first.
                        if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) take.launch(null)
                        else ask.launch(Manifest.permission.CAMERA)
                    }
                    .semantics { contentDescription = Tr.tr("Take a picture of the code") },
                contentAlignment = Alignment.Center,
            ) {
                // After a shot, the last picture fills the box, cropped to the square; before one,
                // the prompt shows.
                picture?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    ?: Text("Tap to take a picture of the code", Modifier.padding(36.dp), style = Type.body(14.sp, Color.White))
            }
            Spacer(Modifier.height(20.dp))
            Eyebrow("Or paste the code", bottom = 8.dp)
            Field(code, { code = it; error = null }, placeholder = "Join code")
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, style = Type.body(14.sp, Ink.bad))
            }
            Spacer(Modifier.height(20.dp))
            // The pasted code is trimmed before joining, and the button stays disabled while the
            // field is blank.
            Primary("Join", { join(code.trim()) }, enabled = code.isNotBlank(), busy = busy)
        }
    }
}

/** The home or organization just joined, with the signs that were compared, then on. */
@Composable
fun JoinedScreen(name: String, signs: List<Pair<String, String>>, onDone: () -> Unit) = Column(
    Modifier.fillMaxSize().background(Ink.bg).padding(horizontal = 24.dp, vertical = 40.dp),
    verticalArrangement = Arrangement.Bottom,
) {
    // Arrangement.Bottom sets everything at the foot of the screen, above the bottom padding.
    Eyebrow("● Joined", Ink.good)
    Spacer(Modifier.height(14.dp))
    Text(name, style = Type.display(44.sp))
    Spacer(Modifier.height(14.dp))
    // The signs row and its spacer are drawn only when signs were compared.
    if (signs.isNotEmpty()) {
        Signs(signs, size = 54.dp)
        Spacer(Modifier.height(14.dp))
    }
    Text("This phone is in. It asks and helps together with the others now.", style = Type.body(15.sp))
    Spacer(Modifier.height(24.dp))
    Primary("Continue", onDone)
}

/** The app's languages; choosing one switches every text at once. */
@Composable
fun LanguageScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // chosen starts from the stored language and is passed to the row content, which reads and
    // sets it.
    val chosen = remember { mutableStateOf(Languages.chosen(context).code) }
    val all = Languages.all
    // The row content is built once for this list, so it is not recreated on recomposition.
    val row = remember(all) { LanguageRowContent(all, chosen, context) }
    Column(Modifier.fillMaxSize().background(Ink.bg)) {
        Column(Modifier.padding(start = 24.dp, end = 24.dp, top = 26.dp)) {
            Round(Glyph.Back, onBack, contentDescription = "Back")
            Spacer(Modifier.height(24.dp))
            Text("Language", style = Type.title(30.sp))
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 14.dp), contentPadding = PaddingValues(top = 16.dp, bottom = 40.dp)) {
            // Rows are addressed by index into Languages.all; their keys and content types come
            // from lookups over the same list.
            items(all.size, LanguageKeyLookup(LanguageCodeOf, all), LanguageContentTypeLookup(NoContentType, all)) {
                with(row) { Content(it) }
            }
        }
    }
}
