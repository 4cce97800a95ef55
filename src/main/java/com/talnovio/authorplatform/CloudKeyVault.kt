/*
 * Each wrap or unwrap rereads cloud.key through NativeBridge.app and passes it to KeyVault's seal
 * or open, so the blobs have KeyVault's layout. When the file is missing, key() first fills it
 * with 32 SecureRandom bytes (an AES-256 key) under its lock, so concurrent first calls share one
 * key.
 */
package com.talnovio.authorplatform

import java.io.File
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Seals bytes like KeyVault, with a key kept in files/cloud.key, which cloud backup and device
 * transfer carry (data_extraction_rules), so what it wraps opens again on the restored device.
 */
object CloudKeyVault {
    fun wrap(raw: ByteArray): ByteArray = KeyVault.seal(key(), raw)

    fun unwrap(blob: ByteArray): ByteArray = KeyVault.open(key(), blob)

    @Synchronized
    private fun key(): SecretKey {
        val file = File(NativeBridge.app.filesDir, "cloud.key")
        if (!file.isFile) file.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        return SecretKeySpec(file.readBytes(), "AES")
    }
}
