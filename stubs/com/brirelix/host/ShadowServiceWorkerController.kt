// Stand-in for the device's WebView service-worker controller, which Robolectric has no provider
// for (ServiceWorkerController.getInstance throws there). Capacitor's Bridge only hands it its
// ServiceWorkerClient; the stand-in keeps that client for the service workers that never run here.
package com.brirelix.host

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    class Controller : ServiceWorkerController() {
        private var client: ServiceWorkerClient? = null

        override fun setServiceWorkerClient(client: ServiceWorkerClient?) {
            this.client = client
        }

        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
            throw UnsupportedOperationException("no service-worker settings on this host")
    }

    companion object {
        private val instance = Controller()

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = instance
    }
}
