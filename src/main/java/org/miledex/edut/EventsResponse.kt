/*
 * Gson maps a JSON reply into a session id, a since_index value and its RemoteEvent list.
 */
package org.miledex.edut

import com.google.gson.annotations.SerializedName

data class EventsResponse(
    @SerializedName("session_id")
    val sessionId: Long,
    @SerializedName("since_index")
    val sinceIndex: Int,
    @SerializedName("events")
    val events: List<RemoteEvent>
)
