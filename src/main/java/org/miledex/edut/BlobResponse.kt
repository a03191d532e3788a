package org.miledex.edut

import com.google.gson.annotations.SerializedName

/**
 * An encrypted media blob; ciphertext and nonce are Base64, senderId is hex.
 */
data class BlobResponse(
    @SerializedName("ciphertext") val ciphertext: String,
    @SerializedName("nonce")      val nonce:      String,
    @SerializedName("sender_id")  val senderId:   String
)
