/*
 * Exercises the app lock through the bridge and the activity's views: status and configuration,
 * the cover laid over the content at launch and after a long enough absence, authentication on
 * request through the shadowed biometric prompt, and the secure-screen flag. Device security must
 * be set before a Web is built, because the launch decides whether the cover and its prompt
 * appear. Biometric results and lifecycle moves only show up in bridge answers after settle() has
 * run the plugin thread and the main looper.
 */
package com.brirelix.app

import android.app.KeyguardManager
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LockTest {
    /**
     * Sets what KeyguardManager.isDeviceSecure reports to the app; the tests call it before
     * launching.
     */
    private fun deviceSecure(secure: Boolean) = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java),
    ).setIsDeviceSecure(secure)

    /** The lock's cover over the content, if it is up. */
    private fun cover(web: Web): LinearLayout? {
        val content = web.activity.findViewById<ViewGroup>(android.R.id.content)
        // The cover is told apart from the WebView by its shape: the last child of the content
        // view, a layout with exactly two children whose second is the unlock button.
        return (content.getChildAt(content.childCount - 1) as? LinearLayout)
            ?.takeIf { it.childCount == 2 && it.getChildAt(1) is Button }
    }

    private fun succeed(web: Web) {
        // Completes the current prompt; settle() then lets the app's callback drop the cover and
        // answer any waiting call.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        web.settle()
    }

    private fun awayFor(web: Web, seconds: Long) {
        // Only the shadowed system clock moves while the activity is stopped, so the time away
        // that the app measures is exactly the given seconds.
        web.controller.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        web.controller.restart().start().resume()
        web.settle()
    }

    @Test
    fun lockSettings() {
        val web = Web()
        val status = web.call("lockStatus")
        assertTrue(status.getBoolean("enabled"))
        assertEquals(300, status.getInt("graceSeconds"))
        assertFalse(status.getBoolean("deviceSecure"))
        assertEquals("none", status.getString("biometry"))
        // A negative grace is clamped, so -5 comes back as 0.
        assertEquals(0, web.call("lockConfigure", JSONObject().put("enabled", true).put("graceSeconds", -5)).getInt("graceSeconds"))
        val off = web.call("lockConfigure", JSONObject().put("enabled", false))
        assertFalse(off.getBoolean("enabled"))
        // With the lock off, the status reports a grace of 0.
        assertEquals(0, off.getInt("graceSeconds"))
        // Without enabled the call rejects with invalid, even though graceSeconds is given.
        assertEquals("invalid", web.call("lockConfigure", JSONObject().put("graceSeconds", 10)).getString("code"))
    }

    @Test
    fun autoLockOnLaunchAndAfterGrace() {
        deviceSecure(true)
        val web = Web()
        val cover = cover(web)!!
        assertEquals(web.activity.getString(R.string.app_name), (cover.getChildAt(0) as TextView).text)
        assertEquals(web.activity.getString(R.string.lock_unlock), (cover.getChildAt(1) as Button).text)
        val locked = web.answers(web.post("addListener", JSONObject().put("eventName", "locked")))
        // The listener gets only its registration answer, so the lock taken at launch is not
        // replayed to a listener added afterwards.
        assertTrue(locked.single().getBoolean("success"))
        // With no reason given, the launch prompt's subtitle is the lock_reason string.
        assertEquals(web.activity.getString(R.string.lock_reason), ShadowBiometricPrompt.getCurrentPrompt()!!.subtitle)
        succeed(web)
        assertNull(cover(web))

        // With the default 300-second grace, 299 seconds away keeps the app open and exactly 300
        // brings the cover back.
        awayFor(web, 299)
        assertNull(cover(web))
        awayFor(web, 300)
        assertNotNull(cover(web))
        // Turning the lock off removes a raised cover without any prompt.
        web.call("lockConfigure", JSONObject().put("enabled", false))
        assertNull(cover(web))
    }

    @Test
    fun authenticate() {
        val insecure = Web()
        assertNull(cover(insecure))
        // On a device without a lock screen, no cover goes up at launch, and an explicit
        // authentication rejects with unavailable.
        assertEquals("unavailable", insecure.call("lockAuthenticate").getString("code"))

        deviceSecure(true)
        val web = Web()
        succeed(web) // the launch's own prompt
        val id = web.post("lockAuthenticate", JSONObject().put("reason", "Confirm payment"))
        // The caller's reason becomes the prompt's subtitle.
        assertEquals("Confirm payment", ShadowBiometricPrompt.getCurrentPrompt()!!.subtitle)
        succeed(web)
        assertTrue(web.answers(id).single().getJSONObject("data").getBoolean("ok"))
        val refused = web.post("lockAuthenticate")
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled")
        web.settle()
        // A failed prompt still resolves, with ok false, rather than rejecting.
        assertFalse(web.answers(refused).single().getJSONObject("data").getBoolean("ok"))
    }

    @Test
    fun secureScreenIsRememberedAcrossLaunches() {
        fun secure(web: Web) = web.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        val web = Web()
        assertTrue(secure(web))
        web.call("setSecureScreen", JSONObject().put("enabled", false))
        assertFalse(secure(web))
        // A second Web launches a new activity, so its flag shows the choice stored by the first;
        // FLAG_SECURE is on by default.
        val again = Web()
        assertFalse(secure(again))
        again.call("setSecureScreen", JSONObject().put("enabled", true))
        assertTrue(secure(again))
    }
}
