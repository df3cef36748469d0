/*
 * Creates the app's single high-importance notification channel, fetches the device's FCM token
 * and clears delivered notifications for one host. token first calls firebaseReady, which reuses
 * an existing FirebaseApp or tries to start one, so a build without Firebase configuration reports
 * null instead of throwing.
 */
package com.brirelix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/** Notification plumbing: the app-wide channel and the FCM token. */
object BrirelixPush {
    const val EXTRA_HOST = "host"
    const val EXTRA_LINK = "link"
    const val CHANNEL = "brirelix.default"
    private const val TAG = "BrirelixNative"

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creates the channel only when it is missing, so repeated calls do nothing.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    ctx.getString(R.string.push_channel_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }
    }

    /** True only if Firebase can actually come up. */
    fun firebaseReady(ctx: Context): Boolean {
        if (FirebaseApp.getApps(ctx).isNotEmpty()) return true
        return try {
            // initializeApp returns null when no Firebase options can be loaded, and a thrown
            // exception also counts as not ready.
            FirebaseApp.initializeApp(ctx) != null
        } catch (_: Exception) {
            false
        }
    }

    /** The device's FCM token, or null. */
    fun token(ctx: Context, done: (String?) -> Unit) {
        if (!firebaseReady(ctx)) {
            Log.w(
                TAG,
                "push: Firebase is not configured (android/app/google-services.json missing) — no FCM token",
            )
            done(null)
            return
        }
        val fcm = FirebaseMessaging.getInstance()
        fcm.setAutoInitEnabled(true)
        fcm.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) Log.w(TAG, "push: FCM token failed (${task.exception?.javaClass?.simpleName})")
            // done runs once per call, with the token on success and null on failure.
            done(if (task.isSuccessful) task.result else null)
        }
    }

    /** Dismiss this host's delivered notifications from the shade. */
    fun clear(ctx: Context, host: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        for (n in nm.activeNotifications) {
            // For host "a.com", tag "a.com/7" matches, but tag "a.com" or "a.comx/7" does not.
            if (n.notification.extras.getString(EXTRA_HOST) == host || n.tag?.startsWith("$host/") == true) {
                // The tag and id together identify one posted notification.
                nm.cancel(n.tag, n.id)
            }
        }
    }
}
