/*
 * Checks the secure key-value calls against the SharedPreferences file brirelix.secure that backs
 * them. Each value is stored under its own key as Base64 of a sealed blob. Keys are listed by
 * prefix. The tests also cover removal, missing options and rows copied to another key.
 */
package com.brirelix.app

import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    /**
     * Built for each test instance. rows reads the file the plugin writes, so a test can inspect
     * and tamper with the raw rows.
     */
    private val web = Web()
    private val rows = web.activity.getSharedPreferences("brirelix.secure", Context.MODE_PRIVATE)

    private fun set(key: String, value: String) =
        web.call("secureSet", JSONObject().put("key", key).put("value", value))
    private fun get(key: String) = web.call("secureGet", JSONObject().put("key", key))

    @Test
    fun setGetKeysRemove() {
        set("s.b", "second")
        set("s.a", "first")
        set("t.c", "other")
        assertEquals("first", get("s.a").getString("value"))
        // Sealed: IV, ciphertext and tag, not the value itself.
        val sealed = Base64.decode(rows.getString("s.a", null), Base64.NO_WRAP)
        // For a 5-character value: a 12-byte IV, 5 bytes of ciphertext and a 16-byte tag give 33
        // bytes, so the ciphertext is as long as the plaintext.
        assertEquals(12 + "first".length + 16, sealed.size)
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains("first"))
        // Keys come back sorted, with s.a before s.b though it was set later, and the prefix
        // leaves t.c out.
        assertEquals(JSONArray(listOf("s.a", "s.b")).toString(),
            web.call("secureKeys", JSONObject().put("prefix", "s.")).getJSONArray("keys").toString())
        web.call("secureRemove", JSONObject().put("key", "s.a"))
        // A missing key resolves with a null value instead of rejecting.
        assertTrue(get("s.a").isNull("value"))
        assertEquals("second", get("s.b").getString("value"))
    }

    @Test
    fun missingKeyOrValueIsInvalid() {
        for ((method, options) in listOf(
            "secureSet" to JSONObject().put("value", "v"),
            "secureSet" to JSONObject().put("key", "k"),
            "secureGet" to JSONObject(),
            "secureRemove" to JSONObject(),
        )) {
            assertEquals("$method $options", "invalid", web.call(method, options).getString("code"))
        }
    }

    @Test
    fun valueMovedToAnotherKeyIsUnreadableAndDropped() {
        set("a", "secret")
        // A sealed row copied to another key does not open there. The read gives null and deletes
        // that row, while the original key still opens.
        rows.edit().putString("b", rows.getString("a", null)).commit()
        assertTrue(get("b").isNull("value"))
        assertFalse(rows.contains("b"))
        assertEquals("secret", get("a").getString("value"))
    }
}
