/*
 * Keeps the app's account session: signs in by emailed code or by a browser hand-off, stores the
 * returned tokens encrypted in shared preferences, and calls the centre's JSON API with automatic
 * token renewal. Every request goes through call, which turns HTTP error statuses into Refused;
 * account methods go through authed, which uses the cached access token or renews it with the
 * stored refresh token. Tokens are sealed with an AES-GCM key from the Android keystore before
 * they are written and opened again on read. Browser sign-in needs browserSignIn to store a
 * verifier before opened and claim can finish it, and success bumps changed while link failures
 * set failed.
 */
package org.syravex.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object Account {

    /** The centre; the system property "syravex.centre" points it elsewhere, such as a stand-in. */
    val API: String get() = System.getProperty("syravex.centre") ?: "https://centre.example/api/v1"

    /**
     * Keystore alias under which the AES key is created and looked up.
     */
    private const val KEY = "syravex-account"

    private fun prefs(context: Context) =
        context.getSharedPreferences("account", Context.MODE_PRIVATE)

    /**
     * Only the sealed refresh token marks a session; keep writes it and forget removes it.
     */
    fun signedIn(context: Context) = prefs(context).contains("refresh")

    fun email(context: Context) = prefs(context).getString("email", null)

    fun name(context: Context) = prefs(context).getString("name", "") ?: ""

    fun setName(context: Context, name: String) {
        prefs(context).edit().putString("name", name.trim()).apply()
    }

    /**
     * Returns the key already under the alias, or generates one; a new key cannot open tokens
     * sealed by a lost one, so open then yields null and renew asks the user to sign in again.
     */
    private fun key(): SecretKey {
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keys.getKey(KEY, null) as? SecretKey)?.let { return it }

        val maker = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        maker.init(
            KeyGenParameterSpec.Builder(
                KEY,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return maker.generateKey()
    }

    // Encrypts with a key kept in the Android keystore; the IV is stored in
    // front of the ciphertext.
    internal fun seal(text: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is given, so the cipher picks a random 12-byte one, which open depends on.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // Layout is IV, then ciphertext with the 16-byte tag appended; a 5-byte token gives 12 + 5
        // + 16 = 33 bytes, or 44 Base64 characters.
        val bytes = cipher.iv + cipher.doFinal(text.toByteArray())
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Any failure, such as bad Base64, input shorter than the IV, a replaced key or a tag
     * mismatch, yields null instead of throwing.
     */
    internal fun open(sealed: String): String? = runCatching {
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE, key(),
            GCMParameterSpec(128, bytes, 0, 12),
        )
        String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }.getOrNull()

    /**
     * accessExpires is in epoch seconds, as authed compares it; a missing field throws
     * JSONException before the edit is applied.
     */
    private fun keep(context: Context, email: String, tokens: JSONObject) {
        prefs(context).edit()
            .putString("email", email)
            .putString("access", seal(tokens.getString("access")))
            .putLong("accessExpires", tokens.getLong("accessExpires"))
            .putString("refresh", seal(tokens.getString("refresh")))
            .apply()
    }

    /**
     * The display name and any pending browser verifier are left in place.
     */
    fun forget(context: Context) {
        prefs(context).edit()
            .remove("email").remove("access").remove("accessExpires").remove("refresh")
            .apply()
    }

    /**
     * path is appended to API, so it must start with a slash; only a status below 400 returns the
     * parsed body.
     */
    internal fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL(API + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
            }

            val status: Int
            val text: String?
            try {
                body?.let { connection.outputStream.use { out -> out.write(it.toString().toByteArray()) } }
                status = connection.responseCode
                // errorStream can be null, leaving text null.
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: IOException) {
                throw Exception("The centre did not answer. Check the internet and try again.")
            }

            // An empty or non-JSON body becomes an empty object, so a body-less success returns
            // {}.
            val json = runCatching { JSONObject(text ?: "") }.getOrElse { JSONObject() }
            if (status >= 400)
                // Uses the body's "error" field when present; a 403 without one gives "The centre
                // said no (403)."
                throw Refused(status, json.optString("error").ifEmpty { "The centre said no ($status)." })
            return json
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            connection.disconnect()
        }
    }

    /**
     * status lets authed and renew tell a 401 apart from other refusals.
     */
    class Refused(val status: Int, message: String) : Exception(message)

    /**
     * Sent with each sign-in; manufacturer "acme" and model "X1" give "Acme X1".
     */
    private fun device() = JSONObject()
        .put("device", "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}")
        .put("platform", "Android")

    /**
     * Only asks the centre to send a code; nothing is stored and the answer is discarded.
     */
    fun sendCode(email: String): Result<Unit> = runCatching {
        call("POST", "/sign-in/link", JSONObject().put("email", email.trim()))
    }

    /**
     * The trimmed email is both sent and stored; the code goes as typed.
     */
    fun signInWithCode(context: Context, email: String, code: String): Result<Unit> = runCatching {
        val body = device().put("email", email.trim()).put("code", code)
        val answer = call("POST", "/sign-in/code", body)
        keep(context, email.trim(), answer.getJSONObject("tokens"))
        changed.intValue += 1
    }

    // Browser sign-in uses a verifier kept here; the browser only sees its
    // SHA-256 challenge, and the grant it returns is claimed with the verifier.

    private fun base64url(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)

    /**
     * 32 random bytes encode to a 43-character verifier; each call overwrites it, so only the
     * latest browser attempt can be claimed.
     */
    fun browserSignIn(context: Context, provider: String): Uri {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val verifier = base64url(bytes)
        prefs(context).edit().putString("verifier", verifier).apply()

        // The challenge is the base64url SHA-256 of the verifier text, also 43 characters.
        val challenge = base64url(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
        )

        // The page address is API with "/api/v1" stripped; "back=syravex" names the scheme that
        // opened accepts.
        return Uri.parse(
            API.removeSuffix("/api/v1") +
                "/signin/?app=$challenge&with=$provider&back=syravex",
        )
    }

    /**
     * Fails with the expiry message when no verifier is stored, such as after an earlier claim
     * consumed it.
     */
    fun claim(context: Context, grant: String): Result<Unit> = runCatching {
        val verifier = prefs(context).getString("verifier", null)
            ?: throw Exception("That sign-in has expired. Start again here.")

        val body = device().put("grant", grant).put("verifier", verifier)
        val answer = call("POST", "/sign-in/app/claim", body)

        // Removed only after the claim call succeeds, so a failed claim leaves it for another try.
        prefs(context).edit().remove("verifier").apply()

        val tokens = answer.getJSONObject("tokens")
        // The claim answer carries no email, so the new access token fetches it from /me before
        // keep.
        val email = call("GET", "/me", token = tokens.getString("access"))
            .getJSONObject("account").getString("email")

        keep(context, email, tokens)
        changed.intValue += 1
    }

    // Message from the last browser sign-in that failed.
    val failed = mutableStateOf<String?>(null)

    // Bumped whenever a sign-in succeeds.
    val changed = mutableIntStateOf(0)

    fun opened(context: Context, link: Uri?) {
        if (link == null || link.scheme != "syravex" || link.host != "signed-in") return

        val grant = link.getQueryParameter("grant")
        if (grant.isNullOrBlank()) {
            failed.value = link.getQueryParameter("error") ?: "The sign-in stopped in the browser."
            return
        }

        // Off the main thread; claim goes to the network.
        Thread {
            // The application context avoids holding an activity in the thread; success bumps
            // changed inside claim.
            claim(context.applicationContext, grant).onFailure { failed.value = it.message }
        }.start()
    }

    // Runs ask with an access token, renewing it when it is stale or when the
    // centre refuses it once. Throws Refused when there is no way to renew.
    internal fun <T> authed(context: Context, ask: (String) -> T): T {
        val prefs = prefs(context)

        // Counts as fresh only with over 30 seconds left: expiry 1000 and now 970 gives 970 > 970,
        // false, so it renews.
        val stillFresh = prefs.getLong("accessExpires", 0) - 30 >
            System.currentTimeMillis() / 1000

        val first = if (stillFresh)
            // An access token that cannot be opened also falls through to renew.
            prefs.getString("access", null)?.let { open(it) }
        else null

        val token = first ?: renew(prefs, context)

        return try {
            ask(token)
        } catch (t: Refused) {
            // Only a 401 is retried, and only once; a second 401 propagates to the caller.
            if (t.status != 401) throw t
            // The token was refused; renew it and ask once more.
            ask(renew(prefs, context))
        }
    }

    /**
     * With no refresh token, or one that cannot be opened, it throws a 401 Refused without
     * touching the network.
     */
    private fun renew(prefs: SharedPreferences, context: Context): String {
        val refresh = prefs.getString("refresh", null)
            ?.let { open(it) }
            ?: throw Refused(401, "Sign in again.")

        val answer = try {
            call("POST", "/renew", JSONObject().put("refresh", refresh))
        } catch (t: Refused) {
            // The refresh token is no longer accepted.
            if (t.status == 401) forget(context)
            throw t
        }

        // Stores the rotated tokens under the email already kept; the answer must hold a full
        // token set including refresh.
        keep(context, prefs.getString("email", "") ?: "", answer.getJSONObject("tokens"))

        return answer.getJSONObject("tokens").getString("access")
    }

    data class Session(
        val id: String,
        val device: String,
        val platform: String,
        val seen: Long,
        val current: Boolean,
    )

    data class Me(
        val email: String,
        val created: Long,
        val sessions: List<Session>,
        val passkeys: Int,
        // (at, what) pairs from the account log.
        val log: List<Pair<Long, String>>,
    )

    /**
     * Sessions are sorted so the current one comes first; the stable sort keeps server order
     * otherwise.
     */
    fun me(context: Context): Result<Me> = runCatching {
        val answer = authed(context) { call("GET", "/me", token = it) }

        val account = answer.getJSONObject("account")
        val sessions = answer.getJSONArray("sessions")

        Me(
            email = account.getString("email"),
            created = account.optLong("created"),
            sessions = (0 until sessions.length()).map { n ->
                val row = sessions.getJSONObject(n)
                // Each row wraps the session object, with the current flag beside it at row level.
                val session = row.getJSONObject("session")
                Session(
                    id = session.getString("id"),
                    device = session.optString("device"),
                    platform = session.optString("platform"),
                    seen = session.optLong("seen"),
                    current = row.optBoolean("current"),
                )
            }.sortedByDescending { it.current },
            passkeys = answer.optJSONArray("passkeys")?.length() ?: 0,
            log = answer.optJSONArray("log")?.let { list ->
                (0 until list.length()).map { n ->
                    val row = list.getJSONObject(n)
                    row.getLong("at") to row.getString("what")
                }
            } ?: emptyList(),
        )
    }

    /**
     * A null id sends an empty body; the result is the server's "ended" count, 0 when absent.
     */
    fun endSessions(context: Context, id: String?): Result<Int> = runCatching {
        val answer = authed(context) { token ->
            val body = JSONObject()
            if (id != null) body.put("id", id)
            call("POST", "/sessions/end", body, token)
        }
        answer.optInt("ended")
    }

    fun askPrivacy(context: Context, kind: String): Result<Unit> = runCatching {
        authed(context) { call("POST", "/privacy", JSONObject().put("kind", kind), it) }
    }

    data class Line(val at: Long, val amount: Long, val why: String)

    /**
     * balance is required, while a missing ledger gives an empty list.
     */
    fun credits(context: Context): Result<Pair<Long, List<Line>>> = runCatching {
        val answer = authed(context) { call("GET", "/credits", token = it) }
        val ledger = answer.optJSONArray("ledger")

        answer.getLong("balance") to (
            ledger?.let { list ->
                (0 until list.length()).map { n ->
                    val entry = list.getJSONObject(n)
                    Line(entry.getLong("at"), entry.getLong("amount"), entry.optString("why"))
                }
            } ?: emptyList()
        )
    }

    /**
     * Any failure from the call is still returned after forget runs.
     */
    fun signOut(context: Context): Result<Unit> = runCatching {
        try {
            // Local tokens are dropped even when the centre cannot be told.
            authed(context) { call("POST", "/sign-out", JSONObject(), it) }
        } finally {
            forget(context)
        }
    }
}
