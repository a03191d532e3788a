package org.miledex.amar.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The session_id index lets queries that filter by session avoid scanning the whole table.
 */
@Entity(
    tableName = "messages",
    indices = [Index(value = ["session_id"])],
)
data class MessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "session_id") val sessionId: Long,
    val direction: String,
    val body: String,
    val bodyHash: String,
    @ColumnInfo(name = "dag_index") val dagIndex: Int = -1,
    @ColumnInfo(name = "timestamp_ms") val timestamp: Long = System.currentTimeMillis(), // Unix ms
    val senderNodeId: String,
    @ColumnInfo(name = "message_type") val messageType: String = "text",
    val status: String = "sent",
)
