package com.brirelix.app

import android.content.pm.PackageInfo
import android.webkit.WebView
import com.getcapacitor.Bridge
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part that a device plays for the app: a WebView package for Capacitor's check, then
 * MainActivity launched the way the launcher starts it.
 */
object AppHost {
    fun prepare() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.6723.0"
        })
    }

    fun launch(): ActivityController<MainActivity> {
        prepare()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}
