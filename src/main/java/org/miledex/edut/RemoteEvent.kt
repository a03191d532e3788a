package org.miledex.edut

import com.google.gson.annotations.SerializedName

/**
 * A single DAG event as returned by the server.
 */
data class RemoteEvent(
    @SerializedName("dag_index")
    val dagIndex: Int,
    @SerializedName("event_bytes")
    val eventBytes: String,
    @SerializedName("parent_hash")
    val parentHash: String,
    @SerializedName("signature")
    val signature: String,
    @SerializedName("self_hash")
    val selfHash: String
)
