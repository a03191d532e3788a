package org.miledex.amar.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The sessionId index keeps per-session lookups from scanning the whole table.
 */
@Entity(
    tableName = "messages",
    indices = [Index(value = ["sessionId"])],
)
/**
 * An id of 0 lets Room assign the key on insert.
 */
data class MessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val sessionId: Long,
    val direction: String,
    val body: String,
    val bodyHash: String,
    val dagIndex: Int = -1,
    val timestamp: Long = System.currentTimeMillis(), // Unix ms
    val senderNodeId: String,
    val messageType: String = "text",
    val status: String = "sent",
)
