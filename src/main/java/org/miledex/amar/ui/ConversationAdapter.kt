/*
 * Binds each ConversationEntity to an item_conversation row and forwards taps and long presses to
 * the two callbacks. Each row shows the peer label, last message, its time, an unread badge and a
 * dot colored by state. ListAdapter diffs every submitted list with DIFF, matching rows by session
 * id.
 */
package org.miledex.amar.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.miledex.amar.R
import org.miledex.amar.data.ConversationEntity

class ConversationAdapter(
    private val onTap: (ConversationEntity) -> Unit,
    private val onLong: (ConversationEntity) -> Unit,
) : ListAdapter<ConversationEntity, ConversationAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ConversationEntity>() {
            // A row keeps its identity by session id; any difference found by equals redraws it.
            override fun areItemsTheSame(a: ConversationEntity, b: ConversationEntity) = a.sessionId == b.sessionId
            override fun areContentsTheSame(a: ConversationEntity, b: ConversationEntity) = a == b
        }
        /**
         * One formatter is shared by all rows; it shows hour and minute only, with no date.
         */
        private val TIME_FMT = SimpleDateFormat("HH:mm", Locale.getDefault())
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val textPeerLabel: TextView   = view.findViewById(R.id.textPeerLabel)
        val textLastMessage: TextView = view.findViewById(R.id.textLastMessage)
        val textTime: TextView        = view.findViewById(R.id.textTime)
        val textUnreadBadge: TextView = view.findViewById(R.id.textUnreadBadge)
        val dotStatus: View           = view.findViewById(R.id.dotStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
        LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false)
    )

    override fun onBindViewHolder(holder: VH, position: Int) {
        val conv = getItem(position)
        holder.textPeerLabel.text   = conv.peerLabel
        holder.textLastMessage.text = conv.lastMessageBody
        // A time of 0 or less counts as no message and leaves the field blank.
        holder.textTime.text = if (conv.lastMessageTime > 0) TIME_FMT.format(Date(conv.lastMessageTime)) else ""
        holder.textUnreadBadge.text = conv.unreadCount.toString()
        // The badge text is always set but shown only for a count above 0.
        holder.textUnreadBadge.visibility = if (conv.unreadCount > 0) View.VISIBLE else View.GONE
        // Verde activa, gris sellada, naranja cualquier otro estado (Init, Closing)
        holder.dotStatus.backgroundTintList = ColorStateList.valueOf(when (conv.state) {
            "Active" -> 0xFF4CAF50.toInt()
            "Sealed" -> 0xFF9E9E9E.toInt()
            else     -> 0xFFFF9800.toInt()
        })
        holder.itemView.setOnClickListener { onTap(conv) }
        // Returning true consumes the long press, so no ordinary click follows.
        holder.itemView.setOnLongClickListener { onLong(conv); true }
    }
}
