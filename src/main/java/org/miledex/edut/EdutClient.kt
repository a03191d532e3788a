/*
 * Maps each edut-server endpoint to one method. Arguments become a JSON body or query string, the
 * Transport carries it, and Gson parses the reply text into the response type. Any thrown
 * exception is captured in the Result. Calls that need no reply data map it to Unit, and
 * single-field replies are unpacked into their value. Calls block, since Transport returns the
 * reply text directly.
 */
package org.miledex.edut

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.util.Base64
import okhttp3.OkHttpClient

/**
 * Cliente del edut-server: cada llamada pasa por un Transport y devuelve un Result.
 * Node ids y claves de identidad van en hex; bytes de eventos, firmas, cifrados y nonces en
 * Base64 (sin saltos). Un estado no-2xx llega como EdutServerException(code, body).
 */
class EdutClient(private val transport: Transport) {

    /**
     * HTTP(S) against baseUrl. With an empty url (no relay chosen yet) every call fails at once.
     */
    constructor(baseUrl: String, httpClient: OkHttpClient? = null) :
        this(HttpTransport(baseUrl, httpClient ?: OkHttpClient()))

    private val gson = Gson()

    // ── Identidad ──

    fun registerIdentity(identity: EdutIdentity, role: String): Result<Unit> =
        post<JsonObject>("/identity/register", mapOf(
            "node_id" to identity.nodeId.hex(), "public_key" to identity.publicKeyBytes.hex(), "role" to role
        )).map { }

    /**
     * The hex public_key of the reply is turned back into bytes.
     */
    fun getPublicKey(nodeIdHex: String): Result<ByteArray> =
        get<JsonObject>("/identity/$nodeIdHex").map { it.get("public_key").asString.unhex() }

    // ── Sesiones y DAG ──

    fun newSession(sessionId: UInt, initiatorNodeId: String?, peerNodeId: String?): Result<NewSessionResponse> =
        post("/session/new", mapOf(
            "session_id" to sessionId.toLong(), "initiator_node_id" to initiatorNodeId, "peer_node_id" to peerNodeId
        ))

    /**
     * A UInt prints as its unsigned decimal in a path. Request bodies carry it through toLong()
     * instead, so a value above Int.MAX_VALUE stays positive.
     */
    fun getSession(sessionId: UInt): Result<SessionStateResponse> = get("/session/$sessionId")

    /**
     * The event goes as Base64 bytes, the parent hash as hex and the signature as Base64.
     */
    fun addEvent(sessionId: UInt, event: EdutEvent, parentHash: ByteArray, signature: ByteArray): Result<AddEventResponse> =
        post("/session/$sessionId/event", mapOf(
            "event_bytes" to event.toBytes().b64(), "parent_hash" to parentHash.hex(), "signature" to signature.b64()
        ))

    fun getEvents(sessionId: UInt, sinceIndex: Int): Result<EventsResponse> =
        get("/session/$sessionId/events?since_index=$sinceIndex")

    /**
     * Stores one encrypted body for a DAG index, tagged with sender and recipient node ids in hex.
     */
    fun postBody(
        sessionId: UInt, dagIndex: Int, senderId: ByteArray, recipientId: ByteArray,
        ciphertext: ByteArray, nonce: ByteArray
    ): Result<Unit> =
        post<JsonObject>("/session/$sessionId/body", mapOf(
            "dag_index" to dagIndex, "sender_id" to senderId.hex(), "recipient_id" to recipientId.hex(),
            "ciphertext" to ciphertext.b64(), "nonce" to nonce.b64()
        )).map { }

    fun getBodies(sessionId: UInt, sinceIndex: Int, recipientId: ByteArray): Result<BodiesResponse> =
        get("/session/$sessionId/bodies?since_index=$sinceIndex&recipient_id=${recipientId.hex()}")

    fun inbox(nodeId: ByteArray): Result<InboxResponse> = get("/inbox/${nodeId.hex()}")

