package org.miledex.amar.chat

import android.util.Log
import java.security.SecureRandom
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.miledex.amar.data.AmarDao
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutIdentity
import org.miledex.edut.crypto.AmarCipher
import org.miledex.edut.crypto.DoubleRatchet
import org.miledex.edut.crypto.RatchetHeader
import org.miledex.edut.crypto.X25519KeyPair
import org.miledex.edut.crypto.X3dh

/**
 * Cifrador Double Ratchet — envuelve DoubleRatchet + X3DH.
 *
 * Flujo:
 * 1. Primer mensaje: init X3DH → crear DoubleRatchet → cifrar → enviar con datos X3DH
 * 2. Mensajes posteriores: usar DoubleRatchet existente
 * 3. Si no hay prekeys del peer: fallback legacy (AmarCipher con ECDH estático)
 *
 * Protocol version en el primer byte:
 * - 0x01: legacy AmarCipher (ECDH estático, sin ratchet)
 * - 0x02: Double Ratchet
 * - 0x03: Double Ratchet con header X3DH (primer mensaje de sesión nueva)
 */
class RatchetCipher(
    private val identity: EdutIdentity,
    private val client: EdutClient,
    private val dao: AmarDao,
) {
    companion object {
        private const val TAG = "RatchetCipher"
        private const val OPK_BATCH_SIZE = 20
        private const val OPK_REPLENISH_THRESHOLD = 5
    }

    /** Mutex por sessionId — previene race condition en load→encrypt/decrypt→save */
    private val sessionMutex = mutableMapOf<Long, Mutex>()
    private fun mutexFor(sessionId: Long): Mutex {
        synchronized(sessionMutex) {
            return sessionMutex.getOrPut(sessionId) { Mutex() }
        }
    }

    // ───────────────────────────────────────────────────────────────────
    // Prekey management
    // ───────────────────────────────────────────────────────────────────

    /**
     * Asegura que prekeys estén generadas y publicadas en el servidor.
     * Si el servidor tiene <5 OPKs, re-sube las OPKs locales o genera 20 nuevas.
     * Incluye prekey Kyber si está disponible en la SPK.
     */
    suspend fun ensurePrekeys() {
        // Buscar SPK actual
        var spk = dao.getCurrentSpk()

        if (spk == null) {
            // Generar nueva SPK con Kyber
            val spkKeyPair = X25519KeyPair.generate()
            val (kyberPub, kyberPriv) = org.miledex.edut.crypto.HybridPQ.kyberKeyGen()
            val spkId = (System.currentTimeMillis() / 1000).toInt()
            spk = org.miledex.amar.data.LocalPrekeyEntity(
                keyId = spkId,
                keyType = "spk",
                privateKey = spkKeyPair.privateKeyBytes,
                publicKey = spkKeyPair.publicKeyBytes,
                kyberPriv = kyberPriv,
                kyberPub = kyberPub,
            )
            dao.saveLocalPrekey(spk)

            // Verificar persistencia
            val verificada = dao.getLocalPrekey(spkId, "spk")
            Log.i(TAG, "SPK generada: id=$spkId, kyber=${kyberPub.size}B, " +
                "verified=${verificada != null}")
        }

        // Verificar OPKs — primero contar en servidor
        val serverCount = try {
            client.getPrekeyCount(toHex(identity.nodeId)).getOrNull() ?: 0
        } catch (e: Exception) { 0 }

        val available = dao.getAvailableOpks()
        val shouldPublish = serverCount < OPK_REPLENISH_THRESHOLD

        if (!shouldPublish) return

        // Si ya tenemos OPKs disponibles locales, reutilizar en vez de generar nuevas
        val allOpks: List<Pair<Int, ByteArray>>
        if (available.size >= OPK_REPLENISH_THRESHOLD) {
            allOpks = available.map { Pair(it.keyId, it.publicKey) }
            Log.i(TAG, "Re-uploading ${allOpks.size} existing OPKs to server")
        } else {
            val opkStartId = (System.currentTimeMillis() / 1000).toInt() + 100000
            val newOpks = mutableListOf<org.miledex.amar.data.LocalPrekeyEntity>()
            allOpks = (0 until OPK_BATCH_SIZE).map { i ->
                val kp = X25519KeyPair.generate()
                val id = opkStartId + i
                newOpks.add(org.miledex.amar.data.LocalPrekeyEntity(
                    keyId = id, keyType = "opk",
                    privateKey = kp.privateKeyBytes, publicKey = kp.publicKeyBytes,
                ))
                Pair(id, kp.publicKeyBytes)
            }
            newOpks.forEach { dao.saveLocalPrekey(it) }
            Log.i(TAG, "${newOpks.size} OPKs generadas")
        }

        // Subir prekeys al servidor (clásicas + Kyber PK de SPK)
        val spkSignature = identity.sign(spk.publicKey)
        val result = client.uploadPrekeys(
            toHex(identity.nodeId),
            spk.publicKey,
            spkSignature,
            spk.keyId,
            allOpks,
            kyberPub = spk.kyberPub,
        )
        if (result.isSuccess) {
            Log.i(TAG, "Prekeys publicadas: spk=${spk.keyId}, kyber=${spk.kyberPub != null}, opks=${allOpks.size}")
        }
        result.onFailure { Log.w(TAG, "Error publicando prekeys: ${it.message}") }
    }

    // ───────────────────────────────────────────────────────────────────
    // Encrypt
    // ───────────────────────────────────────────────────────────────────

    suspend fun encrypt(
        sessionId: Long,
        plaintext: ByteArray,
        peerNodeId: String,
        peerEd25519Pub: ByteArray,
    ): Pair<ByteArray, ByteArray> = mutexFor(sessionId).withLock {
        // Verificar si ya existe un ratchet para esta sesión
        val existingState = dao.getRatchetState(sessionId)

        if (existingState != null && existingState.protocolVersion >= 2) {
            // Ratchet existente — continuar
            val ratchet = loadRatchet(sessionId, existingState)
            val (ciphertext, nonce) = ratchet.encrypt(plaintext)
            saveRatchet(sessionId, ratchet)
            return@withLock Pair(ciphertext, nonce)
        }

        // Primer mensaje — necesitamos X3DH con las prekeys del peer
        // Vale solo con la identidad conocida del peer y la SPK firmada por ella; si no, como sin prekeys
        val prekeyBundle = client.getPrekeyBundle(peerNodeId).getOrNull()?.takeIf {
            hexToBytes(it.identityPub).contentEquals(peerEd25519Pub) && EdutIdentity.verify(
                android.util.Base64.decode(it.spkPub, android.util.Base64.NO_WRAP),
                android.util.Base64.decode(it.spkSig, android.util.Base64.NO_WRAP), peerEd25519Pub)
        }

        if (prekeyBundle != null) {
            // Hay prekeys — iniciar X3DH como iniciador
            val ratchet = initX3dhInitiator(sessionId, prekeyBundle)
            val (ratchetCt, nonce) = ratchet.encrypt(plaintext)

            // Init data X3DH para el header
            val initData = buildX3dhInitData(ratchet, prekeyBundle)

            // Ciphertext compuesto: version 0x03 + 4B longitud de initData + initData + ratchet body
            val buf = java.nio.ByteBuffer.allocate(1 + 4 + initData.size + ratchetCt.size)
            buf.put(RatchetHeader.VERSION_INIT)
            buf.putInt(initData.size)
            buf.put(initData)
            buf.put(ratchetCt)
            val fullCt = buf.array()

            saveRatchet(sessionId, ratchet, x3dhMediaRootKey)
            x3dhMediaRootKey = null

            val modoPq = if (prekeyBundle.kyberPub != null) "HYBRID PQ" else "clásico"
            Log.i(TAG, "X3DH $modoPq iniciado para sesión $sessionId con $peerNodeId")

            return@withLock Pair(fullCt, nonce)
        }

        // Sin prekeys — fallback a legacy AmarCipher
        Log.d(TAG, "Sin prekeys para $peerNodeId — usando legacy")
        AmarCipher.encrypt(plaintext, identity.privateKeyBytes, peerEd25519Pub)
    }

    private var x3dhEphemeralPub: ByteArray? = null
    private var x3dhOpkId: Int = -1
    private var x3dhSpkId: Int = 0
    private var x3dhKyberCt: ByteArray? = null   // Kyber ciphertext (null si clásico)
    private var x3dhMediaRootKey: ByteArray? = null  // MediaRootKey HKDF (no persistido separado)

    // ───────────────────────────────────────────────────────────────────
    // Decrypt
    // ───────────────────────────────────────────────────────────────────

    suspend fun decrypt(
        sessionId: Long,
        ciphertext: ByteArray,
        nonce: ByteArray,
        senderEd25519Pub: ByteArray,
    ): ByteArray? = mutexFor(sessionId).withLock {
        if (ciphertext.isEmpty()) return@withLock null

        // Nonce todo ceros = legacy sin cifrar
        if (nonce.all { it == 0.toByte() }) return@withLock ciphertext

        when (ciphertext[0]) {
            RatchetHeader.VERSION_INIT -> {
                // Primer mensaje — inicializar como respondedor; si no abre, intentar legacy
                decryptX3dhInit(sessionId, ciphertext, nonce, senderEd25519Pub)
                    ?: AmarCipher.decrypt(ciphertext, nonce, identity.privateKeyBytes, senderEd25519Pub)
            }
            RatchetHeader.VERSION_RATCHET -> {
                // Mínimo de un mensaje Double Ratchet: 66B de header + 16B de tag
                val state = if (ciphertext.size >= 82) dao.getRatchetState(sessionId) else null
                if (state != null && state.protocolVersion >= 2) {
                    val ratchet = loadRatchet(sessionId, state)
                    val pt = ratchet.decrypt(ciphertext, nonce)
                    if (pt != null) {
                        saveRatchet(sessionId, ratchet)
                        pt
                    } else {
                        // DR falló — intentar legacy como fallback
                        AmarCipher.decrypt(ciphertext, nonce, identity.privateKeyBytes, senderEd25519Pub)
                    }
                } else {
                    // Sin estado de ratchet o ciphertext corto — intentar legacy
                    AmarCipher.decrypt(ciphertext, nonce, identity.privateKeyBytes, senderEd25519Pub)
                }
            }
            else -> {
                // Version 0x01 (legacy) o desconocida — usar AmarCipher existente
                AmarCipher.decrypt(ciphertext, nonce, identity.privateKeyBytes, senderEd25519Pub)
            }
        }
    }

    // ───────────────────────────────────────────────────────────────────
    // Media Root Key — derivación para cifrado de blobs (contenidos pesados)
    // ───────────────────────────────────────────────────────────────────

    /**
     * Deriva la media key para cifrar blobs de esta sesión.
     * mediaKey = HKDF(mediaRootKey, "amar-media-key", "v1", 32)
     *
     * Si la sesión no tiene mediaRootKey se deriva del ECDH estático con el peer.
     */
    private suspend fun deriveMediaKey(sessionId: Long, peerEd25519Pub: ByteArray): ByteArray {
        val state = dao.getRatchetState(sessionId)
        val mediaRootKey = state?.mediaRootKey
        if (mediaRootKey != null) {
            return org.miledex.edut.crypto.Hkdf.deriveKey(
                sharedSecret = mediaRootKey,
                info = "amar-media-key".toByteArray(),
                salt = "v1".toByteArray(),
                length = 32,
            )
        }
        // Sin mediaRootKey — fallback a ECDH estático
        val ecdh = AmarCipher.ecdh(identity.privateKeyBytes, peerEd25519Pub)
        return org.miledex.edut.crypto.Hkdf.deriveKey(
            sharedSecret = ecdh,
            info = "amar-media-key".toByteArray(),
            salt = "v1".toByteArray(),
            length = 32,
        )
    }

    // ───────────────────────────────────────────────────────────────────
    // Blind Blob ID
    // ───────────────────────────────────────────────────────────────────

    /**
     * Genera ID cegado de blob: HMAC-SHA256(mediaKey, contentHash), en hex.
     */
    suspend fun blindBlobId(
        sessionId: Long,
        peerEd25519Pub: ByteArray,
        contentHash: ByteArray,
    ): String {
        val mediaKey = deriveMediaKey(sessionId, peerEd25519Pub)
        val hmac = org.miledex.edut.crypto.Hkdf.hmacSha256(mediaKey, contentHash)
        return toHex(hmac)
    }

    // ───────────────────────────────────────────────────────────────────
    // Blob Encryption — cifra datos pesados con key derivada de la sesión
    // ───────────────────────────────────────────────────────────────────

    /**
     * Cifra un blob (audio, imagen, video) con una key derivada de la sesión.
     * blobKey = HKDF(mediaKey + blobId, "amar-blob-key", "encrypt", 32)
     *                     ↑ el blobId lo hace único por blob
     */
    suspend fun encryptBlob(
        sessionId: Long,
        plaintext: ByteArray,
        blobId: String,
        peerEd25519Pub: ByteArray,
    ): Pair<ByteArray, ByteArray> {
        val mediaKey = deriveMediaKey(sessionId, peerEd25519Pub)
        val ikm = mediaKey + blobId.toByteArray()
        val blobKey = org.miledex.edut.crypto.Hkdf.deriveKey(
            sharedSecret = ikm,
            info = "amar-blob-key".toByteArray(),
            salt = "encrypt".toByteArray(),
            length = 32,
        )
        // XChaCha20-Poly1305 con nonce aleatoria de 24 bytes.
        // Subclave via HKDF(blobKey, nonce[0:16]) → nuevo ChaCha20 key.
        // nonce[16:24] (8 bytes) → 12-byte nonce (4 zeros + 8 bytes).
        val nonce = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val subKey = org.miledex.edut.crypto.Hkdf.deriveKey(
            sharedSecret = blobKey,
            info = nonce.copyOf(16),
            salt = "xchacha".toByteArray(),
            length = 32,
        )
        val chaChaNonce = ByteArray(12)
        System.arraycopy(nonce, 16, chaChaNonce, 4, 8)   // nonce[16:24] → posiciones 4-11
        val cipher12 = org.bouncycastle.crypto.modes.ChaCha20Poly1305()
        val keyParam12 = org.bouncycastle.crypto.params.KeyParameter(subKey)
        val params12 = org.bouncycastle.crypto.params.AEADParameters(
            keyParam12, 128, chaChaNonce,
        )
        cipher12.init(true, params12)
        val out = ByteArray(cipher12.getOutputSize(plaintext.size))
        var len = cipher12.processBytes(plaintext, 0, plaintext.size, out, 0)
        len += cipher12.doFinal(out, len)
        return Pair(out.copyOf(len), nonce)
    }

    /**
     * Descifra un blob.
     * Con nonce de 24B usa XChaCha20-Poly1305; con otro tamaño, ChaCha20-Poly1305 directo con la blobKey.
     * Devuelve null si falla.
     */
    suspend fun decryptBlob(
        sessionId: Long,
        ciphertext: ByteArray,
        nonce: ByteArray,
        blobId: String,
        peerEd25519Pub: ByteArray,
    ): ByteArray? {
        val mediaKey = deriveMediaKey(sessionId, peerEd25519Pub)
        val ikm = mediaKey + blobId.toByteArray()
        val blobKey = org.miledex.edut.crypto.Hkdf.deriveKey(
            sharedSecret = ikm,
            info = "amar-blob-key".toByteArray(),
            salt = "encrypt".toByteArray(),
            length = 32,
        )
        return runCatching {
            val key: ByteArray
            val chaChaNonce: ByteArray
            if (nonce.size == 24) {
                // XChaCha20-Poly1305: subclave via HKDF + nonce[16:24] como nonce ChaCha20
                key = org.miledex.edut.crypto.Hkdf.deriveKey(
                    sharedSecret = blobKey,
                    info = nonce.copyOf(16),
                    salt = "xchacha".toByteArray(),
                    length = 32,
                )
                chaChaNonce = ByteArray(12)
                System.arraycopy(nonce, 16, chaChaNonce, 4, 8)
            } else {
                // ChaCha20-Poly1305 directo con la nonce recibida
                key = blobKey
                chaChaNonce = nonce
            }
            val cipher = org.bouncycastle.crypto.modes.ChaCha20Poly1305()
            val keyParam = org.bouncycastle.crypto.params.KeyParameter(key)
            val params = org.bouncycastle.crypto.params.AEADParameters(
                keyParam, 128, chaChaNonce,
            )
            cipher.init(false, params)
            val out = ByteArray(cipher.getOutputSize(ciphertext.size))
            var len = cipher.processBytes(ciphertext, 0, ciphertext.size, out, 0)
            len += cipher.doFinal(out, len)
            out.copyOf(len)
        }.getOrNull()
    }

    // ───────────────────────────────────────────────────────────────────
    // X3DH initiator
    // ───────────────────────────────────────────────────────────────────

    private suspend fun initX3dhInitiator(
        sessionId: Long,
        bundle: org.miledex.edut.PrekeyBundleResponse,
    ): DoubleRatchet {
        // Generar ephemeral key efímera
        val ephemeralKeyPair = X25519KeyPair.generate()

        // Recibir SPK y OPK del peer (decodificar Base64)
        val peerSpkPub = android.util.Base64.decode(bundle.spkPub, android.util.Base64.NO_WRAP)
        val peerOpkPub = bundle.opkPub?.let { android.util.Base64.decode(it, android.util.Base64.NO_WRAP) }
        val peerIdentityPub = hexToBytes(bundle.identityPub)   // identity key en hex
        // Kyber PK del peer (null si no la publicó)
        val peerKyberPub = bundle.kyberPub?.let { android.util.Base64.decode(it, android.util.Base64.NO_WRAP) }

        val sharedSecret: ByteArray
        if (peerKyberPub != null) {
            // HYBRID PQ: X25519 + Kyber
            val (hybridSK, kyberCt) = X3dh.hybridInitiatorSecret(
                myIdentityPriv = identity.privateKeyBytes,
                myEphemeral = ephemeralKeyPair,
                peerIdentityPub = peerIdentityPub,
                peerSpkPub = peerSpkPub,
                peerOpkPub = peerOpkPub,
                peerKyberPub = peerKyberPub,
            )
            sharedSecret = hybridSK
            x3dhKyberCt = kyberCt
            Log.i(TAG, "X3DH HYBRID PQ: kyberCt=${kyberCt.size}B")
        } else {
            // X3DH clásico — peer sin Kyber
            sharedSecret = X3dh.initiatorSecret(
                myIdentityPriv = identity.privateKeyBytes,
                myEphemeral = ephemeralKeyPair,
                peerIdentityPub = peerIdentityPub,
                peerSpkPub = peerSpkPub,
                peerOpkPub = peerOpkPub,
            )
            x3dhKyberCt = null
            Log.d(TAG, "X3DH clásico (peer sin Kyber)")
        }

        // Derivar MediaRootKey para cifrado de blobs — lo persiste saveRatchet() después
        x3dhMediaRootKey = org.miledex.edut.crypto.Hkdf.deriveKey(
            sharedSecret = sharedSecret,
            info = "amar-media-root".toByteArray(),
            salt = "v1".toByteArray(),
            length = 32,
        )

        // Crear DoubleRatchet como iniciador
        val ratchet = DoubleRatchet.initAsInitiator(
            sharedSecret = sharedSecret,
            peerDhPub = peerSpkPub,
        )

        // Guardar ephemeral pub para el header X3DH
        x3dhEphemeralPub = ephemeralKeyPair.publicKeyBytes
        x3dhOpkId = bundle.opkId ?: -1
        x3dhSpkId = bundle.spkId

        return ratchet
    }

    /**
     * Construye el blob de init X3DH con los datos guardados por initX3dhInitiator.
     * Formato: [32B: ephPub] [4B: opkId] [4B: spkId] [4B: kyberCtLen] [NB: kyberCt]
     */
    private fun buildX3dhInitData(
        ratchet: DoubleRatchet,
        bundle: org.miledex.edut.PrekeyBundleResponse,
    ): ByteArray {
        val ephPub = x3dhEphemeralPub ?: ByteArray(32) // ephemeral pub guardado
        val kyberCt = x3dhKyberCt ?: ByteArray(0)       // Kyber ciphertext (vacío si clásico)

        val buf = java.nio.ByteBuffer.allocate(32 + 4 + 4 + 4 + kyberCt.size)
        buf.put(ephPub)
        buf.putInt(x3dhOpkId)
        buf.putInt(x3dhSpkId)
        buf.putInt(kyberCt.size)
        if (kyberCt.isNotEmpty()) buf.put(kyberCt)

        // Limpiar ephemeral pub y Kyber ciphertext
        x3dhEphemeralPub = null; x3dhKyberCt = null

        return buf.array()
    }

    // ───────────────────────────────────────────────────────────────────
    // X3DH responder
    // ───────────────────────────────────────────────────────────────────

    private suspend fun decryptX3dhInit(
        sessionId: Long,
        ciphertext: ByteArray,
        nonce: ByteArray,
        senderEd25519Pub: ByteArray,
    ): ByteArray? {
        if (ciphertext.size < 5) return null

        val buf = java.nio.ByteBuffer.wrap(ciphertext)
        buf.get() // skip version byte

        val totalInitLen = buf.int
        // Init data de al menos 44B y, tras él, al menos 66B de header del ratchet + 16B de tag
        if (totalInitLen < 44 || ciphertext.size < 1L + 4 + totalInitLen + 66 + 16) {
            return null
        }

        val ephPub = ByteArray(32).also { buf.get(it) }
        val opkId = buf.int
        val spkId = buf.int

        // Leer Kyber ciphertext si está presente (0-length = clásico)
        val kyberCtLen = buf.int
        if (kyberCtLen > totalInitLen - 44) return null
        val kyberCt = if (kyberCtLen > 0) ByteArray(kyberCtLen).also { buf.get(it) } else null

        // Buscar SPK local que coincida con el spkId del initiator, o la actual
        val exactSpk = dao.getLocalPrekey(spkId, "spk")
        val currentSpk = dao.getCurrentSpk()

        Log.d(TAG, "X3DH decrypt: spkId=$spkId, exact=${exactSpk?.keyId}, " +
            "current=${currentSpk?.keyId}, kyber=${kyberCt != null}")

        val localSpk = exactSpk ?: currentSpk
        if (localSpk == null) {
            Log.w(TAG, "SPK $spkId no encontrada — fallback legacy")
            return null
        }

        val spkKeyPair = X25519KeyPair.fromPrivateKey(localSpk.privateKey)

        // Cargar OPK si fue usada (sin OPK si no se encuentra)
        val opkKeyPair: X25519KeyPair? = if (opkId >= 0) {
            val opk = dao.getLocalPrekey(opkId, "opk")
            if (opk != null) {
                dao.markOpkConsumed(opkId)
                X25519KeyPair.fromPrivateKey(opk.privateKey)
            } else null
        } else null

        // Derivar shared secret — con Kyber si el initiator lo usó
        val sharedSecret: ByteArray
        val localKyberPriv = localSpk.kyberPriv
        if (kyberCt != null && localKyberPriv != null) {
            // HYBRID PQ: X25519 + Kyber
            sharedSecret = X3dh.hybridResponderSecret(
                myIdentityPriv = identity.privateKeyBytes,
                mySpk = spkKeyPair,
                myOpk = opkKeyPair,
                peerIdentityPub = senderEd25519Pub,
                peerEphemeralPub = ephPub,
                kyberCiphertext = kyberCt,
                myKyberPriv = localKyberPriv,
            )
            Log.i(TAG, "X3DH HYBRID PQ completado como receptor")
        } else {
            // X3DH clásico — peer no usó Kyber
            sharedSecret = X3dh.responderSecret(
                myIdentityPriv = identity.privateKeyBytes,
                mySpk = spkKeyPair,
                myOpk = opkKeyPair,
                peerIdentityPub = senderEd25519Pub,
                peerEphemeralPub = ephPub,
            )
            Log.i(TAG, "X3DH clásico completado como receptor")
        }

        // Derivar MediaRootKey para cifrado de blobs — deriveMediaKey la lee en encryptBlob/decryptBlob
        val mediaRootKey = org.miledex.edut.crypto.Hkdf.deriveKey(
            sharedSecret = sharedSecret,
            info = "amar-media-root".toByteArray(),
            salt = "v1".toByteArray(),
            length = 32,
        )

        // Crear DoubleRatchet como respondedor
        val ratchet = DoubleRatchet.initAsResponder(
            sharedSecret = sharedSecret,
            mySpkKeyPair = spkKeyPair,
        )

        // Saltar el header X3DH: el resto del ciphertext es el mensaje del ratchet
        val ratchetStart = 1 + 4 + totalInitLen  // versión 0x03 + 4B init_len + init data
        val ratchetCiphertext = ciphertext.copyOfRange(ratchetStart, ciphertext.size)

        // Reescribir el primer byte a 0x02 para parsear como mensaje Double Ratchet
        val ratchetFull = ByteArray(ratchetCiphertext.size).also {
            it[0] = RatchetHeader.VERSION_RATCHET
            System.arraycopy(ratchetCiphertext, 1, it, 1, ratchetCiphertext.size - 1)
        }

        val plaintext = ratchet.decrypt(ratchetFull, nonce)

        if (plaintext != null) {
            // Guardar estado inicial + MediaRootKey en la misma operación
            saveRatchet(sessionId, ratchet, mediaRootKey)
        }

        return plaintext
    }

    // ───────────────────────────────────────────────────────────────────
    // DB persistence
    // ───────────────────────────────────────────────────────────────────

    private suspend fun loadRatchet(sessionId: Long, state: org.miledex.amar.data.RatchetStateEntity): DoubleRatchet {
        val skippedKeys = dao.getSkippedKeysForSession(sessionId)
            .associate { Pair(it.dhPubHex, it.msgNumber) to it.messageKey }

        return DoubleRatchet.restore(
            rootKey = state.rootKey,
            chainKeySend = state.chainKeySend,
            chainKeyRecv = state.chainKeyRecv,
            dhSelfBytes = state.dhSelfPriv,
            dhPeerPubBytes = state.dhPeerPub,
            sendN = state.sendN,
            recvN = state.recvN,
            prevChainLen = state.prevChainLen,
            epoch = state.epoch,
            skippedKeys = skippedKeys,
        )
    }

    private suspend fun saveRatchet(sessionId: Long, ratchet: DoubleRatchet, mediaRootKey: ByteArray? = null) {
        // Sin mediaRootKey nueva se conserva la existente
        val existing = if (mediaRootKey == null) dao.getRatchetState(sessionId) else null
        val mrk = mediaRootKey ?: existing?.mediaRootKey

        dao.saveRatchetState(
            org.miledex.amar.data.RatchetStateEntity(
                sessionId = sessionId,
                rootKey = ratchet.rootKey,
                chainKeySend = ratchet.chainKeySend,
                chainKeyRecv = ratchet.chainKeyRecv,
                dhSelfPriv = ratchet.dhSelf.privateKeyBytes,
                dhSelfPub = ratchet.dhSelf.publicKeyBytes,
                dhPeerPub = ratchet.dhPeerPub,
                sendN = ratchet.sendN,
                recvN = ratchet.recvN,
                prevChainLen = ratchet.prevChainLen,
                epoch = ratchet.epoch,
                // Con mediaRootKey nueva (X3DH) = version 3; sino preserva la existente (o 2)
                protocolVersion = if (mediaRootKey != null) 3
                    else (dao.getRatchetState(sessionId)?.protocolVersion ?: 2),
                mediaRootKey = mrk,
            ),
        )

        // Reemplazar todas las skipped keys de la sesión
        dao.deleteSkippedKeysForSession(sessionId)

        for ((key, msgKey) in ratchet.skippedKeys) {
            val (dhHex, msgNum) = key
            dao.saveSkippedKey(
                org.miledex.amar.data.SkippedKeyEntity(
                    sessionId = sessionId,
                    dhPubHex = dhHex,
                    msgNumber = msgNum,
                    messageKey = msgKey,
                ),
            )
        }
    }

    // ───────────────────────────────────────────────────────────────────
    // Cleanup
    // ───────────────────────────────────────────────────────────────────

    /** Limpia el ratchet de una sesión (uso: forzar re-handshake) */
    suspend fun clearSession(sessionId: Long) {
        dao.deleteRatchetState(sessionId)
        dao.deleteSkippedKeysForSession(sessionId)
    }

    // ───────────────────────────────────────────────────────────────────
    // Hex conversion
    // ───────────────────────────────────────────────────────────────────

    private fun toHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun hexToBytes(hex: String): ByteArray {
        require(hex.length % 2 == 0)
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
