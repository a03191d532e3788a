/*
 * Handles each HTTP request under a lock on the server object, which WebSocket open and close also
 * take, so the maps of identities, sessions, prekeys, directory entries and sockets are only
 * changed by one thread at a time. A request becomes a "METHOD path" string with any trailing
 * slash removed, and route tries its regexes in order; the first full match answers, and a request
 * that matches none gets 404. An exception anywhere, such as a missing field or a wrong type in
 * the JSON body, turns into a 400 reply carrying its message. Rejected events get 422 instead. A
 * session must be created before events can be posted to it, and each accepted sender is added to
 * its participants, so later events are pushed to that sender too.
 */
package org.miledex.stubs

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.util.Base64
import java.util.UUID
import org.miledex.edut.EdutEvent
import org.miledex.edut.EdutNode
import org.miledex.edut.crypto.Sha3

/**
 * Stand-in for the edut-server (the relay the app talks to), for tests and local runs: every
 * route of EDUT-API.md, in memory, on 127.0.0.1, with the routes and JSON shapes of EdutClient and
 * MeshServer. An event is accepted only when parent_hash is the session's tip and its Ed25519
 * signature verifies against the sender's registered key; /ws/{node_id} pushes new events to the
 * session's other participants.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=org.miledex.stubs.EdutServerStubKt -Dexec.arguments=8787[,version_name,version_code]
 * (exec.arguments, not exec.args: exec.args would also replace the aapt step's arguments).
 */
