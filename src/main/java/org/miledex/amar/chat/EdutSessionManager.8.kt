package org.miledex.amar.chat

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.miledex.amar.data.AmarDao
import org.miledex.amar.data.AmarDatabase
import org.miledex.edut.EdutClient

// Uploads pending message bodies and retries failed ones with backoff.
class EdutSessionManager private constructor(context: Context) {

    companion object {
        private const val TAG = "EdutSessionManager"

        @Volatile
        private var INSTANCE: EdutSessionManager? = null
    }

    internal val dao: AmarDao = AmarDatabase.getInstance(context).amarDao()

    /**
     * Reading this before assignment throws.
     */
    @Volatile
    private lateinit var client: EdutClient

    suspend fun flushPendingBodies(): Int = withContext(Dispatchers.IO) {
        // Runs before the fetch so deleted rows are never uploaded in this pass.
        dao.deleteStalePendingBodies()
        val pending = dao.getPendingBodies()
        if (pending.isEmpty()) return@withContext 0
        Log.i(TAG, "Flushing ${pending.size} pending bodies...")
        var uploaded = 0
        for (pb in pending) {
            val result = client.postBody(
                pb.sessionId.toLong().toUInt(), pb.dagIndex,
                pb.senderNodeId, pb.recipientNodeId,
                pb.ciphertext, pb.nonce
            )
            if (result.isSuccess) {
                // Only successful uploads are removed; failed rows stay for a later flush.
                dao.deletePendingBody(pb.id)
                uploaded++
                Log.d(TAG, "Pending body uploaded: session=${pb.sessionId} dag=${pb.dagIndex}")
            } else {
                // Exponential backoff: 30s, 60s, 120s, ... cap at 15m
                val backoffMs = minOf(30_000L * (1L shl minOf(pb.retryCount, 5)), 15 * 60_000L)
                // From retryCount 5 up the delay is fixed: 30s shifted by 5 gives 960s, cut to the
                // 900s cap; the clamp also stops the shift growing further.
                dao.updatePendingBodyRetry(pb.id, System.currentTimeMillis() + backoffMs)
                Log.d(TAG, "Pending body retry #${pb.retryCount + 1} in ${backoffMs/1000}s")
            }
        }
        if (uploaded > 0) Log.i(TAG, "$uploaded/${pending.size} pending bodies uploaded")
        uploaded
    }

}
