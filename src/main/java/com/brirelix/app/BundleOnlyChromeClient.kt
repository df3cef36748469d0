package com.brirelix.app

import android.webkit.PermissionRequest
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

/**
 * WebChromeClient whose only addition to the default is permission triage: a permission
 * request from any origin other than the bundled app (https://localhost) is denied outright.
 */
internal class BundleOnlyChromeClient(bridge: Bridge) : BridgeWebChromeClient(bridge) {
    override fun onPermissionRequest(request: PermissionRequest) {
        val origin = request.origin
        if (origin?.scheme == "https" && origin.host == "localhost") {
            super.onPermissionRequest(request)
        } else {
            request.deny()
        }
    }
}
