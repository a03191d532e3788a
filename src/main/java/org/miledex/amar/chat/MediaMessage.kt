/*
 * Models a media attachment sent as a JSON chat body. toJson and fromJson share one Gson instance,
 * isMedia screens raw bodies before parsing, and preview picks a short label from the MIME prefix.
 */
package org.miledex.amar.chat

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Wire format for media messages, serialized as JSON.
 *
 * Example:
 * {"type":"media","media_type":"audio/ogg","file_name":"voice_xxx.ogg","size":142311,"blob_hash":"abc123...","duration":12}
 */
data class MediaMessage(
    val type: String = "media",
    @SerializedName("media_type") val mediaType: String,
    @SerializedName("file_name")  val fileName: String,
    val size: Long,
    @SerializedName("blob_hash")  val blobHash: String,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Int? = null,
) {
    fun toJson(): String = gson.toJson(this)

    /**
     * Any other type, such as application/pdf, falls back to the file name.
     */
    fun preview(): String = when {
        mediaType.startsWith("image/")  -> "📷 Imagen"
        mediaType.startsWith("audio/")  -> "🎤 Nota de voz"
        mediaType.startsWith("video/")  -> "🎥 Video"
        else                            -> "📎 $fileName"
    }

    companion object {
        private val gson = Gson()
        /**
         * Returns null instead of throwing on malformed JSON.
         */
        fun fromJson(json: String): MediaMessage? =
            runCatching { gson.fromJson(json, MediaMessage::class.java) }.getOrNull()

        /**
         * This is only a text match: it fails if spaces surround the colon, which Gson's toJson
         * output never has.
         */
        fun isMedia(body: String): Boolean =
            body.trimStart().startsWith("{") && body.contains("\"type\":\"media\"")
    }
}
