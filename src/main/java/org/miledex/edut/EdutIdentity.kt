/*
 * Holds an Ed25519 key pair built with BouncyCastle from a 32-byte seed and signs byte payloads
 * with it; the static verify checks a signature against raw public key bytes. loadOrCreate keeps
 * the seed as lowercase hex in encrypted shared preferences, so later calls rebuild the same keys
 * and node id. A new seed comes from SecureRandom only when none is stored yet.
 */
package org.miledex.edut

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.miledex.edut.crypto.Sha3

/**
 * Identidad criptografica de un nodo AMAR.
 * Wrapper Kotlin sobre BouncyCastle Ed25519.
 *
 *   EdutIdentity.generate() -> par de claves Ed25519
 *   identity.sign(payload)  -> Ed25519 signature (64 bytes)
 *   identity.nodeId         -> SHA3-256(public_key)[0..8]
 */
class EdutIdentity private constructor(
    private val privateKey: Ed25519PrivateKeyParameters,
    val publicKey: Ed25519PublicKeyParameters
) {
    val publicKeyBytes: ByteArray = publicKey.encoded
    val privateKeyBytes: ByteArray = privateKey.encoded
    /**
     * Computed once at construction; the id is the first 8 of the 32 hash bytes.
     */
    val nodeId: ByteArray = Sha3.hash256Bytes(publicKeyBytes).copyOf(8)

    /**
     * Builds a fresh signer on each call, so no signer state is carried between signatures.
     */
    fun sign(payload: ByteArray): ByteArray {
        val signer = Ed25519Signer().apply {
            init(true, privateKey)
            update(payload, 0, payload.size)
        }
        return signer.generateSignature()
    }

    companion object {
        private const val KEY_EDUT_PRIVATE = "edut_private_key_hex"

        /**
         * The preferences file name and key name must stay fixed, otherwise a stored seed is not
         * found and a different identity is generated.
         */
        fun loadOrCreate(context: Context): EdutIdentity {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            val secure = EncryptedSharedPreferences.create(
                context,
                "amar_secure_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            val persisted = secure.getString(KEY_EDUT_PRIVATE, null)
            if (persisted != null) return fromPrivateSeedHex(persisted)

            val identity = generate()
            // The encoded private key is the 32-byte seed, so fromPrivateSeedHex rebuilds the same
            // key pair; apply() writes in the background, so the identity is returned before the
            // write finishes.
            secure.edit().putString(KEY_EDUT_PRIVATE, toHex(identity.privateKey.encoded)).apply()
            return identity
        }

        fun generate(): EdutIdentity {
            val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
            return fromPrivateSeed(seed)
        }

        fun fromPrivateSeed(seed: ByteArray): EdutIdentity {
            // Any other length fails with IllegalArgumentException, including a stored hex string
            // of the wrong length.
            require(seed.size == 32) { "Ed25519 seed debe ser 32 bytes" }
            val priv = Ed25519PrivateKeyParameters(seed, 0)
            val pub = priv.generatePublicKey()
            return EdutIdentity(priv, pub)
        }

        fun verify(payload: ByteArray, signature: ByteArray, pubKeyBytes: ByteArray): Boolean {
            // Lengths are checked first so that bad input returns false; any exception thrown
            // while parsing or verifying also results in false.
            if (signature.size != 64 || pubKeyBytes.size != 32) return false
            return try {
                val pub = Ed25519PublicKeyParameters(pubKeyBytes, 0)
                Ed25519Signer().apply {
                    init(false, pub)
                    update(payload, 0, payload.size)
                }.verifySignature(signature)
            } catch (_: Exception) {
                false
            }
        }

        private fun fromPrivateSeedHex(hex: String): EdutIdentity = fromPrivateSeed(hexToBytes(hex))

        /**
         * Each byte becomes two lowercase hex digits; byte 0x0A gives "0a" and byte -1 gives "ff".
         */
        private fun toHex(bytes: ByteArray): String = bytes.joinToString(separator = "") { "%02x".format(it) }

        /**
         * Reads two characters per byte: "0aff" gives 0x0A and 0xFF (stored as -1); a non-hex
         * character makes toInt throw NumberFormatException.
         */
        private fun hexToBytes(hex: String): ByteArray {
            require(hex.length % 2 == 0) { "hex string debe tener longitud par" }
            val out = ByteArray(hex.length / 2)
            for (i in out.indices) {
                val idx = i * 2
                out[i] = hex.substring(idx, idx + 2).toInt(16).toByte()
            }
            return out
        }
    }
}
