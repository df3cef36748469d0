/*
 * Tests passkey creation and retrieval and the browser sign-in session through the bridge. Passkey
 * calls reach the shadowed CredentialManager, whose recorded requests show what the app forwarded,
 * and each answer carries the app's origin. authSession opens a Custom Tab. It ends with the
 * callback URL when a matching link returns to the activity. It ends with a null url when the user
 * comes back without one or a newer session starts.
 */
package com.brirelix.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import com.brirelix.host.ShadowCredentialProvider
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val web = Web()

    private fun registration(attachment: String?) = JSONObject()
        .put("publicKey", JSONObject()
            .put("challenge", "Y2hhbGxlbmdl")
            .put("rp", JSONObject().put("id", "brirelix.example").put("name", "Brirelix"))
            .put("user", JSONObject().put("id", "dXNlcg").put("name", "u").put("displayName", "U")))
        .apply { attachment?.let { put("attachment", it) } }

    private fun assertion(rpId: String) =
        JSONObject().put("publicKey", JSONObject().put("challenge", "c2Vjb25k").put("rpId", rpId))

    @Test
    fun passkeys() {
        val origin = web.call("credentialOrigin").getString("origin")
        // The origin is android:apk-key-hash: followed by the unpadded Base64url SHA-256 of the
        // signing certificate; 32 digest bytes give 43 characters.
        val hash = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(AppHost.SIGNING_CERT))
        assertEquals(43, hash.length)
        assertEquals("android:apk-key-hash:$hash", origin)

        val created = web.call("credentialCreate", registration("platform"))
        assertEquals(origin, created.getString("origin"))
        val id = created.getJSONObject("credential").getString("id")
        // The attachment option is forwarded as authenticatorSelection.authenticatorAttachment.
        // With none given, authenticatorSelection is absent, as passkeyErrors checks.
        assertEquals("platform", ShadowCredentialProvider.requests.last()
            .getJSONObject("authenticatorSelection").getString("authenticatorAttachment"))

        val got = web.call("credentialGet", assertion("brirelix.example"))
        assertEquals(id, got.getJSONObject("credential").getString("id"))
        // The user handle comes back as the user id given at creation.
        assertEquals("dXNlcg", got.getJSONObject("credential").getJSONObject("response").getString("userHandle"))
        assertEquals(origin, got.getString("origin"))
    }

    @Test
    fun passkeyErrors() {
        ShadowCredentialProvider.cancelNext()
        assertEquals("cancelled", web.call("credentialCreate", registration(null)).getString("code"))
        assertTrue(ShadowCredentialProvider.requests.last().isNull("authenticatorSelection"))
        // No passkey exists for other.example, so the provider's no-credential error maps to
        // no_credential.
        assertEquals("no_credential", web.call("credentialGet", assertion("other.example")).getString("code"))
        ShadowCredentialProvider.cancelNext()
        assertEquals("cancelled", web.call("credentialGet", assertion("brirelix.example")).getString("code"))
        // Without publicKey options, both passkey calls reject with invalid.
        assertEquals("invalid", web.call("credentialCreate").getString("code"))
        assertEquals("invalid", web.call("credentialGet").getString("code"))
    }

    private fun session(url: String = "https://id.example/authorize?x=1", callback: String? = "https://app.example/cb") =
        web.post("authSession", JSONObject().put("url", url).apply { callback?.let { put("callbackUrl", it) } })

    private fun result(id: String) = web.answers(id).single().getJSONObject("data")

    @Test
    fun authSessionEndsAtTheCallback() {
        val id = session()
        val tab = shadowOf(web.activity).nextStartedActivity
        assertEquals(Uri.parse("https://id.example/authorize?x=1"), tab.data)
        // The tab opens with its share button turned off.
        assertEquals(CustomTabsIntent.SHARE_STATE_OFF, tab.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1))
        web.controller.pause()
        // A link to another host leaves the session open.
        web.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/cb?code=0")))
        assertTrue(web.answers(id).isEmpty())
        // The host is matched without regard to case, and the URL is returned exactly as it
        // arrived, query included.
        web.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://APP.example/cb?code=1&state=s")))
        web.controller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("https://APP.example/cb?code=1&state=s", result(id).getString("url"))
    }

    @Test
    fun authSessionWithoutCallbackResolvesNull() {
        val first = session()
        val second = session()
        // Starting a second session ends the first at once with a null url.
        assertTrue(result(first).isNull("url"))
        web.controller.pause().resume()
        // Coming back to the activity does not end the session at once. The null answer follows
        // after a short delay, here within 400 ms plus a settle.
        assertTrue(web.answers(second).isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        web.settle()
        assertTrue(result(second).isNull("url"))
        val third = session()
        web.controller.pause().resume()
        val fourth = session()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(result(third).isNull("url"))
        // The delayed end scheduled for third does not end fourth, which started before that delay
        // ran out and whose tab was never left.
        assertTrue(web.answers(fourth).isEmpty())
        // A non-https url, a missing callbackUrl and a non-https callback each reject with
        // invalid.
        for (id in listOf(session(url = "http://id.example/"), session(callback = null), session(callback = "myapp://cb"))) {
            assertEquals("invalid", web.answers(id).single().getJSONObject("error").getString("code"))
        }
    }
}
