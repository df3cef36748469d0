/*
 * Launches MainActivity through AppHost and prints the activity class, the class of the plugin
 * instance registered as BrirelixNative (null if absent) and the WebView's last loaded URL,
 * asserting nothing.
 */
package com.brirelix.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start command's launcher (README): MainActivity on Robolectric, the host here. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = AppHost.launch().get()
        val bridge = activity.bridge
        println("started: ${activity.javaClass.name}")
        println("plugin loaded: ${bridge.getPlugin("BrirelixNative")?.instance?.javaClass?.name}")
        println("webview: ${shadowOf(bridge.webView).lastLoadedUrl}")
    }
}
