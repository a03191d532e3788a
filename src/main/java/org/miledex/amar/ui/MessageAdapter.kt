/*
 * Shows a chat's messages in a RecyclerView as plain or markdown text bubbles, interactive forms
 * or media cards, choosing a layout from each MessageEntity's type and direction. Binding an
 * interactive message rebuilds its form views from the parsed body on every bind. Collected
 * selections go out through the onInteractiveResponse callback, and the DAG index is then recorded
 * in respondedMessages so the rebound row shows disabled controls. Media rows share mediaCache
 * with download callbacks: a blob is marked pending, filled in when the host hands back a File,
 * and its row is rebound to show it. Text and media rows have an overflow menu with copy, export,
 * DAG and cipher dialogs, and audio notes play through one shared MediaPlayer.
 */
package org.miledex.amar.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.media.MediaPlayer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import io.noties.markwon.Markwon
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.miledex.amar.R
import org.miledex.amar.chat.InteractiveMessage
import org.miledex.amar.chat.InteractiveResponse
import org.miledex.amar.chat.MediaMessage
import org.miledex.amar.chat.Selection
import org.miledex.amar.data.MessageEntity

/**
 * Every callback is optional, and when one is null the matching action (sending a response,
 * fetching a blob, producing the prescription QR) does nothing. onDownloadMedia is given a
 * completion function that expects the downloaded File. The adapter then stores that File and
 * rebinds the row. Diffing treats two entities with the same id as the same row and rebinds it
 * whenever == reports a change.
 */
