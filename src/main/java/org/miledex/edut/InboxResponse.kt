/*
 * Gson maps a JSON reply into a node id and its SessionSummary list.
 */
package org.miledex.edut

import com.google.gson.annotations.SerializedName

data class InboxResponse(
    @SerializedName("node_id")
    val nodeId: String,
    @SerializedName("sessions")
    val sessions: List<SessionSummary>
)
