package org.miledex.edut.crypto

/**
 * PrekeyBundle — Paquete de claves públicas para handshakes X3DH.
 *
 * Contiene:
 * - identityPubKey: clave de identidad a largo plazo del destinatario
 * - signedPrekeyPub: prekey firmada
 * - signedPrekeySig: firma sobre signedPrekeyPub
 * - signedPrekeyId: identificador de la prekey firmada
 * - oneTimePrekeyPub: prekey desechable opcional
 * - oneTimePrekeyId: id de la otp prekey
 * - kyberPub: clave pública Kyber para negociación post-cuántica (HybridPQ)
 */
data class PrekeyBundle(
    val identityPubKey: ByteArray,
    val signedPrekeyPub: ByteArray,
    val signedPrekeySig: ByteArray,
    val signedPrekeyId: Int,
    val oneTimePrekeyPub: ByteArray? = null,
    val oneTimePrekeyId: Int? = null,
    val kyberPub: ByteArray? = null
) {
    /**
     * Equality uses only the identity key and the signed prekey id. Bundles that differ in other
     * fields, such as the one-time prekey or the Kyber key, compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrekeyBundle) return false
        return identityPubKey.contentEquals(other.identityPubKey) &&
                signedPrekeyId == other.signedPrekeyId
    }

    /**
     * This hash stays consistent with equals because equal bundles always share signedPrekeyId.
     */
    override fun hashCode(): Int {
        return signedPrekeyId
    }
}
