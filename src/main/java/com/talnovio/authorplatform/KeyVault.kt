/*
 * protect and unprotect fetch the keystore key and pass it to seal or open, which CloudKeyVault
 * also calls with a key of its own. For example, 6 raw bytes seal to a 34-byte blob: a 12-byte IV,
 * 6 bytes of ciphertext and a 16-byte tag.
 */
package com.talnovio.authorplatform

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Seals bytes with an AES-256-GCM key that lives in the Android Keystore and never leaves it. */
object KeyVault {
    private const val ALIAS = "author-platform"

    fun protect(raw: ByteArray): ByteArray = seal(key(), raw)

    fun unprotect(blob: ByteArray): ByteArray = open(key(), blob)

    // The key is made on first use, inside the keystore.
    @Synchronized
    private fun key(): SecretKey {
        // An AndroidKeyStore instance must be loaded, here with null, before keys can be read from
        // it.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(ALIAS, null) as SecretKey?)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    /** A blob is the 12-byte IV followed by the ciphertext and its tag. */
    internal fun seal(key: SecretKey, raw: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks a fresh random one, as keystore keys require by
        // default; seal copies cipher.iv to the front of the blob.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.iv + cipher.doFinal(raw)
    }

    internal fun open(key: SecretKey, blob: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are read as the IV and a 128-bit tag is checked, matching seal. A
        // changed byte makes doFinal throw instead of returning bytes, and so does a blob shorter
        // than 12 bytes.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12))
        return cipher.doFinal(blob, 12, blob.size - 12)
    }
}
