package org.miledex.edut.crypto

import java.math.BigInteger
import java.security.MessageDigest
import org.miledex.edut.EdutIdentity

/**
 * X3DH (Extended Triple Diffie-Hellman) key agreement protocol.
 *
 * The shared secret is computed as:
 *   SK = HKDF(DH1 || DH2 || DH3 [|| DH4])
 *
 * Where:
 *   DH1 = DH(IK_A, SPK_B)      — initiator identity x responder prekey
 *   DH2 = DH(EK_A, IK_B)       — initiator ephemeral x responder identity
 *   DH3 = DH(EK_A, SPK_B)      — initiator ephemeral x responder prekey
 *   DH4 = DH(EK_A, OPK_B)      — optional one-time prekey
 */
object X3dh {

    /**
     * INFO and ZERO_SALT must be the same on both sides, so changing either breaks agreement with
     * peers.
     */
    private val INFO = "amar-x3dh".toByteArray()
    private val ZERO_SALT = ByteArray(32)

    /**
     * Initiator side: compute shared secret for outgoing session.
     *
     * @param myIdentityPriv  Alice's Ed25519 identity private key (seed)
     * @param myEphemeral     Alice's fresh ephemeral X25519 keypair
     * @param peerIdentityPub Bob's Ed25519 identity public key
     * @param peerSpkPub      Bob's signed prekey public (X25519)
     * @param peerOpkPub      Bob's one-time prekey public (X25519), optional
     * @return shared secret
     */
    fun initiatorSecret(
        myIdentityPriv: ByteArray,
        myEphemeral: X25519KeyPair,
        peerIdentityPub: ByteArray,
        peerSpkPub: ByteArray,
        peerOpkPub: ByteArray? = null
    ): ByteArray {
        // Convert Ed25519 identity to X25519 for DH
        val ikPriv = X25519KeyPair.fromPrivateKey(ed25519PrivToX25519(myIdentityPriv))
        // The Ed25519 identity key serves for both signing and DH via this conversion.
        val peerIkPub = ed25519PubToX25519(peerIdentityPub)

        // DH1 = DH(IK_A, SPK_B) — initiator identity x responder prekey
        val dh1 = ikPriv.dh(peerSpkPub)
        // DH2 = DH(EK_A, IK_B) — initiator ephemeral x responder identity
        val dh2 = myEphemeral.dh(peerIkPub)
        // DH3 = DH(EK_A, SPK_B) — initiator ephemeral x responder prekey
        val dh3 = myEphemeral.dh(peerSpkPub)

        // Both sides must agree on whether a one-time prekey is used, or the HKDF inputs differ.
        // The input is 96 bytes without DH4 and 128 with it, assuming 32-byte X25519 outputs.
        val hkdfInput = if (peerOpkPub != null) {
            val dh4 = myEphemeral.dh(peerOpkPub)
            dh1 + dh2 + dh3 + dh4
        } else {
            dh1 + dh2 + dh3
        }

        return Hkdf.deriveKey(hkdfInput, ZERO_SALT, INFO, 32)
    }

    /**
     * Responder side: compute shared secret from received ephemeral key.
     *
     * @param myIdentityPriv Bob's Ed25519 identity private key (seed)
     * @param mySpk          Bob's signed prekey keypair
     * @param myOpk          Bob's one-time prekey keypair (optional)
     * @param peerIdentityPub Alice's Ed25519 identity public key
     * @param peerEphemeralPub Alice's ephemeral public key
     * @return shared secret
     */
    fun responderSecret(
        myIdentityPriv: ByteArray,
        mySpk: X25519KeyPair,
        myOpk: X25519KeyPair? = null,
        peerIdentityPub: ByteArray,
        peerEphemeralPub: ByteArray
    ): ByteArray {
        val ikPriv = X25519KeyPair.fromPrivateKey(ed25519PrivToX25519(myIdentityPriv))
        val peerIkPub = ed25519PubToX25519(peerIdentityPub)

        // DH1 = DH(SPK_B, IK_A) — responder prekey x initiator identity
        val dh1 = mySpk.dh(peerIkPub)
        // DH2 = DH(IK_B, EK_A) — responder identity x initiator ephemeral
        val dh2 = ikPriv.dh(peerEphemeralPub)
        // DH3 = DH(SPK_B, EK_A) — responder prekey x initiator ephemeral
        val dh3 = mySpk.dh(peerEphemeralPub)

        // Concatenation order must match initiatorSecret. DH symmetry makes each term equal to its
        // counterpart there.
        val hkdfInput = if (myOpk != null) {
            val dh4 = myOpk.dh(peerEphemeralPub)
            dh1 + dh2 + dh3 + dh4
        } else {
            dh1 + dh2 + dh3
        }

        return Hkdf.deriveKey(hkdfInput, ZERO_SALT, INFO, 32)
    }

