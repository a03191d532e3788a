/*
 * Gson maps a JSON reply into this, pairing a numeric session_id with session_uuid text, plus tip,
 * state and event_count.
 */
package org.miledex.edut

import com.google.gson.annotations.SerializedName

data class SealResponse(
    @SerializedName("session_id")
    val sessionId: Long,
    @SerializedName("session_uuid")
    val sessionUuid: String,
    @SerializedName("tip")
    val tip: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("event_count")
    val eventCount: Int
)
