/*
 * Keeps mesh node identities, sessions, the per-session DAG of signed events, encrypted
 * per-recipient bodies and session participants in one SQLite database, and returns rows as
 * string-keyed maps. A session row comes first, and createSession also registers its initiator and
 * peer as participants, which getSessionsForParticipant joins on. Events and bodies are keyed by
 * session and dag_index and inserted with conflict-ignore, so resending an index keeps the first
 * row. A session's tip and event_count change only through updateSessionTip, apart from
 * insertEvent, so callers must keep them in step with stored events.
 */
package org.miledex.amar.mesh

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Native SQLite DAO for the mesh DAG store.
 *
 * Stores signed DAG events as TEXT.
 * All session, event, and participant data lives here.
 */
class MeshDao(context: Context) : SQLiteOpenHelper(context, "mesh.db", null, 1) {

    /**
     * Runs once when mesh.db is first created. The schema declares no foreign keys, so event, body
     * and participant rows can name a session_id that has no mesh_sessions row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE mesh_identities (
                node_id TEXT PRIMARY KEY,
                public_key TEXT NOT NULL,
                role TEXT NOT NULL DEFAULT 'Patient'
            )
        """)
        // The session_id INTEGER PRIMARY KEY aliases SQLite's rowid, and createSession always
        // supplies it explicitly rather than letting SQLite assign one.
        db.execSQL("""
            CREATE TABLE mesh_sessions (
                session_id INTEGER PRIMARY KEY,
                state TEXT NOT NULL DEFAULT 'Open',
                initiator_node_id TEXT,
                peer_node_id TEXT,
                tip TEXT NOT NULL DEFAULT '${"0".repeat(64)}',
                event_count INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL,
                synced INTEGER NOT NULL DEFAULT 0
            )
        """)
        // The composite key allows exactly one event per DAG position in a session. Nothing in
        // this class checks that parent_hash equals the previous event's self_hash.
        db.execSQL("""
            CREATE TABLE mesh_events (
                session_id INTEGER NOT NULL,
                dag_index INTEGER NOT NULL,
                event_bytes TEXT NOT NULL,
                parent_hash TEXT NOT NULL,
                signature TEXT NOT NULL,
                self_hash TEXT NOT NULL,
                PRIMARY KEY (session_id, dag_index)
            )
        """)
        db.execSQL("""
            CREATE TABLE mesh_participants (
                session_id INTEGER NOT NULL,
                node_id TEXT NOT NULL,
                PRIMARY KEY (session_id, node_id)
            )
        """)
        // Bodies share the events' key and that key leaves out recipient_id, so each dag_index
        // holds one body. A second body for another recipient at the same index is dropped by
        // insertBody.
        db.execSQL("""
            CREATE TABLE mesh_bodies (
                session_id INTEGER NOT NULL,
                dag_index INTEGER NOT NULL,
                sender_id TEXT NOT NULL,
                recipient_id TEXT NOT NULL,
                ciphertext TEXT NOT NULL,
                nonce TEXT NOT NULL,
                PRIMARY KEY (session_id, dag_index)
            )
        """)
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}

    // ── Identity ──

    fun upsertIdentity(nodeId: String, publicKey: String, role: String) {
        // With CONFLICT_REPLACE, an existing row with this node_id is deleted and a new one is
        // inserted. All three columns are therefore overwritten, and role's column default never
        // applies here.
        writableDatabase.insertWithOnConflict("mesh_identities", null, ContentValues().apply {
            put("node_id", nodeId)
            put("public_key", publicKey)
            put("role", role)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns null for an unknown node_id, and otherwise a map with the three columns.
     */
    fun getIdentity(nodeId: String): Map<String, Any?>? {
        readableDatabase.rawQuery(
            "SELECT node_id, public_key, role FROM mesh_identities WHERE node_id = ?",
            arrayOf(nodeId)
        ).use { c ->
            return if (c.moveToFirst()) mapOf(
                "node_id" to c.getString(0), "public_key" to c.getString(1), "role" to c.getString(2)
            ) else null
        }
    }

