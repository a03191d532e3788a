package org.miledex.edut.crypto

import java.security.SecureRandom
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyGenerationParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyPairGenerator
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPrivateKeyParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPublicKeyParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumSigner
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberKEMExtractor
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberKEMGenerator
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberKeyGenerationParameters
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberKeyPairGenerator
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberParameters
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberPrivateKeyParameters
import org.bouncycastle.pqc.crypto.crystals.kyber.KyberPublicKeyParameters
import org.miledex.edut.EdutIdentity

/**
 * HybridPQ — Capa de criptografía híbrida post-cuántica de EDUT.
 *
 * ESTRATEGIA HÍBRIDA:
 * Combinar criptografía clásica (X25519 + Ed25519) con post-cuántica (Kyber/Dilithium).
 * Un adversario necesita romper AMBAS para descifrar.
 *
 * FLUJOS PQ:
 *
 * 1. KEY EXCHANGE (Kyber):
 *    kx_secret = X25519(eks_priv, prekey_bundle.pub)
 *    kyber_ciphertext, kyber_shared = Kyber.encapsulate(prekey_bundle.kyber_pub)
 *    root_key = HKDF(kx_secret || kyber_shared, ...)
 *
 * 2. SIGNATURES (Dilithium):
 *    eds_sig = Ed25519.sign(mi_ed, message)
 *    pq_sig = Dilithium.sign(mi_dilithium_priv, message)
 *    hybrid_sig = eds_sig || len(pq_sig) || pq_sig
 */
object HybridPQ {

    /**
     * One shared generator supplies randomness for every key generation and encapsulation in this
     * object.
     */
    private val rng = SecureRandom()

    // ─── Kyber (ML-KEM) — Key Encapsulation ──────────────────────────────────

    /**
     * Genera un par de claves Kyber-768 (post-cuántico KEM).
     *
     * @return Par (public_key: ByteArray, private_key: ByteArray)
     */
    fun kyberKeyGen(): Pair<ByteArray, ByteArray> {
        val gen = KyberKeyPairGenerator()
        // The parameter set is fixed at Kyber-768. Encapsulate and decapsulate assume the same
        // set, so keys from any other set will not match them.
        gen.init(KyberKeyGenerationParameters(rng, KyberParameters.kyber768))
        val kp = gen.generateKeyPair()
        // Raw encodings are returned so callers can store them or send them inside a PrekeyBundle.
        val pub = (kp.public as KyberPublicKeyParameters).encoded
        val priv = (kp.private as KyberPrivateKeyParameters).encoded
        return Pair(pub, priv)
    }

    /**
     * Encapsula un secreto usando la clave pública Kyber del receptor.
     *
     * Genera (ciphertext, shared_secret) desde el public key del receptor.
     * El ciphertext se envía al receptor; el shared_secret se usa para derivar root_key.
     *
     * @param peerPublicKey Clave pública Kyber del receptor
     * @return Par (ciphertext: ByteArray, shared_secret: ByteArray)
     */
    fun kyberEncapsulate(peerPublicKey: ByteArray): Pair<ByteArray, ByteArray> {
        val pubParams = KyberPublicKeyParameters(KyberParameters.kyber768, peerPublicKey)
        val kemGen = KyberKEMGenerator(rng)
        // Each call draws fresh randomness, so encapsulating twice to the same key gives a
        // different ciphertext and a different secret.
        val encapsulated = kemGen.generateEncapsulated(pubParams)
        val ciphertext = encapsulated.encapsulation
        val sharedSecret = encapsulated.secret
        return Pair(ciphertext, sharedSecret)
    }

    /**
     * Decapsula un secreto desde un ciphertext Kyber usando la clave privada local.
     *
     * Recibe ciphertext del emisor y recupera shared_secret.
     *
     * @param ciphertext Ciphertext de la encapsulación del emisor
     * @param privateKey Clave privada Kyber local
     * @return shared_secret
     */
    fun kyberDecapsulate(ciphertext: ByteArray, privateKey: ByteArray): ByteArray {
        // This must be the Kyber-768 private key paired with the public key the sender
        // encapsulated to. Only then does the extracted secret equal the sender's.
        val privParams = KyberPrivateKeyParameters(KyberParameters.kyber768, privateKey)
        val extractor = KyberKEMExtractor(privParams)
        return extractor.extractSecret(ciphertext)
    }

    // ─── Dilithium (ML-DSA) — Digital Signature ──────────────────────────────

    /**
     * Genera un par de claves Dilithium-3 (post-cuántico signature).
     *
     * @return Par (public_key: DilithiumPublicKeyParameters, private_key: DilithiumPrivateKeyParameters)
     */
    fun dilithiumKeyGen(): Pair<DilithiumPublicKeyParameters, DilithiumPrivateKeyParameters> {
        val gen = DilithiumKeyPairGenerator()
        gen.init(DilithiumKeyGenerationParameters(rng, DilithiumParameters.dilithium3))
        val kp = gen.generateKeyPair()
        val pub = kp.public as DilithiumPublicKeyParameters
        // Unlike kyberKeyGen, this returns parameter objects rather than encoded bytes.
        return Pair(pub, kp.private as DilithiumPrivateKeyParameters)
    }

