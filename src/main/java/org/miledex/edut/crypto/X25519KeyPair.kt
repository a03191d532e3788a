package org.miledex.edut.crypto

import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * X25519KeyPair — Par de claves Diffie-Hellman para el double ratchet.
 *
 * El ratchet necesita claves DH que puedan generar material de clave compartido
 * con peers sin canal seguro previo. X25519 es el DH de Curve25519 (RFC 7748).
 *
 * Las claves X25519 son distintas de las claves Ed25519 usadas para firmas
 * en EdutIdentity: cada clave tiene un uso exclusivo.
 *
 * Generación: siempre con SecureRandom.
 */
class X25519KeyPair private constructor(
    private val priv: X25519PrivateKeyParameters,
    private val pub: X25519PublicKeyParameters
) {
    companion object {
        /**
         * One shared generator supplies the seed for every generated key pair.
         */
        private val rng = SecureRandom()

        /**
         * Genera un nuevo par de claves DH X25519.
         */
        fun generate(): X25519KeyPair {
            // Any 32 random bytes serve as a private key, since X25519 clamps the scalar when it
            // is used (RFC 7748).
            val seed = ByteArray(32).also { rng.nextBytes(it) }
            val priv = X25519PrivateKeyParameters(seed, 0)
            // Deriving the public key from the private one keeps the pair consistent.
            return X25519KeyPair(priv, priv.generatePublicKey())
        }

        /**
         * Reconstruye un par de claves desde la privada almacenada.
         */
        fun fromPrivateKey(privateKey: ByteArray): X25519KeyPair {
            // Anything other than 32 bytes throws IllegalArgumentException.
            require(privateKey.size == 32)
            val priv = X25519PrivateKeyParameters(privateKey, 0)
            return X25519KeyPair(priv, priv.generatePublicKey())
        }
    }

    /** Clave pública compartida — 32 bytes listos para enviar al peer. */
    val publicKeyBytes: ByteArray get() = pub.encoded

    /** Clave privada — 32 bytes. */
    val privateKeyBytes: ByteArray get() = priv.encoded

    /**
     * Ejecuta Diffie-Hellman con la clave pública del peer.
     * @param peerPublicKey clave pública X25519 del peer (32 bytes)
     * @return shared secret de 32 bytes
     */
    fun dh(peerPublicKey: ByteArray): ByteArray {
        // A fresh agreement object per call means no state is shared between calls.
        val agreement = X25519Agreement()
        agreement.init(priv)
        val sharedSecret = ByteArray(32)
        // Each side combines its own private key with the other's public key, and both get the
        // same 32 bytes.
        agreement.calculateAgreement(
            X25519PublicKeyParameters(peerPublicKey),
            sharedSecret,
            0
        )
        return sharedSecret
    }
}
