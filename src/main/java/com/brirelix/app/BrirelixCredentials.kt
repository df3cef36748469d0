/*
 * Bridges WebAuthn JSON to Android's Credential Manager for passkey registration and sign-in, and
 * computes the apk-key-hash origin a server checks. create and get each pass the publicKey options
 * as a string and run asynchronously with callbacks on the main thread. Each reports once through
 * done, either as the parsed response JSON or as a Failure. Failure.code is a short machine string
 * ("cancelled", "no_credential" or "failed"), while the message carries detail such as the
 * exception type.
 */
package com.brirelix.app

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.security.MessageDigest
import org.json.JSONObject

/**
 * WebAuthn via the platform's Credential Manager. WebAuthn JSON travels as
 * protocol JSON; the PublicKey* request wrappers take the publicKey options
 * themselves. An optional authenticator attachment is written into
 * authenticatorSelection before registration.
 */
class BrirelixCredentials(private val activity: Activity) {
    /**
     * origin throws this, and create and get deliver it through Result.failure; callers branch on
     * code rather than on the message.
     */
    class Failure(val code: String, message: String) : Exception(message)

    private val manager = CredentialManager.create(activity)

    /** The apk-key-hash origin Android attests for this app (for server verify). */
    fun origin(): String {
        /**
         * A missing signingInfo becomes a Failure with code "failed" instead of a null origin.
         */
        val signingInfo = activity.packageManager
            .getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo ?: throw Failure("failed", "no signing info")
        /**
         * With several signers the apk content signers are used, and with one signer the rotation
         * history is read; in both cases only the first certificate feeds the hash.
         */
        val signers = if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners
        } else {
            signingInfo.signingCertificateHistory
        }
        val cert = signers.first().toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(cert)
        /**
         * A SHA-256 digest is 32 bytes, so the unpadded URL-safe Base64 part is always 43
         * characters, and NO_WRAP keeps it free of line breaks.
         */
        return "android:apk-key-hash:" + Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun create(publicKey: JSONObject, attachment: String?, done: (Result<JSONObject>) -> Unit) {
        // The caller's publicKey object is changed in place: an existing authenticatorSelection
        // gets its attachment overwritten, and otherwise a new one is inserted first. A null
        // attachment leaves the options untouched.
        if (attachment != null) {
            val selection = publicKey.optJSONObject("authenticatorSelection")
                ?: JSONObject().also { publicKey.put("authenticatorSelection", it) }
            selection.put("authenticatorAttachment", attachment)
        }

        // The null argument is the cancellation signal, so this request can't be cancelled from
        // here; the main executor keeps done on the UI thread.
        manager.createCredentialAsync(
            activity,
            CreatePublicKeyCredentialRequest(publicKey.toString()),
            null,
            ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                override fun onResult(result: CreateCredentialResponse) {
                    // A response that is not a public-key response, or has no registration JSON,
                    // is reported as a failure rather than as an empty success.
                    val json = (result as? CreatePublicKeyCredentialResponse)?.registrationResponseJson
                    done(
                        if (json != null) Result.success(JSONObject(json))
                        else Result.failure(Failure("failed", "unexpected response")),
                    )
                }

                override fun onError(e: CreateCredentialException) {
                    done(
                        Result.failure(
                            if (e is CreateCredentialCancellationException) {
                                Failure("cancelled", "cancelled")
                            } else {
                                // Errors other than cancellation keep the platform's error type
                                // string as the message.
                                Failure("failed", e.type)
                            },
                        ),
                    )
                }
            },
        )
    }

    fun get(publicKey: JSONObject, done: (Result<JSONObject>) -> Unit) {
        manager.getCredentialAsync(
            activity,
            GetCredentialRequest(listOf(GetPublicKeyCredentialOption(publicKey.toString()))),
            null,
            ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    // Only a PublicKeyCredential counts; any other credential type yields
                    // "unexpected credential type".
                    val json = (result.credential as? PublicKeyCredential)?.authenticationResponseJson
                    done(
                        if (json != null) Result.success(JSONObject(json))
                        else Result.failure(Failure("failed", "unexpected credential type")),
                    )
                }

                // A missing passkey gets its own "no_credential" code, so callers can tell it
                // apart from a user cancel or another failure.
                override fun onError(e: GetCredentialException) {
                    done(
                        Result.failure(
                            when (e) {
                                is GetCredentialCancellationException -> Failure("cancelled", "cancelled")
                                is NoCredentialException -> Failure("no_credential", "no credential")
                                else -> Failure("failed", e.type)
                            },
                        ),
                    )
                }
            },
        )
    }
}
