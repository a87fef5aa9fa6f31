/*
 * Overlays an AI result on an ultrasound image. A full-size ImageView shows the result's mask
 * bitmap, and a private child view draws each detection's outline with a size label on top of it.
 * Once a UsImageView is attached, a pre-draw listener on that view's tree moves and resizes this
 * layout to the rectangle that the image's drawable fills on screen. Because both children fill
 * this layout, they stay lined up with the shown image. setResult stores the result, swaps the
 * mask and redraws the detections, and detachUsImageView removes the listener again.
 */
package com.bradatra.leltekultrasound.flutter.unai

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bradatra.leltekultrasound.R
import com.bradatra.leltekultrasound.UsImageView

class UnAiMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val maskImageView = ImageView(context)
    private val detectionView = UnAiDetectionView(context)
    private var usImageView: UsImageView? = null
    private var segInfoTextView: TextView? = null
    private var result: UnAiResult? = null

    var mmPerPixel: Float = 0.026f

    /**
     * Runs before each frame of the attached image's view tree; returning true lets that frame
     * draw once the bounds are synced.
     */
    private val onPreDrawListener = ViewTreeObserver.OnPreDrawListener {
        syncBounds()
        true
    }

    init {
        setupView()
    }

    fun attachUsImageView(view: UsImageView) {
        usImageView = view
        // The listener stays registered on the image's tree until detachUsImageView removes it.
        view.viewTreeObserver.addOnPreDrawListener(onPreDrawListener)
    }

    fun detachUsImageView() {
        usImageView?.viewTreeObserver?.removeOnPreDrawListener(onPreDrawListener)
        usImageView = null
    }

    fun setSegInfoTextView(textView: TextView) {
        segInfoTextView = textView
    }

    /**
     * Keeps the linked info text shown or hidden together with the overlay.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        segInfoTextView?.visibility = visibility
    }

    private fun syncBounds() {
        // Skipped while hidden, so a hidden overlay keeps its last position and size.
        if (visibility != View.VISIBLE) return
        val us = usImageView ?: return
        val drawable = us.drawable ?: return

        val w = drawable.intrinsicWidth.toFloat()
        val h = drawable.intrinsicHeight.toFloat()
        if (w <= 0f || h <= 0f) return

        // mapRect turns the drawable's own size into its on-screen rectangle; e.g. a 400x300
        // drawable scaled 2x and shifted 50 px right maps to left 50, width 800, height 600.
        val matrix = us.imageMatrix
        val bounds = RectF(0f, 0f, w, h)
        matrix.mapRect(bounds)

        val bWidth = bounds.width().toInt()
        val bHeight = bounds.height().toInt()

        // Returns early when nothing changed, because this runs before every frame and reassigning
        // layoutParams requests a new layout.
        if (translationX == bounds.left && translationY == bounds.top &&
            layoutParams?.width == bWidth && layoutParams?.height == bHeight) {
            return
        }

        translationX = bounds.left
        translationY = bounds.top

        layoutParams?.apply {
            width = bWidth
            height = bHeight
            // Assigning the params back is what makes the new width and height take effect.
            this@UnAiMaskView.layoutParams = this
        }
    }

    private fun setupView() {
        setBackgroundColor(Color.TRANSPARENT)
        isClickable = false
        isFocusable = false

        // FIT_XY stretches the mask over the whole overlay, which matches the image's displayed
        // rectangle.
        maskImageView.scaleType = ImageView.ScaleType.FIT_XY
        addView(maskImageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        detectionView.setBackgroundColor(Color.TRANSPARENT)
        addView(detectionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setResult(result: UnAiResult?) {
        this.result = result
        updateUI()
    }

    private fun updateUI() {
        maskImageView.setImageBitmap(result?.mask)
        detectionView.setResult(result)
        // invalidate schedules onDraw so the new detections are painted.
        detectionView.invalidate()
    }

    /**
     * Draws detections in its own coordinates, scaling each point from the model's input size to
     * this view's width and height per axis.
     */
    private class UnAiDetectionView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }
        @SuppressLint("UseKtx")
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 30f
            color = Color.WHITE
        }
        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        private val paddingHorizontal = 8f
        private var result: UnAiResult? = null

        fun setResult(result: UnAiResult?) {
            this.result = result
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            result?.let { res ->
                for (det in res.detections) {
                    drawDetection(canvas, det, res)
                }
            }
        }
        @SuppressLint("DefaultLocale")
        private fun calLabelForWidthAndHeight(wPixel: Double,hPixel: Double): String {
            return String.format(
                "%.2f",
                wPixel * (result?.scale ?: 0.026f),
            ) + " * " + String.format("%.2fmm", hPixel * (result?.scale ?: 0.026f))
        }

        private fun drawDetection(canvas: Canvas, det: UnAiDetection, res: UnAiResult) {
            @SuppressLint("UseKtx", "UseKtx")
            val color = if (det.cls == 1) {
                ContextCompat.getColor(context, R.color.symetec_orange)
            } else {
                try {
                    ContextCompat.getColor(context, R.color.symetec_primary)
                } catch (e : Exception) {
                    Color.GREEN
                }
            }
            paint.color = color
            bgPaint.color = color
            bgPaint.alpha = 204 // 80% alpha

            val viewW = width.toFloat()
            val viewH = height.toFloat()
            val imgW = res.inputWidth
            val imgH = res.inputHeight

            val vertices = det.vertices
            val bbox = det.bbox
            val obb = det.obb

            // Guards the divisions by input size below; a result without a positive input size
            // draws nothing.
            if (imgW <= 0 || imgH <= 0) return



            val className = res.aiType.getClassName(det.cls)
            val trackLabel = det.track_id?.let { " #$it" } ?: ""
            val label = "$className$trackLabel ${(det.conf * 100).toInt()}%"

            // Polygons need at least four points; e.g. with input width 640 in a 1280 px wide
            // view, each x is doubled.
            if (vertices != null && vertices.size >= 4) {
                val path = Path()
                // Extents are tracked in input pixels, not view pixels, so the size label reports
                // model-space spans.
                var minX = Double.MAX_VALUE
                var maxX = Double.MIN_VALUE
                var minY = Double.MAX_VALUE
                var maxY = Double.MIN_VALUE

                vertices.forEachIndexed { index, point ->
                    if (point.size >= 2) {
                        val vx = point[0]
                        val vy = point[1]
                        val sx = vx.toFloat() * (viewW / imgW)
                        val sy = vy.toFloat() * (viewH / imgH)

                        if (index == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)

                        if (vx < minX) minX = vx
                        if (vx > maxX) maxX = vx
                        if (vy < minY) minY = vy
                        if (vy > maxY) maxY = vy
                    }
                }
                path.close()
                canvas.drawPath(path, paint)

                // The polygon's label is anchored at its first vertex.
                val startX = (viewW / imgW) * vertices[0][0].toFloat()
                val startY = vertices[0][1].toFloat() * (viewH / imgH)
                drawText(canvas, calLabelForWidthAndHeight(maxX - minX,maxY - minY), startX, startY, color)
            } else if (bbox != null) {
                val left = bbox.x1.toFloat() * (viewW / imgW)
                val top = bbox.y1.toFloat() * (viewH / imgH)
                val right = bbox.x2.toFloat() * (viewW / imgW)
                val bottom = bbox.y2.toFloat() * (viewH / imgH)

                canvas.drawRect(left, top, right, bottom, paint)
                // The box label uses the box's input-pixel width and height and is anchored at its
                // top-left corner.
                drawText(canvas, calLabelForWidthAndHeight(bbox.x2 - bbox.x1,bbox.y2 - bbox.y1), left, top, color)
            } else if (obb != null) {
                val cx = obb.x_center.toFloat() * (viewW / imgW)
                val cy = obb.y_center.toFloat() * (viewH / imgH)
                val w = obb.w.toFloat() * (viewW / imgW)
                val h = obb.h.toFloat() * (viewH / imgH)
                // obb.r is in radians, while Canvas.rotate takes degrees and turns around the box
                // centre.
                val angle = Math.toDegrees(obb.r).toFloat()

                // save and restoreToCount limit the rotation to the box, so the label is drawn
                // unrotated; finally restores the canvas even if drawing throws.
                val save = canvas.save()
                canvas.rotate(angle, cx, cy)
                try {
                    canvas.drawRect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, paint)
                } finally {
                    canvas.restoreToCount(save)
                }
                drawText(canvas, calLabelForWidthAndHeight(obb.w,obb.h), cx, cy, color)
            }
        }

        private fun drawText(canvas: Canvas, text: String, x: Float, y: Float, color: Int) {
            val textWidth = textPaint.measureText(text)
            val metrics = textPaint.fontMetrics
            val textHeight = metrics.bottom - metrics.top
            // textY is the label box's bottom edge, 20 px above the anchor and never less than 0.
            val textY = maxOf(0f, y - 20)

            // The background spans the text width plus padding on both sides, and the full font
            // height ending at textY.
            canvas.drawRect(
                RectF(x, textY - textHeight, x + textWidth + 2 * paddingHorizontal, textY),
                bgPaint
            )
            // Subtracting metrics.bottom places the descenders on the background's bottom edge.
            canvas.drawText(text, x + paddingHorizontal, textY - metrics.bottom, textPaint)
        }
    }
}
