/*
 * Keeps a device token in private shared preferences, encrypted with an AES-GCM key held in the
 * Android keystore, alongside plain upload, last-sync and last-notice values. Both token accessors
 * fetch or create the key through key(), and prepare() lets callers create it ahead of time. Token
 * reads and writes are synchronized on the instance, while the other properties commit directly.
 */
package com.obravel.hallwayhoofers

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureSession(context: Context) : SessionStore {
    private val prefs = context.getSharedPreferences("hallway_hoofers", Context.MODE_PRIVATE)
    private val alias = "hallway_hoofers_device_token_v1"

    /**
     * Returns the key stored under the alias if there is one. Otherwise it generates a key
     * restricted to encrypt and decrypt in GCM mode without padding. The keystore must be loaded
     * with load(null) before the lookup.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build())
        return generator.generateKey()
    }

    fun prepare() { key() }

    // Stored as "<base64 IV>:<base64 ciphertext>"; an unreadable value is discarded and uploads are turned off.
    override var token: String?
        @Synchronized get() {
            val stored = prefs.getString("credential", null) ?: return null
            return try {
                val parts = stored.split(":")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // Decrypts with a 128-bit tag, using the IV from the first part. A missing part,
                // bad Base64 or a failed tag check all throw and land in the catch below.
                cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)))
                String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)))
            } catch (exception: Exception) {
                prefs.edit().remove("credential").putBoolean("uploads", false).commit()
                null
            }
        }
        @Synchronized set(value) {
            val editor = prefs.edit()
            if (value == null) {
                editor.remove("credential")
            } else {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // No IV is passed here, so the cipher picks a fresh one on each write, and that IV
                // is saved ahead of the ciphertext.
                cipher.init(Cipher.ENCRYPT_MODE, key())
                val encoded = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
                    Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
                editor.putString("credential", encoded)
            }
            // commit() writes synchronously and reports failure, which is turned into a
            // user-facing error.
            if (!editor.commit()) throw UserIssue("The phone could not save its connection. Ask staff for a new enrollment code.")
        }

    override var uploadsEnabled: Boolean
        get() = prefs.getBoolean("uploads", false)
        set(value) { prefs.edit().putBoolean("uploads", value).commit() }

    override var lastSync: String?
        get() = prefs.getString("last_sync", null)
        set(value) { prefs.edit().putString("last_sync", value).commit() }

    override var lastNotice: String
        get() = prefs.getString("last_notice", "") ?: ""
        set(value) { prefs.edit().putString("last_notice", value).commit() }
}
