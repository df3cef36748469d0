package com.brirelix.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.io.File
import java.util.Locale

import org.json.JSONObject

/**
 * The app's one native surface, exposed to the UI as the "BrirelixNative"
 * Capacitor plugin: secure storage, passkeys, native biometric lock, share
 * sheet, badges, push registration. Most capabilities live in their own
 * Brirelix* class; this file routes plugin calls and lifecycle events to them.
 */
@CapacitorPlugin(
    name = "BrirelixNative",
    permissions = [
        Permission(alias = "notifications", strings = ["android.permission.POST_NOTIFICATIONS"])
    ]
)
class BrirelixNative : Plugin() {

    companion object {
        private const val SHARE_DIR = "share"
        private const val TAG = "BrirelixNative"
    }

    private lateinit var store: BrirelixSecureStore
    private lateinit var creds: BrirelixCredentials
    private lateinit var lock: BrirelixLock
    /**
     * UI and lock work is posted to the main looper, and those calls resolve from there.
     */
    private val main = Handler(Looper.getMainLooper())

    // OAuth in progress (at most one): the open call and the https callback
    // URL its round trip must hit.
    private var authCall: PluginCall? = null
    private var authCallback: Uri? = null
    private var authLeftApp = false

    override fun load() {
        store = BrirelixSecureStore(context)
        creds = BrirelixCredentials(activity)
        lock = BrirelixLock(activity) {
            // Tell the web layer the app locked.
            notifyListeners("locked", JSObject(), true)
        }
        // Apply secure-screen flags up front, before any host page renders.
        lock.applySecureScreen()
        // Runs before any share can start, so files from the last run never pile up.
        sweepShared()
        // Arm the cold-start auto-lock before the web layer can do anything.
        lock.onLaunch()
        // A tap delivered with the launch intent; forward it like onNewIntent,
        // retained for the first listeners.
        consumePushTap(activity.intent)
    }

    // ── App info ──────────────────────────────────────────────────────────

    @PluginMethod
    fun info(call: PluginCall) {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        call.resolve(JSObject().apply {
            put("platform", "android")
            // Sent as a string because the version code is a Long.
            put("build", pi.longVersionCode.toString())
            put("version", pi.versionName ?: "")
        })
    }

    // ── Secure token store ────────────────────────────────────────────────

    @PluginMethod
    fun secureGet(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("key required", "invalid")
        val out = JSObject()
        val value = store.get(key)
        // An absent key resolves with an explicit null instead of leaving "value" out.
        if (value != null) out.put("value", value) else out.put("value", JSObject.NULL)
        call.resolve(out)
    }

    @PluginMethod
    fun secureSet(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("key required", "invalid")
        val value = call.getString("value") ?: return call.reject("value required", "invalid")
        try {
            store.set(key, value)
            call.resolve()
        } catch (e: Exception) {
            call.reject("secure store failed", "failed")
        }
    }

    @PluginMethod
    fun secureRemove(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("key required", "invalid")
        store.remove(key)
        call.resolve()
    }

    @PluginMethod
    fun secureKeys(call: PluginCall) {
        val prefix = call.getString("prefix") ?: ""
        val out = JSObject()
        out.put("keys", JSArray(store.keys(prefix)))
        call.resolve(out)
    }

    // ── App lock (backgrounding auto-lock, grace window) ──────────────────

    private fun lockStatusJson() = JSObject().apply {
        put("enabled", lock.enabled)
        put("deviceSecure", lock.deviceSecure())
        put("biometry", lock.biometry())
        put("graceSeconds", lock.graceSeconds)
    }

    @PluginMethod
    fun lockStatus(call: PluginCall) {
        call.resolve(lockStatusJson())
    }

    @PluginMethod
    fun lockConfigure(call: PluginCall) {
        val enabled = call.getBoolean("enabled")
            ?: return call.reject("enabled required", "invalid")
        // If the grace period is omitted, the current one is kept.
        val grace = call.getInt("graceSeconds") ?: lock.graceSeconds
        main.post {
            lock.configure(enabled, grace)
            // Resolved only after configure has run, so the returned status shows the new
            // settings.
            call.resolve(lockStatusJson())
        }
    }

    @PluginMethod
    fun lockAuthenticate(call: PluginCall) {
        val reason = call.getString("reason") ?: context.getString(R.string.lock_reason)
        // Checked before posting so a device with no passcode fails at once, without showing a
        // prompt.
        if (!lock.deviceSecure()) {
            return call.reject("device has no passcode", "unavailable")
        }
        main.post {
            lock.authenticate(reason) { ok ->
                call.resolve(JSObject().apply { put("ok", ok) })
            }
        }
    }

    @PluginMethod
    fun setSecureScreen(call: PluginCall) {
        val enabled = call.getBoolean("enabled") ?: true
        main.post {
            lock.setSecureScreen(enabled)
            call.resolve()
        }
    }

    /**
     * Lock timing follows the activity's visibility: stop marks backgrounding and start checks the
     * grace window.
     */
    override fun handleOnStop() = lock.onStop()
    override fun handleOnStart() = lock.onStart()