    /**
     * Sealing sends an empty JSON object as its body.
     */
    fun sealSession(sessionId: UInt): Result<SealResponse> = post("/session/$sessionId/seal", emptyMap())

    fun verifySession(sessionId: UInt): Result<VerifyResponse> = get("/session/$sessionId/verify")

    // ── Prekeys (X3DH) ──

    fun uploadPrekeys(
        nodeIdHex: String, spkPub: ByteArray, spkSig: ByteArray, spkId: Int,
        opks: List<Pair<Int, ByteArray>>, kyberPub: ByteArray? = null
    ): Result<Unit> =
        post<JsonObject>("/prekeys/upload", mapOf(
            "node_id" to nodeIdHex, "spk_id" to spkId, "spk_pub" to spkPub.b64(), "spk_sig" to spkSig.b64(),
            "opks" to opks.map { (id, pub) -> mapOf("opk_id" to id, "opk_pub" to pub.b64()) },
            "kyber_pub" to kyberPub?.b64()
        )).map { }

    /**
     * Only the count field of the reply is returned.
     */
    fun getPrekeyCount(nodeIdHex: String): Result<Int> =
        get<JsonObject>("/prekeys/$nodeIdHex/count").map { it.get("count").asInt }

    fun getPrekeyBundle(nodeIdHex: String): Result<PrekeyBundleResponse> = get("/prekeys/$nodeIdHex/bundle")

    // ── Blobs ──

    fun postBlob(
        sessionId: UInt, blobId: String, keyEpoch: UInt, senderId: ByteArray, fileType: String,
        fileSize: Long, ciphertext: ByteArray, nonce: ByteArray
    ): Result<Unit> =
        post<JsonObject>("/session/$sessionId/blob", mapOf(
            "blob_id" to blobId, "key_epoch" to keyEpoch.toLong(), "sender_id" to senderId.hex(),
            "file_type" to fileType, "file_size" to fileSize, "ciphertext" to ciphertext.b64(), "nonce" to nonce.b64()
        )).map { }

    fun getBlob(sessionId: UInt, blobId: String): Result<BlobResponse> = get("/session/$sessionId/blob/$blobId")

    // ── Directorio ──

    fun directoryPublish(nodeIdHex: String, displayName: String, specialty: String, ttlMinutes: Int): Result<DirectoryPublishResponse> =
        post("/directory/publish", mapOf(
            "node_id" to nodeIdHex, "display_name" to displayName, "specialty" to specialty, "ttl_minutes" to ttlMinutes
        ))

    /**
     * enc turns a null filter into an empty value, so both q and specialty are always sent.
     */
    fun directorySearch(query: String?, specialty: String?): Result<DirectorySearchResponse> =
        get("/directory/search?q=${enc(query)}&specialty=${enc(specialty)}")

    fun directorySpecialties(): Result<DirectorySpecialtiesResponse> = get("/directory/specialties")

    fun directoryConnect(entryId: Long): Result<DirectoryConnectResponse> =
        post("/directory/connect", mapOf("entry_id" to entryId))

    // ── Helpers ──

    private inline fun <reified T> get(path: String): Result<T> =
        runCatching { gson.fromJson(transport.get(path), T::class.java) }

    /**
     * Gson skips null values by default, so an absent field such as kyber_pub is left out of the
     * body.
     */
    private inline fun <reified T> post(path: String, body: Map<String, Any?>): Result<T> =
        runCatching { gson.fromJson(transport.post(path, gson.toJson(body)), T::class.java) }

    /**
     * UTF-8 form encoding; for example, a space becomes +.
     */
    private fun enc(s: String?) = URLEncoder.encode(s ?: "", "UTF-8")

    /**
     * Lowercase two-digit hex per byte; for example, bytes 0x0A and 0xFF give 0aff.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    /**
     * Reads two hex characters per byte. Values above 7f fit because toByte() wraps, so ff becomes
     * -1.
     */
    private fun String.unhex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * java.util.Base64's basic encoder never inserts line breaks.
     */
    private fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)
}
