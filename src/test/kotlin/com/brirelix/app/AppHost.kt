package com.brirelix.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.brirelix.host.AndroidKeyStoreStandIn
import com.getcapacitor.MessageHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part that a device plays for the app: its key store, the install's signing
 * certificate and a WebView package for Capacitor's check, then MainActivity launched the way
 * the launcher starts it.
 */
object AppHost {
    /** The app's signing certificate on this host (any bytes stand for the certificate). */
    val SIGNING_CERT = "brirelix host signing certificate".toByteArray()

    fun prepare() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(Signature(SIGNING_CERT)))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.6723.0"
        })
    }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        prepare()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
}

/** Keeps every script the bridge evaluates, so that each answer and event can be read. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/** The web layer's side of the bridge: JSON messages to androidBridge, answers read back. */
class Web(val controller: ActivityController<MainActivity>) {
    constructor(intent: Intent? = null) : this(AppHost.launch(intent))

    val activity: MainActivity get() = controller.get()
    private val webView get() = activity.bridge.webView
    private var next = 0

    companion object {
        private const val ANSWER = "window.Capacitor.fromNative("
    }

    /** Posts a call to BrirelixNative and returns its callback id once the app has settled. */
    fun post(method: String, options: JSONObject = JSONObject()): String {
        val id = "cb${++next}"
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject().put("callbackId", id).put("pluginId", "BrirelixNative")
                .put("methodName", method).put("options", options).toString(),
        )
        settle()
        return id
    }

    /** Every answer evaluated on the WebView for that call, in order. */
    fun answers(id: String): List<JSONObject> =
        Shadow.extract<RecordingWebView>(webView).scripts
            .filter { it.startsWith(ANSWER) }
            .map { JSONObject(it.removePrefix(ANSWER).removeSuffix(")")) }
            .filter { it.optString("callbackId") == id }

    /** The one answer to a call: its data when it resolved, its error when it rejected. */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject =
        answers(post(method, options)).single().let {
            if (it.getBoolean("success")) it.optJSONObject("data") ?: JSONObject() else it.getJSONObject("error")
        }

    /** Lets the plugin thread and the main looper run what is queued. */
    fun settle() {
        repeat(3) {
            val done = CountDownLatch(1)
            activity.bridge.execute { done.countDown() }
            done.await(10, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