    // ── Passkeys (WebAuthn) ───────────────────────────────────────────────

    @PluginMethod
    fun credentialOrigin(call: PluginCall) {
        try {
            call.resolve(JSObject().apply { put("origin", creds.origin()) })
        } catch (e: Exception) {
            call.reject("origin unavailable", "failed")
        }
    }

    @PluginMethod
    fun credentialCreate(call: PluginCall) {
        val publicKey = call.getObject("publicKey")
            ?: return call.reject("publicKey required", "invalid")
        val attachment = call.getString("attachment")
        main.post {
            creds.create(publicKey, attachment) { resolveCredential(call, it) }
        }
    }

    @PluginMethod
    fun credentialGet(call: PluginCall) {
        val publicKey = call.getObject("publicKey")
            ?: return call.reject("publicKey required", "invalid")
        main.post { creds.get(publicKey) { resolveCredential(call, it) } }
    }

    private fun resolveCredential(call: PluginCall, r: Result<JSONObject>) {
        r.onSuccess { credential ->
            call.resolve(JSObject().apply {
                // Nested object, not a string.
                put("credential", JSObject(credential.toString()))
                // The origin is returned with each credential so the web layer does not need a
                // second call.
                put("origin", creds.origin())
            })
        }.onFailure { e ->
            val code = (e as? BrirelixCredentials.Failure)?.code ?: "failed"
            // The code doubles as the message fallback.
            call.reject(e.message ?: code, code)
        }
    }

    // ── OAuth auth session ────────────────────────────────────────────────

    /// Run an OAuth flow in a Custom Tab and resolve with the https callback
    /// URL the provider redirects to. A matching intent delivered to the
    /// activity completes it; otherwise the activity pause/resume is the
    /// second completion signal, resolving with null.
    @PluginMethod
    fun authSession(call: PluginCall) {
        val auth = call.getString("url")?.let(Uri::parse)
        val callback = call.getString("callbackUrl")?.let(Uri::parse)
        if (auth == null || callback == null ||
            auth.scheme != "https" || callback.scheme != "https"
        ) {
            return call.reject("https url and callbackUrl required", "invalid")
        }

        // One session at a time: a new open supersedes the old one, which is
        // resolved with null rather than rejected.
        authCall?.resolve(JSObject().apply { put("url", JSObject.NULL) })
        authCall = call
        authCallback = callback
        // Cleared per session so a pause from an earlier flow cannot end this one early.
        authLeftApp = false

        main.post {
            try {
                CustomTabsIntent.Builder()
                    // No share button.
                    .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    .build()
                    .launchUrl(activity, auth)
            } catch (e: ActivityNotFoundException) {
                // Cleared so a later resume cannot resolve a call that has already been rejected
                // here.
                authCall = null
                call.reject("no browser", "unavailable")
            }
        }
    }

