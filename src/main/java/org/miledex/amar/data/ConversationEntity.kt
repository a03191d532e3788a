/*
 * Maps one row of the conversations table per session_id. Constructor defaults give a new
 * conversation state "Init", a fixed default tip string, zero counters and creation-time
 * timestamps.
 */
package org.miledex.amar.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The defaultValue settings mirror the ALTER TABLE defaults in AmarDatabase's migrations, which
 * Room's schema check requires.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey @ColumnInfo(name = "session_id") val sessionId: Long,
    @ColumnInfo(name = "peer_node_id") val peerNodeId: String,
    @ColumnInfo(name = "peer_label") val peerLabel: String,
    val state: String = "Init",
    @ColumnInfo(name = "dag_tip") val dagTip: String = "0".repeat(64),
    @ColumnInfo(name = "last_sync_index", defaultValue = "0") val lastSyncIndex: Int = 0,
    @ColumnInfo(name = "sent_lamport", defaultValue = "0") val sentLamport: Long = 0,
    @ColumnInfo(name = "last_message_body", defaultValue = "''") val lastMessageBody: String = "",
    @ColumnInfo(name = "last_message_time", defaultValue = "0") val lastMessageTime: Long = 0,
    @ColumnInfo(name = "unread_count", defaultValue = "0") val unreadCount: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
)
