/*
 * Shows directory entries in a RecyclerView list and reports taps on a row's connect button
 * through onConnect. Lists are submitted through ListAdapter, which uses DIFF to work out changes;
 * VH looks up each row's views once, and onBindViewHolder fills them with name, specialty,
 * availability text and colour, remaining time and button state.
 */
package org.miledex.amar.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.miledex.amar.R
import org.miledex.edut.DirectoryEntryDto

class DirectoryAdapter(
    private val onConnect: (DirectoryEntryDto) -> Unit
) : ListAdapter<DirectoryEntryDto, DirectoryAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<DirectoryEntryDto>() {
            // Rows are matched by entryId, so an entry whose other fields change is rebound in
            // place instead of removed and re-inserted.
            override fun areItemsTheSame(a: DirectoryEntryDto, b: DirectoryEntryDto) = a.entryId == b.entryId
            override fun areContentsTheSame(a: DirectoryEntryDto, b: DirectoryEntryDto) = a == b
        }
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val textName: TextView    = view.findViewById(R.id.textName)
        val textSpecialty: TextView = view.findViewById(R.id.textSpecialty)
        val textStatus: TextView  = view.findViewById(R.id.textStatus)
        val textTtl: TextView     = view.findViewById(R.id.textTtl)
        val btnConnect: MaterialButton = view.findViewById(R.id.btnConnect)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
        LayoutInflater.from(parent.context).inflate(R.layout.item_directory, parent, false)
    )

    override fun onBindViewHolder(holder: VH, position: Int) {
        val entry = getItem(position)
        holder.textName.text      = entry.displayName
        holder.textSpecialty.text = entry.specialty
        holder.textStatus.text    = if (entry.available) "● Disponible" else "○ Ocupado"
        holder.textStatus.setTextColor(
            if (entry.available) 0xFF4CAF50.toInt() else 0xFFFF9800.toInt()
        )
        val ttl = entry.ttlRemainingMinutes
        // Above 60 minutes the value splits into hours and minutes, e.g. 125 gives "2h 5min",
        // while exactly 60 stays "60min".
        holder.textTtl.text = if (ttl > 60) "${ttl / 60}h ${ttl % 60}min" else "${ttl}min"
        holder.btnConnect.isEnabled = entry.available
        holder.btnConnect.text = if (entry.available) "Contactar" else "Ocupado"
        // The listener is replaced on every bind, so a recycled holder reports the entry it
        // currently shows.
        holder.btnConnect.setOnClickListener { onConnect(entry) }
    }
}