    // ── Sessions ──

    fun sessionExists(sessionId: Long): Boolean {
        // Checks only whether a row exists. The Long is bound as text, and SQLite's INTEGER
        // affinity lets it match the stored number.
        readableDatabase.rawQuery(
            "SELECT 1 FROM mesh_sessions WHERE session_id = ?", arrayOf(sessionId.toString())
        ).use { return it.moveToFirst() }
    }

    fun createSession(sessionId: Long, state: String, initiator: String, peer: String?, createdAt: Long) {
        // If session_id already exists, insert returns -1 instead of throwing. That result is
        // ignored, so the participant inserts below still run.
        writableDatabase.insert("mesh_sessions", null, ContentValues().apply {
            put("session_id", sessionId)
            put("state", state)
            put("initiator_node_id", initiator)
            put("peer_node_id", peer)
            put("created_at", createdAt)
        })
        // An empty initiator is not registered, and a null or empty peer is skipped, so a session
        // can have zero, one or two participants at creation.
        if (initiator.isNotEmpty()) addParticipant(sessionId, initiator)
        if (!peer.isNullOrEmpty()) addParticipant(sessionId, peer)
    }

    fun getSession(sessionId: Long): Map<String, Any?>? {
        // Returns null for a missing session. The tip is not read here, and the parties come from
        // getSessionParties.
        readableDatabase.rawQuery(
            "SELECT session_id, state, event_count, created_at FROM mesh_sessions WHERE session_id = ?",
            arrayOf(sessionId.toString())
        ).use { c ->
            return if (c.moveToFirst()) mapOf(
                "session_id" to c.getLong(0), "state" to c.getString(1),
                "event_count" to c.getInt(2), "created_at" to c.getLong(3)
            ) else null
        }
    }

    /** initiator_node_id and peer_node_id of a session, which getSession leaves out. */
    fun getSessionParties(sessionId: Long): Map<String, Any?>? {
        readableDatabase.rawQuery(
            "SELECT initiator_node_id, peer_node_id FROM mesh_sessions WHERE session_id = ?",
            arrayOf(sessionId.toString())
        ).use { c ->
            return if (c.moveToFirst()) mapOf("initiator_node_id" to c.getString(0), "peer_node_id" to c.getString(1)) else null
        }
    }

    /**
     * Writes both values exactly as given, because eventCount is not computed from mesh_events.
     * For a session_id with no row, nothing changes.
     */
    fun updateSessionTip(sessionId: Long, tip: String, eventCount: Int) {
        writableDatabase.execSQL(
            "UPDATE mesh_sessions SET tip = ?, event_count = ? WHERE session_id = ?",
            arrayOf(tip, eventCount, sessionId)
        )
    }

