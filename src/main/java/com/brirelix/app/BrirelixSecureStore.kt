package com.brirelix.app

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Device-held secret storage: AES-256-GCM with a non-exportable key in the AndroidKeyStore
 * (StrongBox-backed when the device has one). Ciphertext + IV live in
 * SharedPreferences("brirelix.secure").
 *
 * The storage key name is passed as AAD, so a ciphertext is only decryptable at its own key —
 * moving rows around only yields an authentication failure.
 */
class BrirelixSecureStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Decrypted value, or null (absent, or authentication failure — the entry is then removed). */
    @Synchronized
    fun get(key: String): String? {
        val blob = prefs.getString(key, null) ?: return null
        return try {
            val raw = Base64.decode(blob, Base64.NO_WRAP)
            val c = Cipher.getInstance(TRANSFORM)
            // Blob layout is IV (12 bytes), then ciphertext, then a 128-bit tag. A 5-byte value
            // stores 12 + 5 + 16 = 33 bytes.
            c.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, raw, 0, IV_LEN))
            // The AAD must be the same key-name bytes set() used, or doFinal fails authentication.
            c.updateAAD(key.toByteArray())
            String(c.doFinal(raw, IV_LEN, raw.size - IV_LEN))
        } catch (e: Exception) {
            // The bytes are unrecoverable, so drop them and report absence.
            Log.w(TAG, "secure value unreadable, removed (${e.javaClass.simpleName})")
            // Any failure, including a regenerated keystore key, deletes the row. After a key
            // loss, every old entry disappears on first read.
            prefs.edit().remove(key).apply()
            null
        }
    }

    @Synchronized
    fun set(key: String, value: String) {
        val c = Cipher.getInstance(TRANSFORM)
        // No IV is supplied. The keystore key requires randomized encryption, so the cipher picks
        // a fresh IV for every call.
        c.init(Cipher.ENCRYPT_MODE, secretKey())
        c.updateAAD(key.toByteArray())
        val sealed = c.doFinal(value.toByteArray())
        // get() reads the IV as the first IV_LEN bytes, so any other IV size would make the stored
        // row unreadable.
        check(c.iv.size == IV_LEN)
        prefs.edit().putString(key, Base64.encodeToString(c.iv + sealed, Base64.NO_WRAP)).apply()
    }

    @Synchronized
    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    /** Stored keys with the given prefix (exact set read from SharedPreferences, no decryption). */
    @Synchronized
    fun keys(prefix: String): List<String> = prefs.all.keys.filter { it.startsWith(prefix) }.sorted()

    private fun secretKey(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        return try {
            generate(strongBox = true)
        } catch (_: StrongBoxUnavailableException) {
            generate(strongBox = false)
        } catch (_: ProviderException) { // some keystores refuse STRONGBOX at generation time
            generate(strongBox = false)
        }
    }

    private fun generate(strongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setIsStrongBoxBacked(strongBox)
            .build()
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        gen.init(spec)
        val key = gen.generateKey()
        Log.i(TAG, "secure key created (strongBox=$strongBox)")
        return key
    }

    companion object {
        private const val PREFS = "brirelix.secure"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val ALIAS = "com.brirelix.app.secure.v1"
        private const val TRANSFORM = "AES/GCM/NoPadding"
        private const val IV_LEN = 12
        private const val TAG = "BrirelixNative"
    }
}
