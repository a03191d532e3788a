/*
 * Encrypts and decrypts messages between two holders of Ed25519 keys. Each side maps its own
 * Ed25519 seed and the peer's Ed25519 public key to X25519. It then runs ECDH and uses the 32-byte
 * result directly as a ChaCha20-Poly1305 key with a 128-bit tag. To decrypt, the receiver needs
 * the nonce that encrypt returned, its own seed and the sender's public key.
 */
package org.miledex.edut.crypto

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Crypto decisions:
 *  - ECDH:       X25519 (keys derived from Ed25519 key material)
 *  - Cipher:     ChaCha20-Poly1305 AEAD (authenticated encryption)
 *  - Nonce:      96-bit (12 bytes) random, returned alongside the ciphertext
 */
object AmarCipher {

    /**
     * A single generator serves every encrypt call. A given key pair always yields the same key,
     * so each message's nonce must come fresh from here.
     */
    private val rng = SecureRandom()

// ── Public API ───────────────────────────────────────────────────────────

    fun encrypt(
        plaintext: ByteArray,
        myEd25519PrivBytes: ByteArray,
        peerEd25519PubBytes: ByteArray
    ): Pair<ByteArray, ByteArray> {
        val sharedSecret = ecdh(myEd25519PrivBytes, peerEd25519PubBytes)
        val nonce = ByteArray(12).also { rng.nextBytes(it) }
        // The result is the ciphertext with the 16-byte tag appended, so a 10-byte plaintext gives
        // 26 bytes.
        val ciphertext = chaCha20Poly1305Encrypt(plaintext, sharedSecret, nonce)
        return ciphertext to nonce
    }

    fun decrypt(
        ciphertext: ByteArray,
        nonce: ByteArray,
        myEd25519PrivBytes: ByteArray,
        senderEd25519PubBytes: ByteArray
    ): ByteArray? {
        // Key conversion runs outside the try, so malformed keys throw instead of returning null.
        val sharedSecret = ecdh(myEd25519PrivBytes, senderEd25519PubBytes)
        return try {
            chaCha20Poly1305Decrypt(ciphertext, sharedSecret, nonce)
        } catch (e: Throwable) {
            null
        }
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    fun ecdh(myEd25519Priv: ByteArray, peerEd25519Pub: ByteArray): ByteArray {
        // Both parties reach the same secret, because my scalar with the peer's point equals the
        // peer's scalar with my point.
        val myX25519Priv = ed25519PrivToX25519(myEd25519Priv)
        val peerX25519Pub = ed25519PubToX25519(peerEd25519Pub)
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(myX25519Priv))
        val secret = ByteArray(32)
        agreement.calculateAgreement(X25519PublicKeyParameters(peerX25519Pub), secret, 0)
        return secret
    }

    // Derives the X25519 scalar from an Ed25519 seed: SHA-512, then clamp.
    private fun ed25519PrivToX25519(ed25519Seed: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-512")
        val h = digest.digest(ed25519Seed)
        // Clamp per X25519 spec
        h[0]  = (h[0].toInt()  and 0xF8).toByte()
        h[31] = (h[31].toInt() and 0x7F).toByte()
        h[31] = (h[31].toInt() or  0x40).toByte()
        return h.copyOfRange(0, 32)
    }

    // Maps the Edwards y coordinate to the Montgomery u coordinate:
    // u = (1 + y) / (1 - y) mod p, with p = 2^255 - 19 (little-endian encoding).
    private fun ed25519PubToX25519(ed25519Pub: ByteArray): ByteArray {
        val edParams = Ed25519PublicKeyParameters(ed25519Pub)
        val encoded = edParams.encoded
        val y = encoded.copyOf(32)
        // Drop the sign bit of x
        y[31] = (y[31].toInt() and 0x7F).toByte()
        val p = BigInteger.valueOf(2L).pow(255).subtract(BigInteger.valueOf(19L))
        // Sign 1 and the reversal read the little-endian bytes as a non-negative integer.
        val yInt = BigInteger(1, y.reversedArray())
        val num = BigInteger.ONE.add(yInt).mod(p)
        // If y is 1 the denominator is zero, and modInverse then throws ArithmeticException.
        val den = BigInteger.ONE.subtract(yInt).mod(p)
        val u = num.multiply(den.modInverse(p)).mod(p)
        // toByteArray is big-endian and may add a leading zero byte, giving 33 bytes. After the
        // reversal that byte sits last, so copyOf(32) drops it, and shorter results are
        // zero-padded at the high end.
        return u.toByteArray().reversedArray().copyOf(32)
    }

    private fun chaCha20Poly1305Encrypt(plaintext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        cipher.init(true, AEADParameters(KeyParameter(key), 128, nonce))
        val out = ByteArray(cipher.getOutputSize(plaintext.size))
        var len = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        len += cipher.doFinal(out, len)
        return out.copyOf(len)
    }

    @Throws(InvalidCipherTextException::class)
    private fun chaCha20Poly1305Decrypt(ciphertext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        cipher.init(false, AEADParameters(KeyParameter(key), 128, nonce))
        // When decrypting, the output size is the input minus the 16-byte tag.
        val out = ByteArray(cipher.getOutputSize(ciphertext.size))
        var len = cipher.processBytes(ciphertext, 0, ciphertext.size, out, 0)
        // doFinal checks the tag and throws InvalidCipherTextException on a mismatch.
        len += cipher.doFinal(out, len)
        return out.copyOf(len)
    }
}
