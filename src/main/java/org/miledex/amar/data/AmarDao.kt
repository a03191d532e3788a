/*
 * Defines the Room DAO for six tables: conversations, messages, pending bodies, ratchet state,
 * skipped keys and local prekeys. The Flow queries re-emit their whole result whenever their table
 * changes, while the suspend queries run once. A session's rows are tied together by session_id,
 * and message rows are found by session_id plus dag_index. Pending bodies form a retry queue: read
 * the due rows, then either delete a row or push back its retry time. Parameters that default to
 * System.currentTimeMillis() use the caller's clock in milliseconds.
 */
package org.miledex.amar.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AmarDao {

    // ── Conversations ─────────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConversation(conversation: ConversationEntity)

    /**
     * Matches on the primary key session_id and only changes an existing row. Unlike the REPLACE
     * insert above, it never creates a row.
     */
    @Update
    suspend fun updateConversation(conversation: ConversationEntity)

    /**
     * The list is ordered newest updated_at first. updateConversationState and updateSyncIndex
     * bump updated_at, so they move a row to the top. updateLastMessage, incrementUnread,
     * updateLamport and the rename queries leave updated_at alone, so they do not reorder the
     * list.
     */
    @Query("SELECT * FROM conversations ORDER BY updated_at DESC")
    fun observeConversations(): Flow<List<ConversationEntity>>

    /**
     * The states are compared as literal, case-sensitive strings. Any other state, including the
     * entity default "Init", is left out.
     */
    @Query("SELECT * FROM conversations WHERE state IN ('Active', 'Closing')")
    suspend fun getActiveConversations(): List<ConversationEntity>

    /**
     * Returns null when no row has this session_id.
     */
    @Query("SELECT * FROM conversations WHERE session_id = :sessionId")
    suspend fun getConversation(sessionId: Long): ConversationEntity?

    @Query("UPDATE conversations SET state = :state, dag_tip = :tip, updated_at = :now WHERE session_id = :sessionId")
    suspend fun updateConversationState(sessionId: Long, state: String, tip: String, now: Long = System.currentTimeMillis())

    /**
     * Writes the sync index and updated_at in one statement, so a sync step also moves the
     * conversation up in observeConversations.
     */
    @Query("UPDATE conversations SET last_sync_index = :index, updated_at = :now WHERE session_id = :sessionId")
    suspend fun updateSyncIndex(sessionId: Long, index: Int, now: Long = System.currentTimeMillis())

    /**
     * Only sent_lamport changes; updated_at is not touched.
     */
    @Query("UPDATE conversations SET sent_lamport = :lamport WHERE session_id = :sessionId")
    suspend fun updateLamport(sessionId: Long, lamport: Long)

    /**
     * Sets the preview text and its time but not updated_at. A new message alone therefore does
     * not reorder observeConversations.
     */
    @Query("UPDATE conversations SET last_message_body = :body, last_message_time = :time WHERE session_id = :sessionId")
    suspend fun updateLastMessage(sessionId: Long, body: String, time: Long = System.currentTimeMillis())

    /**
     * The addition happens inside SQL, so two concurrent calls each add their count instead of one
     * overwriting the other. For example, 3 plus two default calls gives 5.
     */
    @Query("UPDATE conversations SET unread_count = unread_count + :count WHERE session_id = :sessionId")
    suspend fun incrementUnread(sessionId: Long, count: Int = 1)

    /**
     * Resets the counter to zero whatever its current value.
     */
    @Query("UPDATE conversations SET unread_count = 0 WHERE session_id = :sessionId")
    suspend fun clearUnread(sessionId: Long)

    /**
     * Renames the single session row.
     */
    @Query("UPDATE conversations SET peer_label = :label WHERE session_id = :sessionId")
    suspend fun renameConversation(sessionId: Long, label: String)

    /**
     * Renames every session with this peer_node_id, so all conversations with one peer end up
     * sharing the label.
     */
    @Query("UPDATE conversations SET peer_label = :label WHERE peer_node_id = :peerNodeId")
    suspend fun renameAllForPeer(peerNodeId: String, label: String)

    /**
     * Picks the conversation with this peer that was updated most recently. Returns null if the
     * peer has none.
     */
    @Query("SELECT * FROM conversations WHERE peer_node_id = :peerNodeId ORDER BY updated_at DESC LIMIT 1")
    suspend fun getLatestConversationWith(peerNodeId: String): ConversationEntity?

    @Query("SELECT COUNT(*) FROM conversations WHERE peer_node_id = :peerNodeId")
    suspend fun countConversationsWith(peerNodeId: String): Int

    // ── Messages ──────────────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMessage(message: MessageEntity): Long

    /**
     * Re-emits the session's full message list, oldest timestamp_ms first, on any change to the
     * messages table.
     */
    @Query("SELECT * FROM messages WHERE session_id = :sessionId ORDER BY timestamp_ms ASC")
    fun observeMessages(sessionId: Long): Flow<List<MessageEntity>>

    /**
     * One-shot snapshot, in the same order as observeMessages.
     */
    @Query("SELECT * FROM messages WHERE session_id = :sessionId ORDER BY timestamp_ms ASC")
    suspend fun getMessages(sessionId: Long): List<MessageEntity>

    /**
     * Matches on session and dag_index only, so rows of any direction with that index are changed.
     */
    @Query("UPDATE messages SET message_type = :type WHERE session_id = :sessionId AND dag_index = :dagIndex")
    suspend fun updateMessageType(sessionId: Long, dagIndex: Int, type: String)

    /**
     * Like updateMessageType, this matches rows of any direction that share the session and
     * dag_index.
     */
    @Query("UPDATE messages SET body = :body WHERE session_id = :sessionId AND dag_index = :dagIndex")
    suspend fun updateMessageBody(sessionId: Long, dagIndex: Int, body: String)

    /**
     * LIMIT 1 yields a single body even when several rows share the index. Returns null when there
     * is no match.
     */
    @Query("SELECT body FROM messages WHERE session_id = :sessionId AND dag_index = :dagIndex LIMIT 1")
    suspend fun getMessageBody(sessionId: Long, dagIndex: Int): String?

    @Query("SELECT COUNT(*) FROM messages WHERE session_id = :sessionId AND dag_index = :dagIndex AND direction = :direction")
    suspend fun messageExists(sessionId: Long, dagIndex: Int, direction: String): Int

    /**
     * Only rows with direction 'sent' are changed, so received rows keep their status.
     */
    @Query("UPDATE messages SET status = :status WHERE session_id = :sessionId AND dag_index = :dagIndex AND direction = 'sent'")
    suspend fun updateMessageStatus(sessionId: Long, dagIndex: Int, status: String)

    // ── Pending bodies ────────────────────────────────────────────────────────
    @Insert
    suspend fun insertPendingBody(body: PendingBodyEntity): Long

    /**
     * A row is due once next_retry_at is at or before now, and due rows come oldest created_at
     * first. A row whose next_retry_at is 0 is due at once.
     */
    @Query("SELECT * FROM pending_bodies WHERE next_retry_at <= :now ORDER BY created_at ASC")
    suspend fun getPendingBodies(now: Long = System.currentTimeMillis()): List<PendingBodyEntity>

    /** Assigns the DAG index to a stored message */
    @Query("UPDATE messages SET dag_index = :dagIndex WHERE id = :id")
    suspend fun confirmMessage(id: Long, dagIndex: Int)

    /**
     * Deleting an id that is not present changes nothing.
     */
    @Query("DELETE FROM pending_bodies WHERE id = :id")
    suspend fun deletePendingBody(id: Long)

    /**
     * Adds one to retry_count inside SQL and stores the caller's next time. For example, a row at
     * retry_count 2 becomes 3 and is skipped by getPendingBodies until now reaches nextRetryAt.
     */
    @Query("UPDATE pending_bodies SET retry_count = retry_count + 1, next_retry_at = :nextRetryAt WHERE id = :id")
    suspend fun updatePendingBodyRetry(id: Long, nextRetryAt: Long)

    /** Remove entries older than 24 h regardless of retry count */
    @Query("DELETE FROM pending_bodies WHERE created_at < (CAST(strftime('%s', 'now') AS INTEGER) * 1000 - 86400000)")
    suspend fun deleteStalePendingBodies()

    /**
     * Counts every queued row, whether or not it is due yet.
     */
    @Query("SELECT COUNT(*) FROM pending_bodies")
    suspend fun pendingBodyCount(): Int

    // ── Ratchet state ─────────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveRatchetState(state: RatchetStateEntity)

    /**
     * Returns null when the session has no stored state.
     */
    @Query("SELECT * FROM ratchet_states WHERE session_id = :sessionId")
    suspend fun getRatchetState(sessionId: Long): RatchetStateEntity?

    @Query("DELETE FROM ratchet_states WHERE session_id = :sessionId")
    suspend fun deleteRatchetState(sessionId: Long)

    // ── Skipped message keys ──────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSkippedKey(key: SkippedKeyEntity)

    /**
     * The three columns form the table's composite primary key, so at most one row matches.
     */
    @Query("SELECT * FROM skipped_keys WHERE session_id = :sessionId AND dh_pub_hex = :dhPubHex AND msg_number = :msgNumber")
    suspend fun getSkippedKey(sessionId: Long, dhPubHex: String, msgNumber: Int): SkippedKeyEntity?

    @Query("DELETE FROM skipped_keys WHERE session_id = :sessionId AND dh_pub_hex = :dhPubHex AND msg_number = :msgNumber")
    suspend fun deleteSkippedKey(sessionId: Long, dhPubHex: String, msgNumber: Int)

    /**
     * Applies across all sessions, and olderThan must use the same unit as the stored created_at.
     */
    @Query("DELETE FROM skipped_keys WHERE created_at < :olderThan")
    suspend fun pruneOldSkippedKeys(olderThan: Long)

    /**
     * Clears every skipped key of the session, whatever its dh_pub_hex.
     */
    @Query("DELETE FROM skipped_keys WHERE session_id = :sessionId")
    suspend fun deleteSkippedKeysForSession(sessionId: Long)

    /**
     * Has no ORDER BY, so callers must not rely on the row order.
     */
    @Query("SELECT * FROM skipped_keys WHERE session_id = :sessionId")
    suspend fun getSkippedKeysForSession(sessionId: Long): List<SkippedKeyEntity>

    // ── Local prekeys ─────────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveLocalPrekey(prekey: LocalPrekeyEntity)

    /**
     * Returns only 'opk' rows with consumed = 0, oldest first.
     */
    @Query("SELECT * FROM local_prekeys WHERE key_type = 'opk' AND consumed = 0 ORDER BY created_at ASC")
    suspend fun getAvailableOpks(): List<LocalPrekeyEntity>

    /**
     * Returns the newest 'spk' by created_at; older 'spk' rows stay in the table. Returns null
     * when there is none.
     */
    @Query("SELECT * FROM local_prekeys WHERE key_type = 'spk' ORDER BY created_at DESC LIMIT 1")
    suspend fun getCurrentSpk(): LocalPrekeyEntity?

    /** Look up a specific prekey by type and ID */
    @Query("SELECT * FROM local_prekeys WHERE key_id = :keyId AND key_type = :keyType LIMIT 1")
    suspend fun getLocalPrekey(keyId: Int, keyType: String): LocalPrekeyEntity?

    @Query("UPDATE local_prekeys SET consumed = 1 WHERE key_id = :keyId")
    suspend fun markOpkConsumed(keyId: Int)

    /**
     * Removes only consumed 'opk' rows; unconsumed ones and all 'spk' rows are kept.
     */
    @Query("DELETE FROM local_prekeys WHERE key_type = 'opk' AND consumed = 1")
    suspend fun deleteConsumedOpks()
}
