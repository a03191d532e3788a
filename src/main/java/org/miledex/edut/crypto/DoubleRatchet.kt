package org.miledex.edut.crypto

import java.security.SecureRandom
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * DoubleRatchet — Double Ratchet (especificación de Signal) sobre X25519.
 *
 * - KDF_RK: HKDF-SHA256(salt = root key, ikm = DH) → (root key, chain key)
 * - KDF_CK: HMAC-SHA256(ck, 0x01) = message key, HMAC-SHA256(ck, 0x02) = siguiente ck
 * - AEAD:   ChaCha20-Poly1305 con nonce aleatoria de 12 bytes
 *
 * Mensaje: RatchetHeader.toBytes() (66 bytes, AD del AEAD) || ciphertext+tag.
 * Las message keys saltadas se guardan por (dhPubHex, msgNumber) para mensajes fuera de orden.
 */
class DoubleRatchet private constructor(private var s: State) {

    /** Estado inmutable: un decrypt fallido vuelve al estado previo sin dejar rastro. */
    private data class State(
        val rootKey: ByteArray,
        val chainKeySend: ByteArray?,
        val chainKeyRecv: ByteArray?,
        val dhSelf: X25519KeyPair,
        val dhPeerPub: ByteArray?,
        val sendN: Int = 0,
        val recvN: Int = 0,
        val prevChainLen: Int = 0,
        val epoch: Int = 0,
        val skippedKeys: Map<Pair<String, Int>, ByteArray> = emptyMap()
    )

    val rootKey: ByteArray get() = s.rootKey
    val chainKeySend: ByteArray? get() = s.chainKeySend
    val chainKeyRecv: ByteArray? get() = s.chainKeyRecv
    val dhSelf: X25519KeyPair get() = s.dhSelf
    val dhPeerPub: ByteArray? get() = s.dhPeerPub
    val sendN: Int get() = s.sendN
    val recvN: Int get() = s.recvN
    val prevChainLen: Int get() = s.prevChainLen
    val epoch: Int get() = s.epoch
    val skippedKeys: Map<Pair<String, Int>, ByteArray> get() = s.skippedKeys

