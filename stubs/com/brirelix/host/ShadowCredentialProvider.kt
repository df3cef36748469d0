// Stand-in for the device's passkey provider behind the platform CredentialManager, whose service
// never answers under Robolectric. Create registers a new credential for the request's rp and user
// and keeps it; get answers for a kept credential of the request's rp id, or with the platform's
// "no credential" error. Only a test's own cancelNext() makes the next answer the user's cancel.
// It keeps no keys and signs nothing: a plain stand-in for a sign-in service.
package com.brirelix.host

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialProvider {
    private class Passkey(val id: String, val rpId: String, val userHandle: String)

    @Implementation
    protected fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val options = JSONObject(request.credentialData.getString(REQUEST_JSON)!!)
        requests.add(options)
        /**
         * The cancellation signal is ignored here, while the platform call can be cancelled
         * through it.
         */
        executor.execute {
            if (takeCancel()) {
                callback.onError(CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "cancelled"))
                return@execute
            }
            // Any rp id is accepted here, while the platform first checks that the app is
            // associated with the rp's domain.
            val key = Passkey(newId(), options.getJSONObject("rp").getString("id"),
                options.getJSONObject("user").getString("id"))
            passkeys.add(key)
            val json = answer(key, "webauthn.create", options.getString("challenge"))
            callback.onResult(CreateCredentialResponse(Bundle().apply { putString(REGISTRATION_JSON, json.toString()) }))
        }
    }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        // Only the first credential option is read, while the platform considers every option in
        // the request.
        val options = JSONObject(request.credentialOptions.first().credentialRetrievalData.getString(REQUEST_JSON)!!)
        requests.add(options)
        executor.execute {
            // The newest passkey for the rp id is returned without an account chooser, while the
            // platform lets the user pick.
            val key = passkeys.lastOrNull { it.rpId == options.optString("rpId") }
            when {
                takeCancel() -> callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "cancelled"))
                key == null -> callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no passkey"))
                else -> {
                    val json = answer(key, "webauthn.get", options.getString("challenge"))
                    json.getJSONObject("response").put("userHandle", key.userHandle)
                    val data = Bundle().apply { putString(AUTHENTICATION_JSON, json.toString()) }
                    callback.onResult(GetCredentialResponse(Credential(PUBLIC_KEY_TYPE, data)))
                }
            }
        }
    }

    companion object {
        private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        private const val REGISTRATION_JSON = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"
        private const val AUTHENTICATION_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"
        private const val PUBLIC_KEY_TYPE = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
        private val passkeys = mutableListOf<Passkey>()
        private var cancel = false

        /** The publicKey options of each request that reached the provider, in order. */
        val requests = mutableListOf<JSONObject>()

        /** The user dismisses the next request. */
        fun cancelNext() {
            cancel = true
        }

        private fun takeCancel() = cancel.also { cancel = false }

        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun newId() = b64(ByteArray(16).also(SecureRandom()::nextBytes))

        private fun answer(key: Passkey, type: String, challenge: String): JSONObject {
            val clientData = JSONObject().put("type", type).put("challenge", challenge)
            return JSONObject().put("id", key.id).put("rawId", key.id).put("type", "public-key")
                .put("authenticatorAttachment", "platform")
                .put("response", JSONObject().put("clientDataJSON", b64(clientData.toString().toByteArray())))
                .put("clientExtensionResults", JSONObject())
        }

        @Resetter
        @JvmStatic
        fun reset() {
            passkeys.clear()
            requests.clear()
            cancel = false
        }
    }
}