class EdutServerStub(
    port: Int,
    private val versionName: String = System.getProperty("edut.version.name", "1.0"),
    private val versionCode: Int = System.getProperty("edut.version.code", "1").toInt(),
) : NanoWSD("127.0.0.1", port) {

    private class Identity(val publicKey: String, val role: String)
    private class Session(val id: Long, val createdAt: Long) {
        var state = "Active"
        var tip: ByteArray = EdutNode.GENESIS_PARENT
        val uuid = UUID.randomUUID().toString()
        val nodes = mutableListOf<EdutNode>()
        val participants = linkedSetOf<String>()
        val bodies = mutableListOf<Map<String, Any?>>()
        val blobs = mutableMapOf<String, Map<String, Any?>>()
    }
    private class Prekeys(val spk: Map<String, Any?>, val opks: ArrayDeque<Map<String, Any?>>)
    private class Entry(val id: Long, val nodeId: String, val name: String, val specialty: String,
                        val description: String, val expiresAt: Long)

    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val identities = HashMap<String, Identity>()
    private val sessions = HashMap<Long, Session>()
    private val prekeys = HashMap<String, Prekeys>()
    private val directory = mutableListOf<Entry>()
    private val sockets = HashMap<String, MutableSet<WebSocket>>()

    override fun serveHttp(session: IHTTPSession): Response = synchronized(this) {
        try {
            val files = HashMap<String, String>()
            if (session.method == Method.POST) session.parseBody(files)
            @Suppress("UNCHECKED_CAST")
            val body = (gson.fromJson(files["postData"] ?: "{}", Map::class.java) ?: emptyMap<String, Any?>()) as Map<String, Any?>
            route("${session.method} ${session.uri.trimEnd('/')}", body, session.parms)
        } catch (e: Exception) {
            reply(Response.Status.BAD_REQUEST, mapOf("error" to (e.message ?: e.toString())))
        }
    }

    private fun route(r: String, b: Map<String, Any?>, q: Map<String, String>): Response {
        fun m(re: String) = Regex(re).matchEntire(r)?.groupValues
        fun sess(id: String) = sessions[id.toLong()]
        m("POST /identity/register")?.let { return register(b) }
        m("GET /identity/(\\w+)")?.let { (_, id) ->
            val i = identities[id] ?: return notFound()
            return ok(mapOf("node_id" to id, "public_key" to i.publicKey, "role" to i.role))
        }
        m("POST /session/new")?.let { return newSession(b) }
        m("GET /session/(\\d+)")?.let { (_, id) -> return sess(id)?.let { ok(state(it)) } ?: notFound() }
        m("POST /session/(\\d+)/event")?.let { (_, id) -> return sess(id)?.let { addEvent(it, b) } ?: notFound() }
        m("GET /session/(\\d+)/events")?.let { (_, id) ->
            val s = sess(id) ?: return notFound()
            val since = q["since_index"]?.toInt() ?: 0
            return ok(mapOf("session_id" to s.id, "since_index" to since, "events" to s.nodes.withIndex().drop(since).map { (i, n) ->
                mapOf("dag_index" to i, "event_bytes" to b64(n.event.toBytes()), "parent_hash" to hex(n.parentHash),
                    "signature" to b64(n.signature), "self_hash" to hex(n.selfHash))
            }))
        }
        m("POST /session/(\\d+)/body")?.let { (_, id) ->
            val s = sess(id) ?: return notFound()
            s.bodies += b
            return reply(Response.Status.CREATED, mapOf("ok" to true))
        }
        m("GET /session/(\\d+)/bodies")?.let { (_, id) ->
            val s = sess(id) ?: return notFound()
            val since = q["since_index"]?.toLong() ?: 0L
            return ok(mapOf("session_id" to s.id, "bodies" to s.bodies.filter {
                (it["dag_index"] as Number).toLong() >= since && it["recipient_id"] == q["recipient_id"]
            }.sortedBy { (it["dag_index"] as Number).toLong() }))
        }
        m("POST /session/(\\d+)/seal")?.let { (_, id) ->
            val s = sess(id) ?: return notFound()
            s.state = "Sealed"
            return ok(mapOf("session_id" to s.id, "session_uuid" to s.uuid, "tip" to hex(s.tip),
                "state" to s.state, "event_count" to s.nodes.size))
        }
        m("GET /session/(\\d+)/verify")?.let { (_, id) -> return sess(id)?.let { verify(it) } ?: notFound() }
        m("POST /session/(\\d+)/blob")?.let { (_, id) ->
            val s = sess(id) ?: return notFound()
            s.blobs[b["blob_id"] as String] = b
            return reply(Response.Status.CREATED, mapOf("blob_id" to b["blob_id"]))
        }
        m("GET /session/(\\d+)/blob/([\\w-]+)")?.let { (_, id, blob) ->
            return sess(id)?.blobs?.get(blob)?.let { ok(it) } ?: notFound()
        }
        m("GET /inbox/(\\w+)")?.let { (_, node) ->
            return ok(mapOf("node_id" to node, "sessions" to sessions.values.filter { node in it.participants }.map {
                mapOf("session_id" to it.id, "state" to it.state, "created_at" to it.createdAt, "event_count" to it.nodes.size)
            }))
        }
        m("POST /prekeys/upload")?.let {
            @Suppress("UNCHECKED_CAST")
            val opks = (b["opks"] as? List<Map<String, Any?>>).orEmpty()
            prekeys[b["node_id"] as String] = Prekeys(b - "opks" - "node_id", ArrayDeque(opks))
            return reply(Response.Status.CREATED, mapOf("count" to opks.size))
        }
        m("GET /prekeys/(\\w+)/count")?.let { (_, node) -> return ok(mapOf("count" to (prekeys[node]?.opks?.size ?: 0))) }
        m("GET /prekeys/(\\w+)/bundle")?.let { (_, node) ->
            val p = prekeys[node] ?: return notFound()
            val i = identities[node] ?: return notFound()
            // A one-time prekey is handed out once.
            return ok(p.spk + (p.opks.removeFirstOrNull() ?: emptyMap()) + ("identity_pub" to i.publicKey))
        }
        m("POST /directory/publish")?.let {
            val e = Entry(directory.size + 1L, b["node_id"] as String, b["display_name"] as String, b["specialty"] as String,
                b["description"] as? String ?: "", now() + (b["ttl_minutes"] as Number).toLong() * 60_000)
            directory += e
            return reply(Response.Status.CREATED, mapOf("entry_id" to e.id, "expires_at" to e.expiresAt))
        }
        m("GET /directory/search")?.let {
            val text = q["q"].orEmpty()
            val spec = q["specialty"].orEmpty()
            val found = live().filter {
                (spec.isEmpty() || it.specialty.equals(spec, true)) &&
                    listOf(it.name, it.specialty, it.description).any { f -> f.contains(text, true) }
            }.map {
                mapOf("entry_id" to it.id, "display_name" to it.name, "specialty" to it.specialty, "description" to it.description,
                    "available" to true, "ttl_remaining_minutes" to (it.expiresAt - now()) / 60_000)
            }
            return ok(mapOf("entries" to found, "total" to found.size))
        }
        m("GET /directory/specialties")?.let { return ok(mapOf("specialties" to live().map { it.specialty }.distinct().sorted())) }
        m("POST /directory/connect")?.let {
            val id = (b["entry_id"] as Number).toLong()
            val e = live().firstOrNull { it.id == id } ?: return notFound()
            return ok(mapOf("disposable_node_id" to e.nodeId))
        }
        m("GET /app/version")?.let {
            return ok(mapOf("version_name" to versionName, "version_code" to versionCode, "url" to "/app/amar.apk",
                "notes" to "", "required" to false))
        }
        return notFound()
    }

    private fun register(b: Map<String, Any?>): Response {
        val nodeId = b["node_id"] as String
        val publicKey = b["public_key"] as String
        // node_id = SHA3-256(public_key)[0..8]
        if (hex(Sha3.hash256Bytes(unhex(publicKey)).copyOf(8)) != nodeId)
            return reply(Response.Status.BAD_REQUEST, mapOf("error" to "node_id does not match public_key"))
        identities[nodeId] = Identity(publicKey, b["role"] as? String ?: "Patient")
        return reply(Response.Status.CREATED, mapOf("node_id" to nodeId, "registered" to true))
    }

    private fun newSession(b: Map<String, Any?>): Response {
        val id = (b["session_id"] as Number).toLong()
        if (id in sessions) return reply(Response.Status.CONFLICT, mapOf("error" to "session already exists"))
        val s = Session(id, now())
        listOf(b["initiator_node_id"], b["peer_node_id"]).forEach { if (it is String && it.isNotEmpty()) s.participants += it }
        sessions[id] = s
        return reply(Response.Status.CREATED, mapOf("session_id" to id, "state" to s.state, "created_at" to s.createdAt))
    }

    private fun state(s: Session): Map<String, Any?> {
        fun withRole(role: String) = s.participants.firstOrNull { identities[it]?.role == role }
        return mapOf("session_id" to s.id, "state" to s.state, "event_count" to s.nodes.size, "created_at" to s.createdAt,
            "medic_node_id" to withRole("Medic"), "patient_node_id" to withRole("Patient"))
    }

    private fun addEvent(s: Session, b: Map<String, Any?>): Response {
        val node = runCatching {
            val ev = unb64(b["event_bytes"] as String)
            val parent = unhex(b["parent_hash"] as String)
            val sig = unb64(b["signature"] as String)
            EdutNode(EdutEvent.fromBytes(ev), parent, sig, EdutNode.computeHash(ev, parent, sig))
        }.getOrNull() ?: return unprocessable("malformed event")
        val sender = hex(node.event.nodeId)
        if (!node.parentHash.contentEquals(s.tip)) return unprocessable("Hash del padre no coincide con el tip")
        val key = identities[sender]?.publicKey ?: return unprocessable("sender not registered")
        if (!node.verify(unhex(key))) return unprocessable("invalid signature")
        s.nodes += node
        s.tip = node.selfHash
        s.participants += sender
        val dagIndex = s.nodes.size - 1
        val push = gson.toJson(mapOf("type" to "new_event", "session_id" to s.id, "dag_index" to dagIndex))
        (s.participants - sender).forEach { p -> sockets[p]?.toList()?.forEach { runCatching { it.send(push) } } }
        return ok(mapOf("session_id" to s.id, "dag_index" to dagIndex, "tip" to hex(s.tip), "state" to s.state))
    }

    /** Re-checks the whole chain from genesis against the registered keys. */
    private fun verify(s: Session): Response {
        var parent = EdutNode.GENESIS_PARENT
        val valid = s.nodes.all { n ->
            val key = identities[hex(n.event.nodeId)]?.publicKey
            (n.parentHash.contentEquals(parent) && key != null && n.verify(unhex(key))).also { parent = n.selfHash }
        }
        return ok(mapOf("valid" to valid, "event_count" to s.nodes.size, "tip" to hex(s.tip)))
    }

    override fun openWebSocket(handshake: IHTTPSession): WebSocket {
        val nodeId = handshake.uri.trimEnd('/').substringAfterLast("/")
        return object : WebSocket(handshake) {
            override fun onOpen() { synchronized(this@EdutServerStub) { sockets.getOrPut(nodeId) { mutableSetOf() } += this } }
            override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
                synchronized(this@EdutServerStub) { sockets[nodeId]?.remove(this) }
            }
            override fun onMessage(message: WebSocketFrame) {}
            override fun onPong(pong: WebSocketFrame) {}
            override fun onException(exception: IOException) {}
        }
    }

    private fun live() = directory.filter { it.expiresAt > now() }
    private fun now() = System.currentTimeMillis()
    private fun ok(data: Any?) = reply(Response.Status.OK, data)
    private fun notFound() = reply(Response.Status.NOT_FOUND, mapOf("error" to "not found"))
    private fun unprocessable(msg: String) = reply(Status422, mapOf("error" to msg))
    private fun reply(status: Response.IStatus, data: Any?): Response =
        newFixedLengthResponse(status, "application/json", gson.toJson(data))

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    private fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

    /** NanoHTTPD 2.3.1 has no 422 in its Status enum. */
    private object Status422 : Response.IStatus {
        override fun getDescription() = "422 Unprocessable Entity"
        override fun getRequestStatus() = 422
    }
}

/** args: port (default 8787), version_name, version_code. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8787
    val stub = args.getOrNull(2)?.let { EdutServerStub(port, args[1], it.toInt()) } ?: EdutServerStub(port)
    stub.start(0, false)
    println("edut-server stub on http://127.0.0.1:$port")
}
