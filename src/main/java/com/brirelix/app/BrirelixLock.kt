/*
 * Hides the activity behind an opaque cover and requires biometric or device-credential
 * authentication at launch and after the app has been in the background for at least the grace
 * period. Settings live in shared preferences, while the lock state, the background timestamp and
 * the prompt queue are kept in memory and driven by the activity's onStop and onStart. lock raises
 * the cover and schedules a prompt. finish then clears the lock on success and answers every
 * queued caller with the same result.
 */
package com.brirelix.app

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

/**
 * App lock: covers the content and asks for biometric or device-credential
 * authentication on launch and when the app returns from the background
 * after the grace period has passed.
 */
class BrirelixLock(private val activity: AppCompatActivity, private val onLocked: () -> Unit) {
    private val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Holds the elapsed-realtime milliseconds of the last stop that counts, or null; onStart reads
     * it and then clears it.
     */
    private var backgroundAt: Long? = null
    private var cover: View? = null
    var locked = false
        private set
    private val waiting = mutableListOf<(Boolean) -> Unit>()

    /** True when the window should set FLAG_SECURE. */
    val secureScreen get() = prefs.getBoolean(K_SECURE_SCREEN, true)

    fun applySecureScreen() {
        if (secureScreen) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    fun setSecureScreen(on: Boolean) {
        prefs.edit().putBoolean(K_SECURE_SCREEN, on).apply()
        applySecureScreen()
    }

    /** The kind of biometric hardware, or "none" when weak biometrics can't authenticate. */
    fun biometry(): String {
        // Weak biometrics are checked first, so a sensor with nothing enrolled or that is
        // unavailable reports "none". A device with several sensors is named by the first match in
        // the order fingerprint, face, iris.
        if (BiometricManager.from(activity).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            ) != BiometricManager.BIOMETRIC_SUCCESS
        ) {
            return "none"
        }
        val pm = activity.packageManager
        return when {
            pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) -> "fingerprint"
            pm.hasSystemFeature(PackageManager.FEATURE_FACE) -> "face"
            pm.hasSystemFeature(PackageManager.FEATURE_IRIS) -> "iris"
            else -> "none"
        }
    }
    val enabled get() = prefs.getBoolean(K_ENABLED, true)
    val graceSeconds get() = prefs.getInt(K_GRACE, 300)

    /** True only when the device is secured with a PIN, pattern or password. */
    fun deviceSecure(): Boolean {
        val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return km.isDeviceSecure
    }

    /** Stores the lock switch and the grace period in seconds (0 = always). */
    fun configure(enabled: Boolean, graceSeconds: Int) {
        // A negative grace period is stored as 0, which locks on every return from the background.
        prefs.edit()
            .putBoolean(K_ENABLED, enabled)
            .putInt(K_GRACE, graceSeconds.coerceAtLeast(0))
            .apply()
        if (!enabled && locked) {
            unlock()
        }
    }

    fun onLaunch() {
        if (enabled && deviceSecure()) {
            lock()
        }
    }

    fun onStop() {
        // A stop while a prompt is showing, or while the app is already locked, starts no timer,
        // so stops caused during authentication don't count as time away.
        if (!authInProgress && !locked) {
            backgroundAt = SystemClock.elapsedRealtime()
        }
    }

    fun onStart() {
        // Time away is counted in whole seconds by integer division. With the 300-second default,
        // 299.9 s gives 299 and stays unlocked, while 300.0 s locks. A first start with no
        // recorded stop gives null and never locks here.
        val away = backgroundAt?.let { (SystemClock.elapsedRealtime() - it) / 1000 }
        backgroundAt = null
        if (away != null && enabled && deviceSecure() && away >= graceSeconds) {
            lock()
        }
    }

    private fun lock() {
        // Repeat calls are ignored, so onLocked runs and a prompt is scheduled only once per
        // locked period.
        if (locked) return
        locked = true
        showCover()
        onLocked()
        // The prompt is posted to the window's view queue, so it starts after the current
        // lifecycle callback returns rather than inside it.
        activity.window.decorView.post {
            authenticate(activity.getString(R.string.lock_reason)) {} // result unused; finish() unlocks
        }
    }

    private fun unlock() {
        locked = false
        (cover?.parent as? ViewGroup)?.removeView(cover)
        cover = null
    }

    // Callers arriving while a prompt is showing are queued and share its result.
    fun authenticate(reason: String, done: (Boolean) -> Unit) {
        // Each caller is queued before the guard, so a second call during a prompt only adds its
        // callback and later receives the same result as the first.
        waiting.add(done)
        if (authInProgress) return
        authInProgress = true
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                finish(true)
            }

            // Errors, including a user cancel, end the attempt with false. A single unrecognised
            // biometric does not end it, because onAuthenticationFailed is not overridden and the
            // prompt stays open.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                finish(false)
            }
        }

        val prompt = BiometricPrompt(activity, executor, callback)
        // Below Android R, BiometricPrompt does not accept strong biometrics combined with device
        // credential, so the weak class is paired with it there instead.
        val authentication = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.app_name))
            .setSubtitle(reason)
            .setAllowedAuthenticators(authentication)
            .build()
        prompt.authenticate(info)
    }

    private var authInProgress = false
    private fun finish(ok: Boolean) {
        authInProgress = false
        // A failed attempt leaves the cover in place, and its unlock button is the way to retry.
        if (ok && locked) {
            unlock()
        }
        // The queue is copied and cleared before the callbacks run, so a callback that calls
        // authenticate again starts a new prompt with a fresh queue.
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { it(ok) }
    }

    // One opaque native view over the content host with the app name and an unlock button.
    private fun showCover() {
        if (cover != null) return
        val host = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Cover colours follow the night-mode bit: a black background with white text in dark
        // mode, and the reverse otherwise.
        val dark = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val bg = if (dark) Color.BLACK else Color.WHITE
        val fg = if (dark) Color.WHITE else Color.BLACK
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(bg)
            isClickable = true // swallow touches to the content beneath
            isFocusable = true
        }
        col.addView(
            TextView(activity).apply {
                text = activity.getString(R.string.app_name)
                setTextColor(fg)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
                gravity = android.view.Gravity.CENTER
            },
        )
        col.addView(
            Button(activity).apply {
                text = activity.getString(R.string.lock_unlock)
                // The button reuses authenticate, so a tap while a prompt is already showing only
                // queues a no-op callback. Its topMargin below is in raw pixels.
                setOnClickListener { authenticate(activity.getString(R.string.lock_reason)) {} }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = 48 },
        )
        // The cover is added last, so it draws above the existing content.
        host.addView(
            col,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        cover = col
    }

    companion object {
        const val PREFS = "brirelix.prefs"
        private const val K_ENABLED = "lock.enabled"
        private const val K_GRACE = "lock.graceSeconds"
        private const val K_SECURE_SCREEN = "secureScreen"
    }
}