    /**
     * Returns 0 both for a missing session and for a session with no recorded events, so callers
     * cannot tell the two apart.
     */
    fun getEventCount(sessionId: Long): Int {
        readableDatabase.rawQuery(
            "SELECT event_count FROM mesh_sessions WHERE session_id = ?", arrayOf(sessionId.toString())
        ).use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    // ── Events ──

    fun insertEvent(sessionId: Long, dagIndex: Int, eventBytes: String, parentHash: String, signature: String, selfHash: String) {
        // A duplicate (session_id, dag_index) is silently ignored and the first stored event
        // stays, which makes re-receiving an event harmless.
        writableDatabase.insertWithOnConflict("mesh_events", null, ContentValues().apply {
            put("session_id", sessionId); put("dag_index", dagIndex)
            put("event_bytes", eventBytes); put("parent_hash", parentHash)
            put("signature", signature); put("self_hash", selfHash)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * sinceIndex is inclusive. For example, with indices 0 to 5 stored and sinceIndex 3, this
     * returns events 3, 4 and 5 in ascending order.
     */
    fun getEvents(sessionId: Long, sinceIndex: Int): List<Map<String, Any?>> {
        val events = mutableListOf<Map<String, Any?>>()
        readableDatabase.rawQuery(
            "SELECT dag_index, event_bytes, parent_hash, signature, self_hash FROM mesh_events WHERE session_id = ? AND dag_index >= ? ORDER BY dag_index",
            arrayOf(sessionId.toString(), sinceIndex.toString())
        ).use { c ->
            while (c.moveToNext()) events.add(mapOf(
                "dag_index" to c.getInt(0), "event_bytes" to c.getString(1),
                "parent_hash" to c.getString(2), "signature" to c.getString(3),
                "self_hash" to c.getString(4)
            ))
        }
        return events
    }

    // ── Participants ──

    fun addParticipant(sessionId: Long, nodeId: String) {
        writableDatabase.insertWithOnConflict("mesh_participants", null, ContentValues().apply {
            put("session_id", sessionId); put("node_id", nodeId)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Because the participants key is (session_id, node_id), each session appears at most once for
     * a node. There is no ORDER BY, so the row order is unspecified.
     */
    fun getSessionsForParticipant(nodeId: String): List<Map<String, Any?>> {
        val sessions = mutableListOf<Map<String, Any?>>()
        readableDatabase.rawQuery("""
            SELECT s.session_id, s.state, s.created_at, s.event_count
            FROM mesh_sessions s
            JOIN mesh_participants p ON s.session_id = p.session_id
            WHERE p.node_id = ?
        """, arrayOf(nodeId)).use { c ->
            while (c.moveToNext()) sessions.add(mapOf(
                "session_id" to c.getLong(0), "state" to c.getString(1),
                "created_at" to c.getLong(2), "event_count" to c.getInt(3)
            ))
        }
        return sessions
    }

    // ── Encrypted Bodies ──

    fun insertBody(sessionId: Long, dagIndex: Int, senderId: String, recipientId: String, ciphertext: String, nonce: String) {
        // As with events, a duplicate (session_id, dag_index) is ignored whatever the sender or
        // recipient.
        writableDatabase.insertWithOnConflict("mesh_bodies", null, ContentValues().apply {
            put("session_id", sessionId); put("dag_index", dagIndex)
            put("sender_id", senderId); put("recipient_id", recipientId)
            put("ciphertext", ciphertext); put("nonce", nonce)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Returns only bodies addressed to recipientId, from sinceIndex inclusive and in dag_index
     * order. recipient_id itself is left out of the maps.
     */
    fun getBodies(sessionId: Long, sinceIndex: Int, recipientId: String): List<Map<String, Any?>> {
        val bodies = mutableListOf<Map<String, Any?>>()
        readableDatabase.rawQuery(
            "SELECT dag_index, sender_id, ciphertext, nonce FROM mesh_bodies WHERE session_id = ? AND dag_index >= ? AND recipient_id = ? ORDER BY dag_index",
            arrayOf(sessionId.toString(), sinceIndex.toString(), recipientId)
        ).use { c ->
            while (c.moveToNext()) bodies.add(mapOf(
                "dag_index" to c.getInt(0), "sender_id" to c.getString(1),
                "ciphertext" to c.getString(2), "nonce" to c.getString(3)
            ))
        }
        return bodies
    }

    // ── Sync ──

    fun getUnsyncedSessions(): List<Long> {
        val ids = mutableListOf<Long>()
        // Every newly created session starts with synced 0, so it is listed here until markSynced
        // is called for it.
        readableDatabase.rawQuery("SELECT session_id FROM mesh_sessions WHERE synced = 0", null).use {
            while (it.moveToNext()) ids.add(it.getLong(0))
        }
        return ids
    }

    fun markSynced(sessionId: Long) {
        // updateSessionTip never resets synced, so events added after this call do not bring the
        // session back into getUnsyncedSessions.
        writableDatabase.execSQL("UPDATE mesh_sessions SET synced = 1 WHERE session_id = ?", arrayOf(sessionId))
    }
}
