/*
 * Stores the drawn signature as a selection valued "sig:" plus base64 PNG, replacing any earlier
 * entry for the component.
 */
package org.miledex.amar.ui

import org.miledex.amar.chat.Component
import org.miledex.amar.chat.Selection

class SignatureCaptureAction(private val signatureView: SignatureView, private val comp: Component, private val selections: MutableList<Selection>) : () -> Unit {
    override fun invoke() {
        val b64 = signatureView.toBase64Png()
        // An empty id falls back to the type, the same key SelectionTextWatcher uses.
        val id: String = comp.id.ifEmpty { comp.type }
        val sel = Selection(componentId = id, value = "sig:$b64")
        selections.removeAll(SameComponentSignatureFilter(sel))
        selections.add(sel)
    }

}