class MessageAdapter(
    private val onInteractiveResponse: ((dagIndex: Int, selections: List<Selection>) -> Unit)? = null,
    private val onDownloadMedia: ((sessionId: Long, blobHash: String, onDownloaded: (File) -> Unit) -> Unit)? = null,
    private val onPrescriptionQr: ((sessionId: Long, prescDagIndex: Int, prescBody: String) -> Unit)? = null
) : ListAdapter<MessageEntity, RecyclerView.ViewHolder>(DIFF) {

    companion object {
        /**
         * messageType picks the interactive and media layouts before direction is checked. Only
         * the two text layouts depend on direction.
         */
        private const val VIEW_OUT = 0
        private const val VIEW_IN = 1
        private const val VIEW_INTERACTIVE = 2
        private const val VIEW_MEDIA = 3

        /**
         * areItemsTheSame keeps a row in place when its id is unchanged, so a status or DAG index
         * update animates as a change rather than a remove and insert.
         */
        private val DIFF = object : DiffUtil.ItemCallback<MessageEntity>() {
            override fun areItemsTheSame(a: MessageEntity, b: MessageEntity) = a.id == b.id
            override fun areContentsTheSame(a: MessageEntity, b: MessageEntity) = a == b
        }

        /**
         * One formatter serves every row: 24-hour hours and minutes in the device locale, read
         * once when the class loads. A timestamp at 14:05 local time shows as "14:05".
         */
        private val TIME_FMT = SimpleDateFormat("HH:mm", Locale.getDefault())

        /**
         * Handles a one-tap answer from a form row. The single tapped value is sent as a
         * one-element selection list, and the message is marked answered first so the rebind sees
         * it.
         */
        fun handleInteractiveClick(componentId: String, adapter: MessageAdapter, entity: MessageEntity,
                                   context: android.content.Context, vh: InteractiveVH, value: String, view: View?) {
            // A message with no DAG index yet (negative) can't be answered, so the tap is ignored
            // and nothing is recorded or sent.
            if (entity.dagIndex >= 0) {
                adapter.respondedMessages.add(entity.dagIndex)
                adapter.onInteractiveResponse?.invoke(entity.dagIndex, listOf(Selection(componentId, value)))
                // Rebinding runs bindInteractive again, which finds the index in respondedMessages
                // and builds the controls disabled.
                adapter.notifyItemChanged(vh.bindingAdapterPosition)
            }
        }
    }

    /**
     * Built lazily from whichever context asks first, then reused for every later row, including
     * interactive card bodies.
     */
    private var markwon: Markwon? = null
    /**
     * The only player the adapter keeps. playAudio releases it before creating another, so at most
     * one note plays through it at a time.
     */
    private var activePlayer: MediaPlayer? = null

    // Cache de archivos descargados (blobHash → File)
    internal val mediaCache = mutableMapOf<String, File?>()

    private fun markwonFor(ctx: android.content.Context): Markwon {
        if (markwon == null) {
            markwon = Markwon.builder(ctx).usePlugin(StrikethroughPlugin.create()).build()
        }
        return markwon!!
    }

    /**
     * The order matters. An outgoing interactive or media message still gets its own layout. Plain
     * text, responses and any other type are split by direction, and any direction other than
     * "out" counts as incoming.
     */
    override fun getItemViewType(position: Int): Int {
        val msg = getItem(position)
        return when {
            msg.messageType == "interactive" -> VIEW_INTERACTIVE
            msg.messageType == "media" -> VIEW_MEDIA
            msg.direction == "out" -> VIEW_OUT
            else -> VIEW_IN
        }
    }

    /**
     * The else branch maps any view type not listed to the incoming text layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_OUT -> TextVH(inflater.inflate(R.layout.item_message_out, parent, false))
            VIEW_IN -> TextVH(inflater.inflate(R.layout.item_message_in, parent, false))
            VIEW_INTERACTIVE -> InteractiveVH(inflater.inflate(R.layout.item_message_interactive, parent, false))
            VIEW_MEDIA -> MediaVH(inflater.inflate(R.layout.item_message_media, parent, false))
            else -> TextVH(inflater.inflate(R.layout.item_message_in, parent, false))
        }
    }

    /**
     * Dispatches on the holder class that onCreateViewHolder created for this view type, so each
     * bind method only ever sees its own holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg = getItem(position)
        when (holder) {
            is TextVH -> bindText(holder, msg)
            is InteractiveVH -> bindInteractive(holder, msg)
            is MediaVH -> bindMedia(holder, msg)
        }
    }

    private fun bindText(vh: TextVH, msg: MessageEntity) {
        // Responses list one "componentId: value" line per selection. If parsing fails, the raw body is
        // shown, or "..." when it is empty.
        if (msg.messageType == "response") {
            val resp = InteractiveResponse.fromJson(msg.body)
            vh.textBody.text = resp?.selections?.joinToString("\n", transform = SelectionTextFormatter) ?: msg.body.ifEmpty { "..." }
        } else {
            val text = msg.body.ifEmpty { "..." }
            // The markup test is a cheap character check. "a - b" contains "- " and goes through
            // Markwon, while "hello" is set as plain text. Markdown rendering therefore also runs
            // on text that merely contains one of these characters.
            val hasMarkup = text.contains('*') || text.contains('_') || text.contains('`') ||
                text.contains('#') || text.contains("- ") || text.contains("~~")
            if (hasMarkup) {
                markwonFor(vh.itemView.context).setMarkdown(vh.textBody, text)
            } else {
                vh.textBody.text = text
            }
        }

        val time = TIME_FMT.format(Date(msg.timestamp))
        val statusIcon = if (msg.direction == "out") {
            // "read" and "delivered" both show a double tick. Any other status, including "sent"
            // or an unknown value, shows a single tick, and incoming messages always show a single
            // tick.
            when (msg.status) { "read" -> "✓✓"; "delivered" -> "✓✓"; else -> "✓" }
        } else "✓"
        // dagIndex -1 means the message isn't in the DAG yet, so the hourglass replaces the
        // status. Another negative such as -2 still shows the tick, and the block below hides the
        // lock for it.
        vh.textMeta.text = if (msg.dagIndex == -1) "$time · ⏳" else "$time · $statusIcon"
        // Both branches set the color because a recycled holder keeps whatever color its previous
        // message left on it.
        if (msg.direction == "out" && msg.status == "read") {
            vh.textMeta.setTextColor(0xFF1565C0.toInt())
        } else {
            vh.textMeta.setTextColor(vh.itemView.context.getColor(R.color.on_surface_variant))
        }

        // The lock shows only once the message has a DAG index. Hiding it in the else branch
        // clears a lock left by a recycled row.
        if (msg.dagIndex >= 0) {
            vh.iconLock.setImageResource(R.drawable.ic_lock_closed)
            vh.iconLock.visibility = View.VISIBLE
        } else {
            vh.iconLock.visibility = View.GONE
        }

        // Botón de overflow → popup menu
        vh.btnOverflow.setOnClickListener { showMessagePopup(it, msg) }
    }

    private fun bindInteractive(vh: InteractiveVH, msg: MessageEntity) {
        // When parsing fails, the raw body is shown under a generic title and old components are
        // removed, so a recycled row never keeps another message's form.
        val im = InteractiveMessage.fromJson(msg.body)
        if (im == null) {
            vh.title.text = "Mensaje interactivo"
            vh.body.text = msg.body
            vh.body.visibility = View.VISIBLE
            vh.container.removeAllViews()
            return
        }

        vh.title.text = im.title
        // A prescription component turns the card green. The else branch restores white and dark
        // text, which recycled rows need.
        val hasPrescription = im.components.any { it.type == "prescription_summary" }
        if (hasPrescription) {
            (vh.title.parent?.parent as? androidx.cardview.widget.CardView)?.setCardBackgroundColor(0xFFF1F8E9.toInt())
            vh.title.setTextColor(0xFF1B5E20.toInt())
        } else {
            (vh.title.parent?.parent as? androidx.cardview.widget.CardView)?.setCardBackgroundColor(0xFFFFFFFF.toInt())
            vh.title.setTextColor(0xFF212121.toInt())
        }
        if (im.body.isNotEmpty()) {
            markwonFor(vh.itemView.context).setMarkdown(vh.body, im.body)
            vh.body.visibility = View.VISIBLE
        } else {
            vh.body.visibility = View.GONE
        }
        val time = TIME_FMT.format(Date(msg.timestamp))
        // Pending messages show the hourglass. Otherwise the DAG index is shown, e.g. "14:05 ·
        // dag:12 ✓".
        vh.meta.text = if (msg.dagIndex == -1) "$time · ⏳" else "$time · dag:${msg.dagIndex} ✓"

        val ctx = vh.itemView.context
        // Outgoing forms always count as answered, so the sender only sees disabled controls.
        // respondedMessages lives only in this adapter, so a new adapter shows earlier answered
        // incoming forms as open again.
        val responded = respondedMessages.contains(msg.dagIndex) || msg.direction == "out"

        // Construir componentes interactivos
        vh.container.removeAllViews()
        // This list is created fresh on every bind and captured by every listener below, so unsent
        // selections are lost when the row rebinds. Single-value components first remove their old
        // entry by componentId, which keeps one entry per component. The key is comp.id, or the
        // component type when the id is empty, so two unnamed components of the same type share
        // one key.
        val selections = mutableListOf<Selection>()

        for (comp in im.components) {
            when (comp.type) {
                "radio" -> {
                    // Each radio gets a generated id because RadioGroup reports the checked child
                    // by view id. The option id travels in the tag.
                    val group = RadioGroup(ctx)
                    comp.options?.forEach { option ->
                        val radio = RadioButton(ctx).apply {
                            text = option.label
                            textSize = 15f
                            isEnabled = !responded
                            id = View.generateViewId()
                            tag = option.id
                        }
                        group.addView(radio)
                    }
                    group.setOnCheckedChangeListener { g, checkedId ->
                        val tag = g.findViewById<RadioButton>(checkedId)?.tag as? String
                        val sel = Selection(comp.id.ifEmpty { comp.type }, tag ?: "")
                        selections.removeAll(SameComponentFilter(sel))
                        selections.add(sel)
                    }
                    vh.container.addView(group)
                }
                "text_input" -> {
                    val editText = android.widget.EditText(ctx).apply {
                        hint = comp.label.ifEmpty { "Escribe aquí..." }
                        textSize = 13f
                        isEnabled = !responded
                        inputType = android.text.InputType.TYPE_CLASS_TEXT
                        addTextChangedListener(SelectionTextWatcher(comp, selections))
                    }
                    vh.container.addView(editText)
                }
                "slider" -> {
                    // Missing bounds default to 0..100 in steps of 1 with no unit, so an empty
                    // slider spec still draws.
                    val min = comp.min ?: 0f
                    val max = comp.max ?: 100f
                    val step = comp.step ?: 1f
                    val unit = comp.unit ?: ""
                    val label = TextView(ctx).apply {
                        text = "${min.toInt()} $unit"
                        textSize = 16f
                        setPadding(0, (8 * ctx.resources.displayMetrics.density).toInt(), 0, 0)
                    }
                    // Material's Slider expects value to lie within valueFrom..valueTo and max
                    // minus min to be a whole multiple of stepSize, so the min, max and step given
                    // in the message must agree. For example, 0, 100 and 5 give 20 steps.
                    val slider = Slider(ctx).apply {
                        valueFrom = min
                        valueTo = max
                        stepSize = step
                        value = min
                        isEnabled = !responded
                        addOnChangeListener { _, value, _ ->
                            label.text = "${value.toInt()} $unit"
                            val sel = Selection(comp.id.ifEmpty { comp.type }, value.toString())
                            selections.removeAll(SameComponentSliderFilter(sel))
                            selections.add(sel)
                        }
                    }
                    vh.container.addView(slider)
                    // Adding the label after the slider places it below the slider in the
                    // container.
                    vh.container.addView(label)
                }
                "start_consultation" -> {
                    // Only the first option is read: its id is the peer node to open a chat with,
                    // and its label is the display name.
                    val doctorPeerId = comp.options?.firstOrNull()?.id ?: ""
                    val doctorLabel = comp.options?.firstOrNull()?.label ?: "Doctor"
                    val btn = MaterialButton(ctx).apply {
                        text = "👨‍⚕️ Iniciar consulta con $doctorLabel"
                        textSize = 15f
                        isEnabled = !responded
                        setOnClickListener {
                            // An empty peer id makes the tap do nothing. Otherwise the message is
                            // marked answered without calling onInteractiveResponse, ChatActivity
                            // opens with session -1, and the row rebinds disabled.
                            if (doctorPeerId.isNotEmpty()) {
                                respondedMessages.add(msg.dagIndex)
                                val intent = Intent(ctx, ChatActivity::class.java).apply {
                                    putExtra(ChatActivity.EXTRA_PEER_NODE_ID, doctorPeerId)
                                    putExtra(ChatActivity.EXTRA_PEER_LABEL, doctorLabel)
                                    putExtra(ChatActivity.EXTRA_SESSION_ID, -1L)
                                }
                                ctx.startActivity(intent)
                                notifyItemChanged(vh.bindingAdapterPosition)
                            }
                        }
                    }
                    vh.container.addView(btn)
                }
                "prescription_summary" -> {
                    // Renderizar prescripción
                    val card = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        val pad = (12 * ctx.resources.displayMetrics.density).toInt()
                        setPadding(pad, pad, pad, pad)
                        setBackgroundColor(0xFFE8F5E9.toInt())
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = (8 * ctx.resources.displayMetrics.density).toInt()
                            bottomMargin = (8 * ctx.resources.displayMetrics.density).toInt()
                        }
                    }
                    val title = TextView(ctx).apply {
                        text = "⚕ ${comp.label.ifEmpty { "Prescripcion" }}"
                        textSize = 15f
                        setTextColor(0xFF1B5E20.toInt())
                        setTypeface(null, android.graphics.Typeface.BOLD)
                    }
                    card.addView(title)

                    for (opt in comp.options ?: emptyList()) {
                        val med = TextView(ctx).apply {
                            text = opt.label
                            textSize = 14f
                            setTextColor(0xFF2E7D32.toInt())
                            setPadding(0, (4 * ctx.resources.displayMetrics.density).toInt(), 0, 0)
                        }
                        card.addView(med)
                    }
                    vh.container.addView(card)
                }

                "date_picker" -> {
                    val dateLabel = TextView(ctx).apply {
                        text = comp.label.ifEmpty { "Seleccionar fecha" }
                        textSize = 13f
                        setPadding(0, (8 * ctx.resources.displayMetrics.density).toInt(), 0, (4 * ctx.resources.displayMetrics.density).toInt())
                    }
                    vh.container.addView(dateLabel)
                    // The three-argument constructor applies Material's outlined button style
                    // through the theme attribute.
                    val dateBtn = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                        text = "📅 Elegir fecha"
                        textSize = 13f
                        isEnabled = !responded
                        setOnClickListener {
                            val cal = java.util.Calendar.getInstance()
                            android.app.DatePickerDialog(ctx, { _, year, month, day ->
                                val dateStr = "%04d-%02d-%02d".format(year, month + 1, day)
                                // Inside apply, text is the button's own text, so the chosen date
                                // replaces the button caption.
                                text = "📅 $dateStr"
                                val sel = Selection(comp.id.ifEmpty { comp.type }, dateStr)
                                selections.removeAll(SameComponentDateFilter(sel))
                                selections.add(sel)
                            }, cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH)).show()
                        }
                    }
                    vh.container.addView(dateBtn)
                }

                "time_picker" -> {
                    val timeLabel = TextView(ctx).apply {
                        text = comp.label.ifEmpty { "Seleccionar hora" }
                        textSize = 13f
                        setPadding(0, (8 * ctx.resources.displayMetrics.density).toInt(), 0, (4 * ctx.resources.displayMetrics.density).toInt())
                    }
                    vh.container.addView(timeLabel)
                    val timeBtn = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                        text = "🕒 Elegir hora"
                        textSize = 13f
                        isEnabled = !responded
                        setOnClickListener {
                            val cal = java.util.Calendar.getInstance()
                            android.app.TimePickerDialog(ctx, { _, hour, minute ->
                                val timeStr = "%02d:%02d".format(hour, minute)
                                text = "🕒 $timeStr"
                                val sel = Selection(comp.id.ifEmpty { comp.type }, timeStr)
                                selections.removeAll(SameComponentTimeFilter(sel))
                                selections.add(sel)
                            }, cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), true).show()
                        }
                    }
                    vh.container.addView(timeBtn)
                }

                "signature" -> {
                    val sigLabel = TextView(ctx).apply {
                        text = comp.label.ifEmpty { "Firma" }
                        textSize = 13f
                        setPadding(0, (8 * ctx.resources.displayMetrics.density).toInt(), 0, (4 * ctx.resources.displayMetrics.density).toInt())
                    }
                    vh.container.addView(sigLabel)

                    // The drawing pad and its clear button exist only while the form is open. An
                    // answered form shows fixed text instead, and the signature isn't drawn again.
                    if (!responded) {
                        val sigView = SignatureView(ctx).apply {
                            val dp150 = (150 * ctx.resources.displayMetrics.density).toInt()
                            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp150)
                            setOnSignatureChanged {
                                // Every change first drops this component's entry, so a cleared
                                // pad leaves no signature selection. Only a pad that reports a
                                // signature is captured again through SignatureCaptureAction.
                                selections.removeAll { it.componentId == (comp.id.ifEmpty { comp.type }) }
                                if (hasSignature()) {
                                    SignatureCaptureAction(this, comp, selections)()
                                }
                            }
                        }
                        vh.container.addView(sigView)

                        val clearBtn = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                            text = "Borrar firma"
                            textSize = 11f
                            // Clearing the pad fires the change listener, which in turn removes
                            // the stored selection.
                            setOnClickListener { sigView.clear() }
                        }
                        vh.container.addView(clearBtn)
                    } else {
                        val signedLabel = TextView(ctx).apply {
                            text = "✅ Firmado"
                            textSize = 13f
                        }
                        vh.container.addView(signedLabel)
                    }
                }

                "checkbox" -> {
                    comp.options?.forEach { option ->
                        val cb = CheckBox(ctx).apply {
                            text = option.label
                            textSize = 13f
                            isEnabled = !responded
                            setOnCheckedChangeListener { _, isChecked ->
                                val sel = Selection(comp.id.ifEmpty { comp.type }, option.id)
                                // Checkboxes keep one entry per checked option under the same
                                // componentId. Unchecking removes only the matching componentId/value pair.
                                if (isChecked) selections.add(sel) else selections.removeAll(SameComponentAndValueFilter(sel))
                            }
                        }
                        vh.container.addView(cb)
                    }
                }
                "buttons" -> {
                    // Options sit side by side in one horizontal row that spans the container
                    // width.
                    val row = LinearLayout(ctx).apply {
                        orientation = LinearLayout.HORIZONTAL
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    }
                    comp.options?.forEach { option ->
                        val btn = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                            text = option.label
                            textSize = 14f
                            isEnabled = !responded
                            minHeight = 0
                            minimumHeight = 0
                            // Zero width with weight 1 splits the row evenly. Three options each
                            // take a third of the width, less the 8dp end margin.
                            layoutParams = LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                            ).apply { marginEnd = (8 * resources.displayMetrics.density).toInt() }
                            // The tap goes to MessageAdapterInteractiveClickListener with the
                            // component key, this adapter, the message, the holder and the option
                            // id. "buttons" is not in the hasNonButton list below, so it never
                            // adds a submit button.
                            setOnClickListener(MessageAdapterInteractiveClickListener(
                                comp.id.ifEmpty { comp.type }, this@MessageAdapter, msg, ctx, vh, option.id
                            ))
                        }
                        row.addView(btn)
                    }
                    vh.container.addView(row)
                }
            }
        }

        // Botón QR para dispensario si es una prescripción recibida
        // The QR action is offered only on incoming prescriptions that already have a DAG index.
        // It receives the whole raw body.
        if (hasPrescription && msg.direction == "in" && msg.dagIndex >= 0) {
            // This button is added even on answered rows, because only the prescription flag,
            // direction and DAG index are checked.
            val qrBtn = MaterialButton(ctx).apply {
                text = "📋 Generar QR de dispensacion"
                textSize = 14f
                setOnClickListener {
                    onPrescriptionQr?.invoke(msg.sessionId, msg.dagIndex, msg.body)
                }
            }
            vh.container.addView(qrBtn)
        }

        // Botón de submit para componentes sin interacción directa (non-button)
        val hasNonButton = im.components.any { it.type in listOf("radio", "checkbox", "slider", "text_input", "date_picker", "time_picker", "signature") }
        if (hasNonButton && !responded) {
            val submitBtn = MaterialButton(ctx).apply {
                text = "Enviar"
                textSize = 13f
                setOnClickListener {
                    // Nothing is sent for a pending message or before any selection exists.
                    // Tapping before moving the slider does nothing, because the slider's start
                    // value is never added. toList sends a copy, so later listener changes don't
                    // alter what was sent.
                    if (msg.dagIndex >= 0 && selections.isNotEmpty()) {
                        respondedMessages.add(msg.dagIndex)
                        onInteractiveResponse?.invoke(msg.dagIndex, selections.toList())
                        notifyItemChanged(vh.bindingAdapterPosition)
                    }
                }
            }
            vh.container.addView(submitBtn)
        }
    }

    /**
     * DAG indexes of forms answered through this adapter. bindInteractive reads it to disable
     * controls, and it is written by the submit button, the consultation button and
     * handleInteractiveClick.
     */
    private val respondedMessages = mutableSetOf<Int>()

    private fun bindMedia(vh: MediaVH, msg: MessageEntity) {
        // mm is null when the body doesn't parse. Such rows fall through to the file card with a
        // generic name and "0 B".
        val mm = MediaMessage.fromJson(msg.body)
        val time = TIME_FMT.format(Date(msg.timestamp))

        // Alinear a derecha si es out, izquierda si es in
        (vh.container.layoutParams as FrameLayout.LayoutParams).apply {
            // The cast needs mediaContainer's parent to be a FrameLayout. Reassigning the params
            // makes the view lay out again with the new gravity.
            gravity = if (msg.direction == "out") Gravity.END else Gravity.START
        }.also { vh.container.layoutParams = it }

        if (mm != null && mm.mediaType.startsWith("image/")) {
            // Mostrar thumbnail
            vh.imgThumbnail.visibility = View.VISIBLE
            vh.cardFile.visibility = View.GONE
            // Only a decoded cached image below opens on tap; a recycled row drops the old file.
            vh.imgThumbnail.setOnClickListener(null)

            // Buscar en cache
            val cached = mediaCache[mm.blobHash]
            if (cached != null && cached.exists()) {
                val bmp = android.graphics.BitmapFactory.decodeFile(cached.absolutePath)
                if (bmp != null) {
                    vh.imgThumbnail.setImageBitmap(bmp)
                    vh.imgThumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                    vh.imgThumbnail.setOnClickListener {
                        openFile(it.context, cached, mm.mediaType)
                    }
                }
            } else if (!mediaCache.containsKey(mm.blobHash)) {
                // No descargado aún — mostrar placeholder
                vh.imgThumbnail.setImageResource(android.R.drawable.ic_menu_gallery)
                vh.imgThumbnail.scaleType = ImageView.ScaleType.CENTER
                mediaCache[mm.blobHash] = null // mark pending
                // The completion may run off the main thread. It stores the File and posts to the
                // row so notifyItemChanged runs on the UI thread, skipping holders that no longer
                // have a position (-1).
                onDownloadMedia?.invoke(msg.sessionId, mm.blobHash) { file ->
                    mediaCache[mm.blobHash] = file
                    vh.itemView.post {
                        val pos = vh.bindingAdapterPosition
                        if (pos >= 0) notifyItemChanged(pos)
                    }
                }
            } else {
                // A null entry (download pending) keeps the placeholder until the completion
                // rebinds the row. A cached File that has since been deleted also ends up here and
                // is not requested again.
                vh.imgThumbnail.setImageResource(android.R.drawable.ic_menu_gallery)
                vh.imgThumbnail.scaleType = ImageView.ScaleType.CENTER
            }
        } else {
            // Card de archivo
            vh.imgThumbnail.visibility = View.GONE
            vh.cardFile.visibility = View.VISIBLE

            // Icons follow the MIME prefix. "application/pdf" matches through contains, and
            // unknown or missing types get the paperclip.
            vh.textFileIcon.text = when {
                mm?.mediaType?.startsWith("audio/") == true -> "🎤"
                mm?.mediaType?.startsWith("video/") == true -> "🎥"
                mm?.mediaType?.contains("pdf") == true -> "📄"
                else -> "📎"
            }

            if (mm?.mediaType?.startsWith("audio/") == true) {
                val dur = mm.duration ?: 0
                vh.textFileName.text = "Nota de voz"
                // Duration is in seconds: 125 shows "2:05", and a missing duration shows "0:00".
                vh.textFileSize.text = "${dur / 60}:${"%02d".format(dur % 60)}"
            } else {
                vh.textFileName.text = mm?.fileName ?: "archivo"
                vh.textFileSize.text = formatSize(mm?.size ?: 0L)
            }
        }

        vh.textMeta.text = if (msg.dagIndex == -1) "$time · ⏳" else "$time · dag:${msg.dagIndex} ✓"

        if (msg.dagIndex >= 0) {
            vh.iconLock.setImageResource(R.drawable.ic_lock_closed)
            vh.iconLock.visibility = View.VISIBLE
        } else {
            vh.iconLock.visibility = View.GONE
        }

        vh.btnOverflow.setOnClickListener { showMessagePopup(it, msg) }

        // Botón de descarga/apertura
        vh.btnDownload.setOnClickListener { btn ->
            mm ?: return@setOnClickListener
            val cached = mediaCache[mm.blobHash]
            if (cached != null && cached.exists()) {
                // Ya descargado — reproducir o abrir
                if (mm.mediaType.startsWith("audio/")) {
                    playAudio(btn.context, cached)
                } else {
                    openFile(btn.context, cached, mm.mediaType)
                }
            } else {
                Toast.makeText(btn.context, "Descargando...", Toast.LENGTH_SHORT).show()
                // MessageAdapterMediaDownloadCallback receives the tapped button, this adapter and
                // the parsed media message for the File that comes back.
                onDownloadMedia?.invoke(msg.sessionId, mm.blobHash, MessageAdapterMediaDownloadCallback(btn, this, mm))
            }
        }
    }

    /**
     * Releasing first stops any note that is still playing, so starting a new note cuts off the
     * previous one. prepare() loads synchronously on the calling thread before start.
     */
    internal fun playAudio(context: android.content.Context, file: File) {
        activePlayer?.release()
        activePlayer = MediaPlayer().apply {
            // A corrupt or unsupported file can't be prepared: this player is released and nothing plays.
            try {
                setDataSource(file.absolutePath)
                prepare()
            } catch (e: Exception) {
                release()
                Toast.makeText(context, "No se puede reproducir el audio", Toast.LENGTH_SHORT).show()
                // Because apply is inline, this return leaves playAudio itself, so activePlayer
                // isn't reassigned and the playing toast isn't shown.
                return
            }
            start()
            setOnCompletionListener { mp ->
                mp.release()
                // The identity check keeps a player that finished late from clearing a newer one
                // that playAudio has already installed.
                if (activePlayer == this) activePlayer = null
            }
        }
        Toast.makeText(context, "▶ Reproduciendo...", Toast.LENGTH_SHORT).show()
    }

    /**
     * The authority must match a FileProvider declared as package name plus ".fileprovider", and
     * the file must sit under one of its configured paths. Otherwise getUriForFile throws and the
     * toast shows, just as it does when no app can view the type.
     */
    internal fun openFile(context: android.content.Context, file: File, mimeType: String) {
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "No se pudo abrir el archivo", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sizes use integer division with 1024-based units. 1023 shows "1023 B", 1536 shows "1 KB",
     * and 5,500,000 shows "5 MB".
     */
    private fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> "${bytes / (1024 * 1024)} MB"
    }

    // ── Message popup menu ──

    private fun showMessagePopup(anchor: View, msg: MessageEntity) {
        // Every branch returns true so the menu treats the tap as handled. Unknown items return
        // false.
        val popup = PopupMenu(anchor.context, anchor)
        popup.menuInflater.inflate(R.menu.menu_message, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_copy -> {
                    val clipboard = anchor.context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies the stored body string, not the rendered text, so markdown and form
                    // rows copy their raw source.
                    clipboard.setPrimaryClip(ClipData.newPlainText("mensaje", msg.body))
                    Toast.makeText(anchor.context, "Copiado", Toast.LENGTH_SHORT).show()
                    true
                }
                R.id.action_forward -> {
                    // Forward only shows a notice. No message is sent.
                    Toast.makeText(anchor.context, "Reenviar (pendiente)", Toast.LENGTH_SHORT).show()
                    true
                }
                R.id.action_export -> {
                    showExportDialog(anchor, msg)
                    true
                }
                R.id.action_dag -> {
                    showDagDialog(anchor, msg)
                    true
                }
                R.id.action_crypto_info -> {
                    showCryptoInfoDialog(anchor, msg)
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * The hash is cut to its first 32 characters followed by "...". The export dialog shows it in
     * full.
     */
    private fun showDagDialog(view: View, msg: MessageEntity) {
        val time = TIME_FMT.format(Date(msg.timestamp))
        val info = buildString {
            appendLine("dag_index: ${msg.dagIndex}")
            appendLine("self_hash: ${msg.bodyHash.take(32)}...")
            appendLine("nodo: ${msg.senderNodeId}")
            appendLine("hora: $time")
            appendLine("tipo: ${msg.messageType}")
            append("dirección: ${if (msg.direction == "out") "enviado" else "recibido"}")
        }
        AlertDialog.Builder(view.context)
            .setTitle("Trazabilidad DAG")
            .setMessage(info)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Builds the same fixed text for every message, whatever the message holds.
     */
    private fun showCryptoInfoDialog(view: View, msg: MessageEntity) {
        val info = buildString {
            appendLine("Protocolo: Double Ratchet")
            appendLine("Cifrado: ChaCha20-Poly1305")
            appendLine("Key agreement: X3DH (X25519)")
            appendLine("Hash: SHA-3-256")
            appendLine("Firma DAG: Ed25519")
            appendLine("")
            appendLine("Forward secrecy: cada mensaje usa")
            append("una llave derivada única.")
        }
        AlertDialog.Builder(view.context)
            .setTitle("Info cifrado")
            .setMessage(info)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Unlike the DAG dialog, this includes the full hash and body. It is copied to the clipboard
     * before the dialog opens, which is why the dialog's button just confirms the copy.
     */
    private fun showExportDialog(view: View, msg: MessageEntity) {
        val time = TIME_FMT.format(Date(msg.timestamp))
        val testimony = buildString {
            appendLine("=== TESTIMONIO EDUT ===")
            appendLine("session_id: ${msg.sessionId}")
            appendLine("dag_index: ${msg.dagIndex}")
            appendLine("self_hash: ${msg.bodyHash}")
            appendLine("sender: ${msg.senderNodeId}")
            appendLine("timestamp: ${msg.timestamp} ($time)")
            appendLine("direction: ${msg.direction}")
            appendLine("type: ${msg.messageType}")
            appendLine("")
            appendLine("body: ${msg.body}")
            appendLine("")
            appendLine("Verificar integridad:")
            append("verify.example/session/${msg.sessionId}/verify")
        }
        val clipboard = view.context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("testimonio", testimony))

        AlertDialog.Builder(view.context)
            .setTitle("Exportar testimonio")
            .setMessage(testimony)
            .setPositiveButton("Copiado al portapapeles", null)
            .show()
    }

    /**
     * Serves both text layouts, so the incoming and outgoing layouts must both contain these four
     * ids or findViewById fails at creation.
     */
    inner class TextVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textBody: TextView = itemView.findViewById(R.id.textBody)
        val textMeta: TextView = itemView.findViewById(R.id.textMeta)
        val iconLock: ImageView = itemView.findViewById(R.id.iconLock)
        val btnOverflow: ImageView = itemView.findViewById(R.id.btnMsgOverflow)
    }

    /**
     * Form rows have no lock or overflow menu. The container holds only views that bindInteractive
     * adds.
     */
    inner class InteractiveVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.textCardTitle)
        val body: TextView = itemView.findViewById(R.id.textCardBody)
        val container: LinearLayout = itemView.findViewById(R.id.containerComponents)
        val meta: TextView = itemView.findViewById(R.id.textMeta)
    }

    /**
     * Looked up once per holder. bindMedia toggles between the thumbnail and the file card and
     * rewires every click listener on each bind.
     */
    inner class MediaVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: LinearLayout = itemView.findViewById(R.id.mediaContainer)
        val imgThumbnail: ImageView = itemView.findViewById(R.id.imgThumbnail)
        val cardFile: LinearLayout = itemView.findViewById(R.id.cardFile)
        val textFileIcon: TextView = itemView.findViewById(R.id.textFileIcon)
        val textFileName: TextView = itemView.findViewById(R.id.textFileName)
        val textFileSize: TextView = itemView.findViewById(R.id.textFileSize)
        val btnDownload: ImageView = itemView.findViewById(R.id.btnDownload)
        val textMeta: TextView = itemView.findViewById(R.id.textMeta)
        val iconLock: ImageView = itemView.findViewById(R.id.iconLock)
        val btnOverflow: ImageView = itemView.findViewById(R.id.btnMsgOverflow)
    }
}
