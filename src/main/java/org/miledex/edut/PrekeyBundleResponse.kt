package org.miledex.edut

import com.google.gson.annotations.SerializedName

/**
 * Prekey bundle returned by the server.
 */
data class PrekeyBundleResponse(
    @SerializedName("identity_pub") val identityPub: String,
    @SerializedName("spk_id")       val spkId: Int,
    @SerializedName("spk_pub")      val spkPub: String,
    @SerializedName("spk_sig")      val spkSig: String,
    @SerializedName("opk_id")       val opkId: Int? = null,
    @SerializedName("opk_pub")      val opkPub: String? = null,
    @SerializedName("kyber_pub")    val kyberPub: String? = null
)
