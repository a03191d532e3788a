/*
 * Click listener that forwards a tap, with the clicked view and its captured component, message,
 * holder and value, to MessageAdapter.handleInteractiveClick.
 */
package org.miledex.amar.ui

import android.content.Context
import android.view.View
import org.miledex.amar.data.MessageEntity

class MessageAdapterInteractiveClickListener(private val componentId: String, private val adapter: MessageAdapter, private val entity: MessageEntity, private val context: Context, private val vh: MessageAdapter.InteractiveVH, private val value: String) : View.OnClickListener {
    override fun onClick(view: View?) {
        MessageAdapter.handleInteractiveClick(componentId, adapter, entity, context, vh, value, view)
    }

}