    companion object {
        /** Máximo de message keys saltadas por cadena (como MAX_SKIP de la especificación). */
        const val MAX_SKIP = 1000

        private val KDF_RK_INFO = "amar-ratchet".toByteArray()
        private val rng = SecureRandom()

        /** Iniciador (Alice): su primer DH es contra la SPK del peer. */
        fun initAsInitiator(sharedSecret: ByteArray, peerDhPub: ByteArray): DoubleRatchet {
            val dhSelf = X25519KeyPair.generate()
            val (rk, cks) = kdfRk(sharedSecret, dhSelf.dh(peerDhPub))
            return DoubleRatchet(State(rk, cks, null, dhSelf, peerDhPub))
        }

        /** Respondedor (Bob): su par DH inicial es su signed prekey; espera el primer mensaje. */
        fun initAsResponder(sharedSecret: ByteArray, mySpkKeyPair: X25519KeyPair): DoubleRatchet =
            DoubleRatchet(State(sharedSecret, null, null, mySpkKeyPair, null))

        /** Reconstruye un ratchet desde el estado persistido. */
        fun restore(
            rootKey: ByteArray,
            chainKeySend: ByteArray?,
            chainKeyRecv: ByteArray?,
            dhSelfBytes: ByteArray,
            dhPeerPubBytes: ByteArray?,
            sendN: Int,
            recvN: Int,
            prevChainLen: Int,
            epoch: Int,
            skippedKeys: Map<Pair<String, Int>, ByteArray>
        ): DoubleRatchet = DoubleRatchet(State(
            rootKey, chainKeySend, chainKeyRecv, X25519KeyPair.fromPrivateKey(dhSelfBytes),
            dhPeerPubBytes, sendN, recvN, prevChainLen, epoch, skippedKeys
        ))

        private fun kdfRk(rootKey: ByteArray, dhOut: ByteArray): Pair<ByteArray, ByteArray> {
            val out = Hkdf.deriveKey(dhOut, rootKey, KDF_RK_INFO, 64)
            return Pair(out.copyOf(32), out.copyOfRange(32, 64))
        }

        /** Devuelve (siguiente chain key, message key). */
        private fun kdfCk(chainKey: ByteArray): Pair<ByteArray, ByteArray> =
            Pair(Hkdf.hmacSha256(chainKey, byteArrayOf(0x02)), Hkdf.hmacSha256(chainKey, byteArrayOf(0x01)))

        private fun aead(forEncryption: Boolean, key: ByteArray, nonce: ByteArray, ad: ByteArray, input: ByteArray): ByteArray {
            val cipher = ChaCha20Poly1305()
            cipher.init(forEncryption, AEADParameters(KeyParameter(key), 128, nonce, ad))
            val out = ByteArray(cipher.getOutputSize(input.size))
            var len = cipher.processBytes(input, 0, input.size, out, 0)
            len += cipher.doFinal(out, len)
            return out.copyOf(len)
        }

        private fun toHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Cifra con la siguiente message key de la cadena de envío.
     * @return Par (header || ciphertext, nonce de 12 bytes)
     */
    fun encrypt(plaintext: ByteArray): Pair<ByteArray, ByteArray> {
        // El respondedor no tiene cadena de envío hasta recibir el primer mensaje.
        val (ck, mk) = kdfCk(checkNotNull(s.chainKeySend) { "sin cadena de envío" })
        val header = RatchetHeader(
            dhPub = s.dhSelf.publicKeyBytes,
            prevChainLen = s.prevChainLen,
            msgNumber = s.sendN,
            epoch = s.epoch
        ).toBytes()
        val nonce = ByteArray(12).also { rng.nextBytes(it) }
        s = s.copy(chainKeySend = ck, sendN = s.sendN + 1)
        return Pair(header + aead(true, mk, nonce, header, plaintext), nonce)
    }

    /**
     * Descifra un mensaje header || ciphertext. Devuelve null si falla, con el estado intacto.
     */
    fun decrypt(ciphertext: ByteArray, nonce: ByteArray): ByteArray? {
        val before = s
        return try {
            val headerBytes = ciphertext.copyOf(RatchetHeader.HEADER_SIZE)
            val header = RatchetHeader.fromBytes(headerBytes)
            val body = ciphertext.copyOfRange(RatchetHeader.HEADER_SIZE, ciphertext.size)

            // Mensaje fuera de orden cuya key ya se guardó
            val id = Pair(toHex(header.dhPub), header.msgNumber)
            val skipped = s.skippedKeys[id]
            if (skipped != null) {
                s = s.copy(skippedKeys = s.skippedKeys - id)
                return aead(false, skipped, nonce, headerBytes, body)
            }

            // Nueva clave DH del peer: cerrar la cadena actual y girar el ratchet
            if (!header.dhPub.contentEquals(s.dhPeerPub)) {
                skipMessageKeys(header.prevChainLen)
                dhRatchet(header.dhPub)
            }
            skipMessageKeys(header.msgNumber)
            val (ck, mk) = kdfCk(s.chainKeyRecv!!)
            s = s.copy(chainKeyRecv = ck, recvN = s.recvN + 1)
            aead(false, mk, nonce, headerBytes, body)
        } catch (e: Exception) {
            s = before
            null
        }
    }

    /** Guarda las message keys de la cadena de recepción hasta [until] (exclusivo). */
    private fun skipMessageKeys(until: Int) {
        require(s.recvN + MAX_SKIP >= until) { "demasiados mensajes saltados" }
        var ck = s.chainKeyRecv ?: return
        val peerHex = toHex(s.dhPeerPub!!)
        val keys = s.skippedKeys.toMutableMap()
        var n = s.recvN
        while (n < until) {
            val (next, mk) = kdfCk(ck)
            keys[Pair(peerHex, n)] = mk
            ck = next
            n++
        }
        s = s.copy(chainKeyRecv = ck, recvN = n, skippedKeys = keys)
    }

    /** Paso DH: nueva cadena de recepción con la clave del peer, nuevo par propio y cadena de envío. */
    private fun dhRatchet(peerPub: ByteArray) {
        val (rk1, ckr) = kdfRk(s.rootKey, s.dhSelf.dh(peerPub))
        val dhSelf = X25519KeyPair.generate()
        val (rk2, cks) = kdfRk(rk1, dhSelf.dh(peerPub))
        s = s.copy(
            rootKey = rk2, chainKeySend = cks, chainKeyRecv = ckr, dhSelf = dhSelf, dhPeerPub = peerPub,
            sendN = 0, recvN = 0, prevChainLen = s.sendN, epoch = s.epoch + 1
        )
    }
}
