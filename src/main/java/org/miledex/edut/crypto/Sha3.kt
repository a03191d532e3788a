package org.miledex.edut.crypto

import org.bouncycastle.crypto.digests.SHA3Digest

/**
 * Sha3 — SHA3-256 (FIPS 202) sobre BouncyCastle.
 *
 * Se usa para node_id, self_hash del DAG y hashes de contenido.
 */
object Sha3 {

    /** SHA3-256 de [data]: 32 bytes. */
    fun hash256Bytes(data: ByteArray): ByteArray {
        val digest = SHA3Digest(256)
        digest.update(data, 0, data.size)
        return ByteArray(32).also { digest.doFinal(it, 0) }
    }

    /** SHA3-256 de [data] en hex minúscula (64 caracteres). */
    fun hash256Hex(data: ByteArray): String =
        hash256Bytes(data).joinToString("") { "%02x".format(it) }
}
