package org.miledex.edut

import com.google.gson.annotations.SerializedName

/**
 * An encrypted message body returned by the server.
 */
data class RemoteBody(
    @SerializedName("dag_index")
    val dagIndex: Int,
    @SerializedName("sender_id")
    val senderId: String,
    @SerializedName("ciphertext")
    val ciphertext: String,
    @SerializedName("nonce")
    val nonce: String
)
