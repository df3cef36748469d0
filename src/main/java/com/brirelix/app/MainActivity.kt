package com.brirelix.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Register the native plugin before the bridge is created.
        registerPlugin(BrirelixNative::class.java)
        super.onCreate(savedInstanceState)
        // This runs on every launch. The channel is only created the first time.
        BrirelixPush.ensureChannel(this)
        // Stock chrome client plus the bundle-origin permission check.
        bridge?.let { it.webView.webChromeClient = BundleOnlyChromeClient(it) }
    }
}
