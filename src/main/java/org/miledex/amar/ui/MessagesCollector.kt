/*
 * Each time the message list is emitted, shows the highest confirmed DAG position and a hash
 * prefix in the tip label.
 */
package org.miledex.amar.ui

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.flow.FlowCollector
import org.miledex.amar.R
import org.miledex.amar.data.MessageEntity

internal class MessagesCollector(private val view: View) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        // Negative dagIndex entries are skipped. If none remain, the label keeps its previous
        // text.
        val confirmed = value.filter { it.dagIndex >= 0 }
        if (confirmed.isNotEmpty()) {
            // For example, indices -1, 3 and 7 give "tip dag:7" plus the first 12 characters of
            // that message's body hash.
            val maxTip = confirmed.maxBy { it.dagIndex }
            view.findViewById<TextView>(R.id.textDagTip).text =
                "tip dag:${maxTip.dagIndex} · ${maxTip.bodyHash.take(12)}..."
        }
    }
}
