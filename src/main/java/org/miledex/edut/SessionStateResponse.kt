/*
 * Gson-mapped snapshot of one session: its state, event count, creation time, and medic and
 * patient node ids, which may be null.
 */
package org.miledex.edut

import com.google.gson.annotations.SerializedName

data class SessionStateResponse(
    @SerializedName("session_id") val sessionId: Long,
    @SerializedName("state") val state: String,
    @SerializedName("event_count") val eventCount: Int,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("medic_node_id") val medicNodeId: String?,
    @SerializedName("patient_node_id") val patientNodeId: String?
)