    /**
     * Firma un mensaje usando una clave privada Dilithium.
     *
     * @param message Mensaje a firmar
     * @param privateKey Clave privada Dilithium local
     * @return Firma Dilithium
     */
    fun dilithiumSign(message: ByteArray, privateKey: DilithiumPrivateKeyParameters): ByteArray {
        val signer = DilithiumSigner()
        // The true flag selects signing mode. A new signer per call means no state is shared
        // between calls.
        signer.init(true, privateKey)
        return signer.generateSignature(message)
    }

    /**
     * Verifica una firma Dilithium de un mensaje.
     *
     * @param message El mensaje que se afirma
     * @param signature La firma a verificar
     * @param publicKey Clave pública Dilithium del firmante
     * @return true si la firma es válida
     */
    fun dilithiumVerify(message: ByteArray, signature: ByteArray, publicKey: DilithiumPublicKeyParameters): Boolean {
        val verifier = DilithiumSigner()
        // The false flag selects verification mode with the signer's public key.
        verifier.init(false, publicKey)
        return verifier.verifySignature(message, signature)
    }

    // ─── Combined Hybrid Functions ────────────────────────────────────────────

    /**
     * Combina dos secretos compartidos (X25519 + Kyber) en un root_key final.
     *
     * Fórmula: root_key = HKDF(x25519_secret || kyber_secret, ...)
     *
     * Usa el Hkdf existente en EDUT con domain separation.
     * Requiere ambos secretos — si un adversario rompe X25519,
     * aún necesita Kyber secret para descifrar.
     *
     * @param x25519SharedSecret Secreto compartido X25519 clásico
     * @param kyberSharedSecret Secreto compartido Kyber post-cuántico
     * @return root_key final (32 bytes)
     */
    fun hybridSharedSecret(x25519SharedSecret: ByteArray, kyberSharedSecret: ByteArray): ByteArray {
        // Both sides must concatenate in this order, X25519 first, or their root keys differ. Two
        // 32-byte secrets give a 64-byte input.
        val combined = x25519SharedSecret + kyberSharedSecret
        // The label separates this derivation from other uses of the same material. Both sides
        // must use the same label, and changing it changes every root key.
        return Hkdf.deriveKey(combined, ByteArray(32), "amar-hybrid-sk".toByteArray(), 32)
    }

    /**
     * Combina una firma Ed25519 ya calculada con una firma Dilithium del mensaje.
     *
     * hybrid_sig = ed25519_sig || len(dilithium_sig) (4 bytes big-endian) || dilithium_sig
     *
     * @param message Mensaje firmado
     * @param ed25519Sig Firma Ed25519 clásica
     * @param dilithiumPrivateKey Clave privada Dilithium
     * @return Firma híbrida
     */
    fun hybridSign(
        message: ByteArray,
        ed25519Sig: ByteArray,
        dilithiumPrivateKey: DilithiumPrivateKeyParameters
    ): ByteArray {
        // Ed25519Sig must cover this same message, because hybridVerify checks both signatures
        // against one message.
        val pqSig = dilithiumSign(message, dilithiumPrivateKey)
        // The 4-byte big-endian length lets the verifier find where the Dilithium signature ends.
        // For example, a length of 3293 becomes 00 00 0C DD.
        val lenBytes = byteArrayOf(
            (pqSig.size shr 24).toByte(),
            (pqSig.size shr 16).toByte(),
            (pqSig.size shr 8).toByte(),
            (pqSig.size and 0xFF).toByte()
        )
        // The Ed25519 part has no length prefix, so the verifier assumes exactly 64 bytes. A
        // signature of any other size shifts the length field.
        return ed25519Sig + lenBytes + pqSig
    }

    /**
     * Verifica una firma híbrida Ed25519 + Dilithium.
     *
     * Valida que AMBAS firmas sean correctas.
     * Si una falla, retorna false.
     *
     * @param message Mensaje firmado
     * @param hybridSignature Firma híbrida
     * @param ed25519PublicKey Clave pública Ed25519
     * @param dilithiumPublicKey Clave pública Dilithium
     * @return true si AMBAS firmas son válidas
     */
    fun hybridVerify(
        message: ByteArray,
        hybridSignature: ByteArray,
        ed25519PublicKey: ByteArray,
        dilithiumPublicKey: DilithiumPublicKeyParameters
    ): Boolean {
        // Anything shorter cannot hold a 64-byte Ed25519 signature plus the 4-byte length field.
        if (hybridSignature.size < 68) return false  // Minimum: 64 (Ed25519) + 4 (length)

        val ed25519Sig = hybridSignature.copyOf(64)
        // Masking with 0xFF stops sign extension of negative bytes before they are shifted into
        // place.
        val pqSigLen = ((hybridSignature[64].toInt() and 0xFF) shl 24) or
                ((hybridSignature[65].toInt() and 0xFF) shl 16) or
                ((hybridSignature[66].toInt() and 0xFF) shl 8) or
                (hybridSignature[67].toInt() and 0xFF)

        // A top bit set makes the length negative, and that is rejected. The remaining bytes must
        // hold at least the declared length, and any bytes after it are not read.
        if (pqSigLen < 0 || hybridSignature.size - 68 < pqSigLen) return false

        val pqSig = hybridSignature.copyOfRange(68, 68 + pqSigLen)

        // Both checks always run. The result is true only when both pass.
        val ed25519Ok = EdutIdentity.verify(message, ed25519Sig, ed25519PublicKey)
        val dilithiumOk = dilithiumVerify(message, pqSig, dilithiumPublicKey)

        return ed25519Ok && dilithiumOk
    }
}