    /**
     * Generate a prekey bundle for this device.
     */
    fun createPrekeyBundle(
        identity: EdutIdentity,
        spk: X25519KeyPair,
        spkId: Int
    ): PrekeyBundle {
        // The signature covers only the raw SPK public bytes, exactly what verifyPrekeyBundle
        // checks.
        val spkSig = identity.sign(spk.publicKeyBytes)
        return PrekeyBundle(
            identity.publicKeyBytes,
            spk.publicKeyBytes,
            spkSig,
            spkId
        )
    }

    /**
     * Verify a received prekey bundle.
     */
    fun verifyPrekeyBundle(bundle: PrekeyBundle): Boolean {
        return EdutIdentity.verify(bundle.signedPrekeyPub, bundle.signedPrekeySig, bundle.identityPubKey)
    }

    /**
     * Hybrid PQ-X3DH initiator: classical X3DH + Kyber KEM.
     * Returns (hybridSK, kyberCiphertext, classicalSK).
     */
    fun hybridInitiatorSecret(
        myIdentityPriv: ByteArray,
        myEphemeral: X25519KeyPair,
        peerIdentityPub: ByteArray,
        peerSpkPub: ByteArray,
        peerOpkPub: ByteArray? = null,
        peerKyberPub: ByteArray
    ): Triple<ByteArray, ByteArray, ByteArray> {
        // Classical part
        val classicalSK = initiatorSecret(myIdentityPriv, myEphemeral, peerIdentityPub, peerSpkPub, peerOpkPub)

        // Kyber part
        val (kyberCt, kyberSS) = HybridPQ.kyberEncapsulate(peerKyberPub)

        // Combine
        val hybridSK = HybridPQ.hybridSharedSecret(classicalSK, kyberSS)

        // kyberCt must reach the responder for decapsulation.
        return Triple(hybridSK, kyberCt, classicalSK)
    }

    /**
     * Hybrid PQ-X3DH responder.
     */
    fun hybridResponderSecret(
        myIdentityPriv: ByteArray,
        mySpk: X25519KeyPair,
        myOpk: X25519KeyPair? = null,
        peerIdentityPub: ByteArray,
        peerEphemeralPub: ByteArray,
        kyberCiphertext: ByteArray,
        myKyberPriv: ByteArray
    ): ByteArray {
        val classicalSK = responderSecret(myIdentityPriv, mySpk, myOpk, peerIdentityPub, peerEphemeralPub)
        val kyberSS = HybridPQ.kyberDecapsulate(kyberCiphertext, myKyberPriv)
        // The argument order must match hybridInitiatorSecret, with the classical secret first.
        return HybridPQ.hybridSharedSecret(classicalSK, kyberSS)
    }

    /**
     * Convert Ed25519 private key (seed) to X25519 private key.
     * Hashes the seed with SHA-512 and clamps the first 32 bytes.
     */
    internal fun ed25519PrivToX25519(ed25519Seed: ByteArray): ByteArray {
        // SHA-512 gives 64 bytes, and only the first 32 are kept as the scalar.
        val h = MessageDigest.getInstance("SHA-512").digest(ed25519Seed)
        // Clamping clears the low three bits (0xFF becomes 0xF8), then clears bit 255 and sets bit
        // 254, as Ed25519 does with its secret scalar, so this private key matches the public key
        // from ed25519PubToX25519.
        h[0] = (h[0].toInt() and 248).toByte()
        h[31] = (h[31].toInt() and 127).toByte()
        h[31] = (h[31].toInt() or 64).toByte()
        return h.copyOf(32)
    }

    /**
     * Convert Ed25519 public key to X25519 public key using birational map.
     *
     * Ed25519 uses the twisted Edwards curve; X25519 uses the Montgomery form.
     * The map is: u = (1 + y) / (1 - y) mod p
     * where p = 2^255 - 19 and y is the Ed25519 y-coordinate.
     */
    internal fun ed25519PubToX25519(ed25519Pub: ByteArray): ByteArray {
        val yBytes = ed25519Pub.copyOf(32)
        // Clears the top bit, which holds the sign of x; u depends only on y.
        yBytes[31] = (yBytes[31].toInt() and 127).toByte()

        val p = BigInteger.valueOf(2).pow(255).subtract(BigInteger.valueOf(19))

        // Ed25519 public keys are little-endian, BigInteger wants big-endian
        val yInt = BigInteger(1, yBytes.reversedArray())

        val numerator = BigInteger.ONE.add(yInt).mod(p)
        val denominator = BigInteger.ONE.subtract(yInt).mod(p)

        // A y of 1 gives a zero denominator, and modInverse then throws ArithmeticException.
        // BigInteger.toByteArray may return 33 bytes with a leading sign zero or fewer than 32, so
        // after the reversal below, copyOf(32) drops that byte or zero-pads the high end.
        val result = numerator.multiply(denominator.modInverse(p)).mod(p)

        // X25519 output is little-endian
        return result.toByteArray().reversedArray().copyOf(32)
    }
}
