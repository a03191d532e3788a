/*
 * Runs a small JSON-over-HTTP relay for a local mesh, where peers register public keys, open
 * numbered sessions, append signed events to a per-session chain, exchange per-recipient
 * ciphertext bodies, list their sessions and download this app's installed package. serve matches
 * each request by method and path, first match wins, and hands it to one handler. Handlers parse
 * the body with Gson into an untyped map, read or write through MeshDao and answer with
 * jsonResponse. Event appends run one at a time on this object's monitor, and any exception thrown
 * while handling becomes a 500 JSON error.
 */
package org.miledex.amar.mesh

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import fi.iki.elonen.NanoHTTPD
import java.io.File
import org.miledex.amar.data.AmarDao
import org.miledex.edut.EdutEvent
import org.miledex.edut.EdutIdentity
import org.miledex.edut.crypto.Sha3

// Plain HTTP server via NanoHTTPD for the local mesh
class MeshServer(
    private val context: Context,
    private val dao: AmarDao,
    private val meshDao: MeshDao,
    port: Int = MeshService.MESH_PORT,
) : NanoHTTPD(port) {

    companion object {
        private const val TAG = "MeshServer"
    }

    private val gson = Gson()

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method
        return try {
            when {
                // Identity
                method == Method.POST && uri == "/identity/register" ->
                    handleIdentityRegister(session)
                // Only lowercase hex ids match, so an uppercase id falls through to the final 404
                // branch.
                method == Method.GET && uri.matches(Regex("/identity/[0-9a-f]+")) ->
                    handleIdentityGet(uri.substringAfterLast("/"))

                // Session
                method == Method.POST && uri == "/session/new" ->
                    handleSessionNew(session)
                // matches needs the whole path to fit, so "/session/42" yields id 42, and a digit
                // run too long for a Long gives null and a 404 through the early return out of
                // serve.
                method == Method.GET && uri.matches(Regex("/session/\\d+")) &&
                    !uri.contains("/events") && !uri.contains("/bodies") ->
                    handleSessionGet(uri.substringAfterLast("/").toLongOrNull() ?: return notFound())

                // Splitting "/session/7/event" on "/" gives ["", "session", "7", "event"], so
                // index 2 holds the session id.
                method == Method.POST && uri.matches(Regex("/session/\\d+/event")) ->
                    handleAddEvent(uri.split("/")[2].toLongOrNull() ?: return notFound(), session)

                // since_index comes from the query parameters; a missing or non-numeric value
                // reads as 0, meaning every event is returned.
                method == Method.GET && uri.matches(Regex("/session/\\d+/events.*")) ->
                    handleGetEvents(uri.split("/")[2].split("?")[0].toLongOrNull() ?: return notFound(),
                        session.parms["since_index"]?.toIntOrNull() ?: 0)

                method == Method.POST && uri.matches(Regex("/session/\\d+/body")) ->
                    handlePostBody(uri.split("/")[2].toLongOrNull() ?: return notFound(), session)

                // A missing recipient_id is passed on as an empty string rather than rejected.
                method == Method.GET && uri.matches(Regex("/session/\\d+/bodies.*")) ->
                    handleGetBodies(uri.split("/")[2].split("?")[0].toLongOrNull() ?: return notFound(),
                        session.parms["since_index"]?.toIntOrNull() ?: 0,
                        session.parms["recipient_id"] ?: "")

                // Inbox
                method == Method.GET && uri.matches(Regex("/inbox/[0-9a-f]+")) ->
                    handleInbox(uri.substringAfterLast("/"))

                // App update
                method == Method.GET && uri == "/app/version" ->
                    handleAppVersion()
                method == Method.GET && uri == "/app/amar.apk" ->
                    handleServeApk()

                // An unread body would be read as the next request on a kept-alive connection.
                else -> { readBody(session); notFound() }
            }
        } catch (e: Exception) {
            // Malformed JSON, bad hex or bad Base64 throw and end up here as a 500 carrying the
            // exception message.
            Log.e(TAG, "Error: ${e.message}", e)
            jsonResponse(Response.Status.INTERNAL_ERROR, mapOf("error" to (e.message ?: "unknown")))
        }
    }

    private fun handleIdentityRegister(session: IHTTPSession): Response {
        val body = readBody(session)
        // Gson decodes an untyped JSON object into a map whose numbers are Doubles, hence the
        // Number casts in the handlers.
        val req = gson.fromJson(body, Map::class.java)
        val nodeId = req["node_id"] as? String ?: return badRequest("node_id required")
        val publicKey = req["public_key"] as? String ?: return badRequest("public_key required")
        // A missing role defaults to "Patient", and a repeat registration of the same node_id
        // overwrites the stored key and role.
        val role = req["role"] as? String ?: "Patient"
        // node_id is SHA3-256(public_key)[0..8]: no other key can take an existing node_id.
        if (Sha3.hash256Hex(unhex(publicKey)).take(16) != nodeId) return badRequest("node_id does not match public_key")
        meshDao.upsertIdentity(nodeId, publicKey, role)
        return jsonResponse(Response.Status.CREATED, mapOf("node_id" to nodeId, "registered" to true))
    }

    private fun handleIdentityGet(nodeId: String): Response {
        val identity = meshDao.getIdentity(nodeId) ?: return notFound("identity not found")
        return jsonResponse(Response.Status.OK, identity)
    }

    private fun handleSessionNew(session: IHTTPSession): Response {
        val body = readBody(session)
        val req = gson.fromJson(body, Map::class.java)
        // The id arrives as a Double, so 12.7 becomes 12 and ids above 2^53 lose precision.
        val sessionId = (req["session_id"] as? Number)?.toLong() ?: return badRequest("session_id required")
        val initiator = req["initiator_node_id"] as? String ?: ""
        val peer = req["peer_node_id"] as? String
        // An id already in use gets 409 and leaves the stored session as it was.
        if (meshDao.sessionExists(sessionId)) return jsonResponse(Response.Status.CONFLICT, mapOf("error" to "session already exists"))
        val now = System.currentTimeMillis()
        meshDao.createSession(sessionId, "Active", initiator, peer, now)
        return jsonResponse(Response.Status.CREATED, mapOf("session_id" to sessionId, "state" to "Active", "created_at" to now))
    }

    private fun handleSessionGet(id: Long): Response {
        val s = meshDao.getSession(id) ?: return notFound("session not found")
        return jsonResponse(Response.Status.OK, s)
    }

    // One event at a time: the count read below becomes its dag_index and the next tip.
    @Synchronized
    private fun handleAddEvent(sessionId: Long, session: IHTTPSession): Response {
        val body = readBody(session)
        val req = gson.fromJson(body, Map::class.java)
        val eventBytes = req["event_bytes"] as? String ?: return badRequest("event_bytes required")
        val parentHash = req["parent_hash"] as? String ?: return badRequest("parent_hash required")
        val signature = req["signature"] as? String ?: return badRequest("signature required")
        val event = Base64.decode(eventBytes, Base64.NO_WRAP)
        // The sender is the node id carried inside the event itself, printed as lowercase hex to
        // match the stored identity key.
        val sender = EdutEvent.fromBytes(event).nodeId.joinToString("") { "%02x".format(it) }
        val publicKey = meshDao.getIdentity(sender)?.get("public_key") as? String
            ?: return jsonResponse(Status422, mapOf("error" to "sender not registered"))
        // The signature must cover the event bytes followed by the raw parent hash bytes, checked
        // with the sender's registered key.
        if (!EdutIdentity.verify(event + unhex(parentHash), Base64.decode(signature, Base64.NO_WRAP), unhex(publicKey)))
            return jsonResponse(Status422, mapOf("error" to "invalid signature"))
        // With three stored events at indices 0 to 2, the count 3 becomes this event's index and
        // the session's count becomes 4.
        val dagIndex = meshDao.getEventCount(sessionId)
        // The hash over event, parent and signature is stored with the event and returned as the
        // new tip.
        val selfHash = Sha3.hash256Hex(
            event + unhex(parentHash) +
            Base64.decode(signature, Base64.NO_WRAP)
        )
        meshDao.insertEvent(sessionId, dagIndex, eventBytes, parentHash, signature, selfHash)
        meshDao.updateSessionTip(sessionId, selfHash, dagIndex + 1)
        // Records the sender as a participant, the relation handleInbox looks up by node id.
        meshDao.addParticipant(sessionId, sender)
        return jsonResponse(Response.Status.OK, mapOf("session_id" to sessionId, "dag_index" to dagIndex, "tip" to selfHash, "state" to "Active"))
    }

    private fun handleGetEvents(sessionId: Long, sinceIndex: Int): Response {
        // Unlike the bodies route, an unknown session here gives 404 instead of an empty result.
        if (!meshDao.sessionExists(sessionId)) return notFound("session not found")
        val events = meshDao.getEvents(sessionId, sinceIndex)
        return jsonResponse(Response.Status.OK, mapOf("session_id" to sessionId, "since_index" to sinceIndex, "events" to events))
    }

    private fun handlePostBody(sessionId: Long, session: IHTTPSession): Response {
        val body = readBody(session)
        val req = gson.fromJson(body, Map::class.java)
        // Fields that are missing are stored as 0 or empty strings, and the session id is not
        // checked for existence.
        meshDao.insertBody(
            sessionId = sessionId,
            dagIndex = (req["dag_index"] as? Number)?.toInt() ?: 0,
            senderId = req["sender_id"] as? String ?: "",
            recipientId = req["recipient_id"] as? String ?: "",
            ciphertext = req["ciphertext"] as? String ?: "",
            nonce = req["nonce"] as? String ?: "",
        )
        return jsonResponse(Response.Status.CREATED, mapOf("ok" to true))
    }

    private fun handleGetBodies(sessionId: Long, sinceIndex: Int, recipientId: String): Response {
        // Filters by session, starting index and recipient, so each peer fetches only the bodies
        // addressed to it.
        val bodies = meshDao.getBodies(sessionId, sinceIndex, recipientId)
        return jsonResponse(Response.Status.OK, mapOf("session_id" to sessionId, "bodies" to bodies))
    }

    private fun handleInbox(nodeId: String): Response {
        val sessions = meshDao.getSessionsForParticipant(nodeId)
        return jsonResponse(Response.Status.OK, mapOf("node_id" to nodeId, "sessions" to sessions))
    }

    private fun handleAppVersion(): Response {
        @Suppress("DEPRECATION")
        val pInfo = try {
            // If the package lookup fails, pInfo stays null and the reply falls back to code 0 and
            // name "unknown".
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) { null }
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // On Android P and later the long version code is cut to an Int; earlier releases read
            // the deprecated int field.
            pInfo?.longVersionCode?.toInt() ?: 0
        else
            @Suppress("DEPRECATION") pInfo?.versionCode ?: 0
        val versionName = pInfo?.versionName ?: "unknown"
        return jsonResponse(Response.Status.OK, mapOf(
            "version_name" to versionName,
            "version_code" to versionCode,
            "url" to "/app/amar.apk",
            "notes" to "Actualización via mesh local",
            "required" to false,
        ))
    }

    private fun handleServeApk(): Response {
        // sourceDir is the path of the installed base package, so peers receive exactly the build
        // running here.
        val apkPath = context.applicationInfo.sourceDir
        val apkFile = File(apkPath)
        if (!apkFile.exists()) return notFound("APK not found")
        return newFixedLengthResponse(Response.Status.OK, "application/vnd.android.package-archive",
            apkFile.inputStream(), apkFile.length())
    }

    private fun readBody(session: IHTTPSession): String {
        val bodyMap = mutableMapOf<String, String>()
        // NanoHTTPD stores a non-form body under the "postData" key; parsing also drains it from
        // the connection.
        session.parseBody(bodyMap)
        return bodyMap["postData"] ?: ""
    }

    /**
     * A null data value serializes to the JSON literal null.
     */
    private fun jsonResponse(status: Response.IStatus, data: Any?): Response =
        newFixedLengthResponse(status, "application/json", gson.toJson(data))

    private fun notFound(msg: String = "not found") =
        jsonResponse(Response.Status.NOT_FOUND, mapOf("error" to msg))

    private fun badRequest(msg: String) =
        jsonResponse(Response.Status.BAD_REQUEST, mapOf("error" to msg))

    /**
     * Each two hex characters form one byte, so "0aff" becomes 0x0a and -1 (255 wrapped into a
     * signed byte); a non-hex character throws NumberFormatException.
     */
    private fun unhex(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** NanoHTTPD has no 422 in its Status enum; the relay answers a rejected event with it. */
    private object Status422 : Response.IStatus {
        override fun getDescription() = "422 Unprocessable Entity"
        // NanoHTTPD writes this number on the response status line, next to the description.
        override fun getRequestStatus() = 422
    }
}
