/*
 * Captures a finger-drawn signature in one Path, draws it on white and exports it as a Base64 PNG.
 * The signed flag and the onChanged listener let the caller know when a stroke exists.
 */
package org.miledex.amar.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream

/** Panel de firma: el trazo se dibuja con el dedo. */
class SignatureView(context: Context) : View(context) {

    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // 3 dp converted to pixels, so the stroke looks the same at any screen density.
        strokeWidth = 3 * context.resources.displayMetrics.density
    }
    /**
     * Set only by a move, so a tap without movement does not count as a signature; only clear()
     * resets it.
     */
    private var signed = false
    private var onChanged: (() -> Unit)? = null

    init { setBackgroundColor(Color.WHITE) }

    fun setOnSignatureChanged(listener: () -> Unit) { onChanged = listener }

    fun hasSignature(): Boolean = signed

    fun clear() {
        path.reset()
        signed = false
        invalidate()
        onChanged?.invoke()
    }

    /** La firma como PNG (fondo blanco) en Base64 sin saltos de línea. */
    fun toBase64Png(): String {
        // Sizes are raised to at least 1 because Bitmap.createBitmap rejects zero, as before
        // layout. The path is redrawn onto a fresh white bitmap, not copied from the screen.
        val bmp = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.WHITE); drawPath(path, paint) }
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Other actions return false, so they are not consumed and skip invalidate.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Que el RecyclerView no robe el trazo como scroll
                parent?.requestDisallowInterceptTouchEvent(true)
                path.moveTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> { path.lineTo(event.x, event.y); signed = true }
            // The listener fires when the finger lifts, once per stroke rather than on each move.
            MotionEvent.ACTION_UP -> onChanged?.invoke()
            else -> return false
        }
        invalidate()
        return true
    }
}
