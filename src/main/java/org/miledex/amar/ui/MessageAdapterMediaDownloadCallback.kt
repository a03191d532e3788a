/*
 * Handles a finished media download by caching the file under its blob hash, then playing or
 * opening it.
 */
package org.miledex.amar.ui

import android.view.View
import android.widget.Toast
import java.io.File
import org.miledex.amar.chat.MediaMessage

class MessageAdapterMediaDownloadCallback(private val btn: View, private val adapter: MessageAdapter, private val media: MediaMessage) : (File?) -> Unit {
    override fun invoke(file: File?) {
        // Posting to the button's view runs the cache update, playback or toast on the UI thread.
        btn.post {
            if (file != null) {
                adapter.mediaCache[media.blobHash] = file
                // Audio MIME types play in the adapter; every other type goes to openFile with its
                // type.
                if (media.mediaType.startsWith("audio/")) {
                    adapter.playAudio(btn.context, file)
                } else {
                    adapter.openFile(btn.context, file, media.mediaType)
                }
            } else {
                // A null file means the download failed.
                Toast.makeText(btn.context, "Error al descargar", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
