package org.miledex.edut.crypto

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Hkdf — HKDF-SHA256 (RFC 5869) y HMAC-SHA256.
 *
 * Deriva claves de secretos compartidos (X3DH, HybridPQ, Double Ratchet, media keys).
 */
object Hkdf {

    /**
     * HKDF extract + expand.
     * @param sharedSecret material de entrada (IKM)
     * @param salt sal del extract
     * @param info contexto del expand (separación de dominio)
     * @param length bytes de salida
     */
    fun deriveKey(sharedSecret: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(sharedSecret, salt, info))
        return ByteArray(length).also { hkdf.generateBytes(it, 0, length) }
    }

    /** HMAC-SHA256(key, data): 32 bytes. */
    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val mac = HMac(SHA256Digest())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        return ByteArray(32).also { mac.doFinal(it, 0) }
    }
}
