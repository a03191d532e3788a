package org.miledex.edut

import com.google.gson.annotations.SerializedName

/**
 * Reply to connecting with a directory entry: the node id to open the conversation with.
 */
data class DirectoryConnectResponse(
    @SerializedName("disposable_node_id") val disposableNodeId: String
)
