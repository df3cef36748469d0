/*
 * Covers file sharing and push notifications through the bridge, the messaging service and the
 * notification shadow. Shared bytes are written under the cache's share folder and offered through
 * a chooser by FileProvider URI. pushRegister asks for the notification permission and reports a
 * token with a denied flag. Incoming data messages become notifications tagged by host and link.
 * Tapping one relaunches MainActivity and raises a pushTap event, and pushClear removes
 * notifications by tag prefix.
 */
package com.brirelix.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareAndPushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    private fun share(web: Web, options: JSONObject) = web.call("shareFile", options)

    @Test
    fun shareFile() {
        val web = Web()
        // Only the last path segment of name is used, so ../docs/a.pdf is written as share/a.pdf
        // in the cache.
        share(web, JSONObject().put("name", "../docs/a.pdf").put("mime", "application/pdf").put("base64", "aGVsbG8="))
        val file = File(app.cacheDir, "share/a.pdf")
        assertArrayEquals("hello".toByteArray(), file.readBytes())
        val chooser = shadowOf(web.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND whose stream is the FileProvider URI for that file.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = Uri.parse("content://com.brirelix.app.fileprovider/share/a.pdf")
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // A single ACTION_VIEW intent with the same URI and the given mime is offered alongside
        // the share targets.
        val viewer = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(uri, viewer.data)
        assertEquals("application/pdf", viewer.type)

        // A missing base64 or a missing name rejects with invalid, while base64 that does not
        // decode rejects with failed.
        assertEquals("invalid", share(web, JSONObject().put("base64", "aGVsbG8=")).getString("code"))
        assertEquals("invalid", share(web, JSONObject().put("name", "a.txt")).getString("code"))
        assertEquals("failed", share(web, JSONObject().put("name", "b.txt").put("base64", "a")).getString("code"))
        // A fresh launch empties the share folder, so the earlier file is gone.
        Web()
        assertFalse(file.exists())
    }

    /**
     * Robolectric shows no permission dialog. The helper reads the recorded request, grants the
     * permission in the shadow if asked, and feeds the result back through
     * onRequestPermissionsResult before settling.
     */
    private fun register(grant: Boolean): JSONObject {
        val web = Web()
        val id = web.post("pushRegister")
        val asked = shadowOf(web.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        web.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        web.settle()
        return web.answers(id).single().getJSONObject("data")
    }

    @Test
    fun pushRegisterDenied() {
        val denied = register(grant = false)
        assertTrue(denied.isNull("token"))
        assertTrue(denied.getBoolean("denied"))
        // Granted, but notifications are turned off in the system settings.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(notifications).setNotificationsEnabled(false)
        // The permission is already granted, so the call answers without a permission round trip.
        // It still reports denied because notifications are off.
        val off = Web().call("pushRegister")
        assertTrue(off.isNull("token"))
        assertTrue(off.getBoolean("denied"))
    }

    @Test
    fun pushRegisterGranted() {
        val granted = register(grant = true)
        assertTrue(granted.isNull("token")) // Firebase is not configured on this host
        assertFalse(granted.getBoolean("denied"))
    }

    /**
     * Builds the service through Robolectric so its onCreate runs, then hands it a data-only
     * message built from the pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(BrirelixMessagingService::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    @Test
    fun pushDisplayAndTap() {
        push("host" to "a.com", "link" to "/inbox", "title" to "Hi", "body" to "There")
        push("host" to "a.com", "body" to "no title")
        push("title" to "no host")
        // Only the first push is shown, because both a host and a title are needed: the second
        // lacks a title and the third lacks a host.
        val shown = notifications.activeNotifications.single()
        // The default tag is the host, a slash and the hash code of the link.
        assertEquals("a.com/${"/inbox".hashCode()}", shown.tag)
        assertEquals("brirelix.default", shown.notification.channelId)
        assertEquals("Hi", shown.notification.extras.getString("android.title"))
        assertEquals("There", shown.notification.extras.getString("android.text"))
        val tap = shadowOf(shown.notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        // Launching with the tap intent raises pushTap from its extras. The event reaches a
        // listener added after launch as its one answer, and the extras are then removed from the
        // activity's intent.
        val web = Web(tap)
        val listener = web.post("addListener", JSONObject().put("eventName", "pushTap"))
        val event = web.answers(listener).single().getJSONObject("data")
        assertEquals("a.com", event.getString("host"))
        assertEquals("/inbox", event.getString("link"))
        assertFalse(web.activity.intent.hasExtra("host"))
        web.controller.newIntent(Intent(app, MainActivity::class.java).putExtra("host", "b.com"))
        web.settle()
        // A new intent with only a host gives link /, and it arrives as the second event on the
        // same listener.
        assertEquals("/", web.answers(listener)[1].getJSONObject("data").getString("link"))
        assertEquals(2, web.answers(listener).size)
    }

    @Test
    fun pushClearRemovesOnlyThatHost() {
        push("host" to "a.com", "link" to "/1", "title" to "t")
        push("host" to "b.com", "tag" to "a.com/x", "title" to "t")
        push("host" to "a.com.b", "tag" to "a.com.b/1", "title" to "t")
        push("host" to "c.com", "title" to "t")
        val web = Web()
        web.call("pushClear", JSONObject().put("host", "a.com"))
        // Clearing goes by the tag prefix a.com/, not by the host field. The b.com push tagged
        // a.com/x is removed, while a.com.b/1 and c.com's default tag stay.
        assertEquals(setOf("a.com.b/1", "c.com/${"/".hashCode()}"), notifications.activeNotifications.map { it.tag }.toSet())
        // Without host the call rejects with invalid.
        assertEquals("invalid", web.call("pushClear").getString("code"))
    }
}