    /**
     * Matches on scheme, host (case-insensitive) and path, with a missing path treated as "/".
     * Query and fragment are ignored, so the provider's redirect carrying its code or state still
     * matches the bare callback URL.
     */
    private fun matchesCallback(uri: Uri?): Boolean {
        val callback = authCallback ?: return false
        return uri != null &&
            uri.scheme == "https" &&
            uri.host.equals(callback.host, ignoreCase = true) &&
            (uri.path ?: "/") == (callback.path ?: "/")
    }

    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        val uri = intent.data
        // With no session open, a matching link is left alone here and only the push-tap check
        // runs.
        if (authCall != null && matchesCallback(uri)) {
            // Resolves with the full URL, query included, so the web layer can read the provider's
            // parameters.
            authCall?.resolve(JSObject().apply { put("url", uri.toString()) })
            authCall = null
        }
        // A tap delivered to the running activity.
        consumePushTap(intent)
    }

    override fun handleOnPause() {
        // Only a pause after the session opened counts as leaving the app, so a resume with no
        // earlier pause is not taken as a dismissal.
        if (authCall != null) authLeftApp = true
    }

    override fun handleOnResume() {
        // Give a concurrently delivered callback intent first chance before
        // treating this as a dismissal.
        val call = authCall
        if (call == null || !authLeftApp) return
        // The delay lets a callback intent that lands with this resume reach handleOnNewIntent
        // first. If it does, authCall is already null when this runs and nothing is resolved
        // twice; a session opened meanwhile is not this one and stays open.
        main.postDelayed({
            if (authCall === call) {
                call.resolve(JSObject().apply { put("url", JSObject.NULL) })
                authCall = null
            }
        }, 400)
    }

    // ── Share ─────────────────────────────────────────────────────────────

    /// The share cache is single-shot: purge it on every launch.
    private fun sweepShared() {
        // The directory is missing on first run, so listFiles returns null and nothing happens.
        // shareFile writes files only directly in this directory, so one level is enough.
        File(context.cacheDir, SHARE_DIR).listFiles()?.forEach { it.delete() }
    }

    /// Share via the system chooser: writes the content to the cache dir and
    /// shares it through FileProvider.
    @PluginMethod
    fun shareFile(call: PluginCall) {
        // Only the last path segment is kept, so "../docs/a.pdf" becomes "a.pdf" and cannot escape
        // the share dir. A name whose last segment is blank is rejected.
        val name = call.getString("name")
            ?.let(::File)?.name?.takeIf(String::isNotBlank)   // strip any path the site sent
            ?: return call.reject("name required", "invalid")
        val mime = call.getString("mime") ?: "application/octet-stream"
        val data = call.getString("base64")
            ?: return call.reject("base64 required", "invalid")
        try {
            val dir = File(context.cacheDir, SHARE_DIR).apply { mkdirs() }
            val file = File(dir, name)
            // Invalid base64 throws and is rejected below as "share failed". A file with the same
            // name is overwritten.
            file.writeBytes(Base64.decode(data, Base64.DEFAULT))
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // A viewer is offered as an initial intent next to the send targets.
            val viewer = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(send, name).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(viewer))
            }
            main.post {
                activity.startActivity(chooser)
                call.resolve()
            }
        } catch (e: Exception) {
            call.reject("share failed", "failed")
        }
    }

    @PluginMethod
    fun badgeSet(call: PluginCall) {
        // No-op: Android derives badges from active notifications.
        call.resolve()
    }

    // ── Push notifications ────────────────────────────────────────────────

    @PluginMethod
    fun pushRegister(call: PluginCall) {
        // The notification permission is requested at runtime only from API 33. Earlier versions
        // go straight to registration.
        if (Build.VERSION.SDK_INT >= 33 &&
            getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "pushPermissionResult")
        } else {
            finishPushRegister(call)
        }
    }

    @PermissionCallback
    private fun pushPermissionResult(call: PluginCall) {
        // The callback runs whatever the user chose, so the grant is checked again here.
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            // Denied: not an error — the result says so and the web layer
            // decides what to tell the user.
            call.resolve(JSObject().apply {
                put("token", JSObject.NULL)
                put("denied", true)
            })
        } else {
            finishPushRegister(call)
        }
    }

    private fun finishPushRegister(call: PluginCall) {
        // Notifications turned off in system settings count as denied.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return call.resolve(JSObject().apply {
                put("token", JSObject.NULL)
                put("denied", true)
            })
        }
        // A null token still resolves with denied false, which tells a failed token fetch apart
        // from a refusal.
        BrirelixPush.token(context) { token ->
            call.resolve(JSObject().apply {
                put("token", token ?: JSObject.NULL)
                put("denied", false)
            })
        }
    }

    /// Clears a host's notifications.
    @PluginMethod
    fun pushClear(call: PluginCall) {
        val host = call.getString("host")
            ?: return call.reject("host required", "invalid")
        BrirelixPush.clear(context, host)
        call.resolve()
    }

    /// A tapped notification carries its host (and within-host link) on the
    /// intent. Forward it to the web layer once listeners exist.
    private fun consumePushTap(intent: Intent?) {
        // An intent without a "host" extra is not a notification tap. A missing link defaults to
        // the host root "/".
        val host = intent?.getStringExtra(BrirelixPush.EXTRA_HOST) ?: return
        val link = intent.getStringExtra(BrirelixPush.EXTRA_LINK) ?: "/"
        // Removing the extras makes the tap single-shot. load() reads activity.intent, which stays
        // the same intent, so without this the same tap would be forwarded again.
        intent.removeExtra(BrirelixPush.EXTRA_HOST)
        intent.removeExtra(BrirelixPush.EXTRA_LINK)
        notifyListeners("pushTap", JSObject().apply {
            put("host", host)
            put("link", link)
        }, /* retainUntilConsumed = */ true)
    }

    // ── WebView navigation policy ─────────────────────────────────────────
    //
    // Returned value: true → block, false → load in the WebView, null → let Capacitor handle the URL.

    override fun shouldOverrideLoad(url: Uri): Boolean? {
        // A URL with no scheme is blocked outright.
        val scheme = url.scheme?.lowercase(Locale.ROOT) ?: return true
        if (scheme == "https" && url.host == "localhost") return null   // the app origin
        val intent = when (scheme) {
            // Left to the WebView.
            "about", "blob", "data" -> return false
            // Device handlers: mail composer and dialer.
            "mailto" -> Intent(Intent.ACTION_SENDTO, url)
            "tel" -> Intent(Intent.ACTION_DIAL, url)
            // Off-origin web content: the system browser, always.
            "http", "https" -> Intent(Intent.ACTION_VIEW, url)
                .addCategory(Intent.CATEGORY_BROWSABLE)
            // Everything else — javascript:, file:, content:, intent:,
            // native-app schemes — is cancelled.
            else -> null
        }
        if (intent == null) {
            Log.w(TAG, "blocked navigation (scheme $scheme)")
            return true
        }
        try {
            // NEW_TASK keeps the external handler out of the app's task.
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // No handler on this device — drop it rather than crashing.
        }
        // Every handed-off URL is cancelled in the WebView, even if no app could take it.
        return true
    }
}
