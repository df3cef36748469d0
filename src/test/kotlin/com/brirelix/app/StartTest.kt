package com.brirelix.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val web = Web()
    private val activity get() = web.activity

    @Test
    fun startLoadsPluginChannelAndChromeClient() {
        val bridge = activity.bridge
        assertTrue(bridge.getPlugin("BrirelixNative").instance is BrirelixNative)
        assertEquals("https://localhost", shadowOf(bridge.webView).lastLoadedUrl)
        val channel = activity.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("brirelix.default")
        assertEquals(activity.getString(R.string.push_channel_name), channel.name)
        assertTrue(shadowOf(bridge.webView).webChromeClient is BundleOnlyChromeClient)
    }

    @Test
    fun infoAndBadge() {
        val info = web.call("info")
        assertEquals("android", info.getString("platform"))
        assertEquals("1", info.getString("build"))
        assertEquals("1.0", info.getString("version"))
        // badgeSet with no options still resolves successfully.
        assertTrue(web.answers(web.post("badgeSet")).single().getBoolean("success"))
    }

    /** Each URL as the WebView's client offers it: true cancels the load, the intent shows where it went. */
    private fun navigate(url: String): Pair<Boolean, Intent?> {
        val client = shadowOf(activity.bridge.webView).webViewClient
        val cancelled = client.shouldOverrideUrlLoading(activity.bridge.webView, url)
        // nextStartedActivity takes the started intent off the shadow's queue, so each call sees
        // only what its own URL started, or null.
        return cancelled to shadowOf(activity).nextStartedActivity
    }

    @Test
    fun navigationPolicy() {
        // The app's own origin and about:blank load in the WebView, and nothing is started.
        for (url in listOf("https://localhost/app", "about:blank")) {
            assertEquals(url, false to null, navigate(url))
        }
        for ((url, action) in listOf(
            "mailto:a@b.c" to Intent.ACTION_SENDTO,
            "tel:123" to Intent.ACTION_DIAL,
            "https://example.com/x" to Intent.ACTION_VIEW,
            "http://localhost/x" to Intent.ACTION_VIEW,
        )) {
            val (cancelled, intent) = navigate(url)
            assertTrue(url, cancelled)
            assertEquals(url, action, intent!!.action)
            assertEquals(Uri.parse(url), intent.data)
            // Every external intent carries FLAG_ACTIVITY_NEW_TASK.
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        assertTrue(navigate("https://example.com").second!!.hasCategory(Intent.CATEGORY_BROWSABLE))
        // javascript: URLs are cancelled and start nothing.
        assertEquals(true to null, navigate("javascript:alert(1)"))
    }

    /**
     * A hand-made PermissionRequest that asks only for protected media and records whether the
     * client granted or denied it.
     */
    private class Request(private val from: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_PROTECTED_MEDIA_ID)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun permissionRequestsFromOtherOriginsAreDenied() {
        val client = shadowOf(activity.bridge.webView).webChromeClient
        val own = Request("https://localhost/")
        client.onPermissionRequest(own)
        assertEquals(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, own.granted!!.single())
        assertFalse(own.denied)
        for (origin in listOf("https://example.com/", "http://localhost/")) {
            val other = Request(origin)
            client.onPermissionRequest(other)
            assertTrue(origin, other.denied)
            assertNull(other.granted)
        }
    }
}
