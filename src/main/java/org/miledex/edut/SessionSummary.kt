/*
 * Gson-mapped summary of one session: id, state, creation time and event count, with no node ids.
 */
package org.miledex.edut

import com.google.gson.annotations.SerializedName

data class SessionSummary(
    @SerializedName("session_id") val sessionId: Long,
    @SerializedName("state") val state: String,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("event_count") val eventCount: Int
)
