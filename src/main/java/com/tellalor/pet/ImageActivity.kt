/*
 * Displays a list of image paths one at a time in a full-screen view, with a counter and a back
 * control. open() puts the paths and a clamped start index into the intent, and onCreate reads
 * them back, drops blank paths and calls show(). show() cancels any pending load, clears the view
 * and asks HostImage for a bitmap bounded by the longer screen side. ZoomView owns the drawing
 * matrix and the zoom scale, turns touches into pinch, double-tap and pan, and calls next() or
 * prev() on a fast swipe when not zoomed in. A load callback that arrives after the index has
 * changed is ignored, because it compares the index captured when the load was requested.
 */
package com.tellalor.pet

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/** Full image viewer: swipe through images, pinch to zoom, pan and double-tap to zoom in or out. */
class ImageActivity : Activity() {
    private lateinit var stage: FrameLayout
    private lateinit var counter: TextView
    private lateinit var zoom: ZoomView
    private var paths: List<String> = emptyList()
    private var index = 0
    /**
     * Key returned by the latest HostImage.load. While it is blank, nothing is cancelled in show()
     * or onDestroy().
     */
    private var loadingKey = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        stage = findViewById(R.id.imageStage)
        counter = findViewById(R.id.imageCounter)
        zoom = ZoomView(this)
        stage.addView(zoom, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        findViewById<TextView>(R.id.imageBack).setOnClickListener { finish() }
        // Blank entries are removed before the index is applied, so EXTRA_INDEX counts positions
        // in the filtered list.
        val list = intent?.getStringArrayListExtra(EXTRA_PATHS)?.filter { it.isNotBlank() }.orEmpty()
        if (list.isEmpty()) { finish(); return }
        paths = list
        // Out-of-range starts are pulled into the list, e.g. index 7 with 3 paths becomes 2.
        index = intent?.getIntExtra(EXTRA_INDEX, 0)?.coerceIn(0, list.size - 1) ?: 0
        counter.visibility = if (paths.size <= 1) View.INVISIBLE else View.VISIBLE
        show()
    }

    override fun onDestroy() {
        if (loadingKey.isNotBlank()) HostImage.cancel(loadingKey)
        zoom.setBitmap(null)
        super.onDestroy()
    }

    private fun show() {
        if (loadingKey.isNotBlank()) HostImage.cancel(loadingKey)
        zoom.setBitmap(null)
        counter.text = if (paths.size > 1) "${index + 1} / ${paths.size}" else ""
        val path = paths[index]
        // Longer screen side in pixels, e.g. 2400 on a 1080×2400 display, passed as the loader's
        // size bound.
        val max = maxOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        // Captured so the callback can tell whether the user has moved to another image.
        val current = index
        loadingKey = HostImage.load(this, path, max) { bmp ->
            // Ignore results for an image the user has already swiped away from.
            if (current != index || isFinishing || isDestroyed) return@load
            // On a failed load the counter is made visible even for a single image, so the error
            // text shows.
            if (bmp == null) { zoom.setBitmap(null); counter.text = "看不了"; counter.visibility = View.VISIBLE }
            else { zoom.setBitmap(bmp); counter.text = if (paths.size > 1) "${index + 1} / ${paths.size}" else "" }
        }
    }

    /**
     * Wraps around: with 3 paths, next() from 2 goes to 0, and prev() from 0 goes to 2 because
     * size is added before the modulo.
     */
    private fun next() { if (paths.size > 1) { index = (index + 1) % paths.size; show() } }
    private fun prev() { if (paths.size > 1) { index = (index - 1 + paths.size) % paths.size; show() } }
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    inner class ZoomView(context: Context) : View(context) {
        private var bmp: Bitmap? = null
        private val matrix = Matrix()
        // Zoom relative to the fitted size: 1 means fitted, and pinching keeps it within 1..4.
        private var scale = 1f
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f
        private var lastY = 0f
        private var downAt = 0L

        private val scaleDet = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The total scale is clamped, then only the ratio is applied to the matrix, e.g.
                // scale 3.5 with factor 1.5 gives next 4 and factor 4/3.5 ≈ 1.14.
                val next = (scale * detector.scaleFactor).coerceIn(1f, 4f)
                val factor = next / scale
                matrix.postScale(factor, factor, detector.focusX, detector.focusY)
                scale = next
                clamp()
                invalidate()
                return true
            }
        })
        private val tapDet = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Above 1.2 a double-tap goes back to the fitted view, otherwise it zooms to 2.5
                // around the tapped point.
                val target = if (scale > 1.2f) 1f else 2.5f
                if (target == 1f) {
                    fit()
                } else {
                    val factor = target / scale
                    matrix.postScale(factor, factor, e.x, e.y)
                    scale = target
                    clamp()
                }
                invalidate()
                return true
            }
        })

        fun setBitmap(value: Bitmap?) {
            bmp = value
            // fit() resets scale to 1, so each new bitmap starts unzoomed.
            fit()
            invalidate()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            fit()
        }

        // With no bitmap it returns before touching the matrix. Before layout the sizes are zero
        // and the matrix stays at identity until onSizeChanged calls fit() again.
        private fun fit() {
            val b = bmp ?: return
            matrix.reset()
            scale = 1f
            val cw = width.toFloat()
            val ch = height.toFloat()
            if (cw <= 0f || ch <= 0f || b.width <= 0 || b.height <= 0) return
            // Fits inside and centres, e.g. a 4000×3000 bitmap in a 1080×2400 view gives s =
            // min(0.27, 0.8) = 0.27, an image of 1080×810, and a top offset of 795.
            val s = minOf(cw / b.width, ch / b.height)
            matrix.postScale(s, s)
            matrix.postTranslate((cw - b.width * s) / 2f, (ch - b.height * s) / 2f)
        }

        // Near fitted scale the image is only recentred. Otherwise each axis is handled on its
        // own: a side smaller than the view is centred, and a larger one is shifted so no gap
        // opens at its edges.
        private fun clamp() {
            val b = bmp ?: return
            if (scale <= 1.01f) {
                val rect = RectF(0f, 0f, b.width.toFloat(), b.height.toFloat())
                matrix.mapRect(rect)
                matrix.postTranslate((width - rect.width()) / 2f - rect.left, (height - rect.height()) / 2f - rect.top)
                invalidate()
                return
            }
            val rect = RectF(0f, 0f, b.width.toFloat(), b.height.toFloat())
            matrix.mapRect(rect)
            var dx = 0f
            var dy = 0f
            val cw = width.toFloat()
            val ch = height.toFloat()
            if (rect.width() <= cw) dx = (cw - rect.width()) / 2f - rect.left
            else { if (rect.left > 0) dx = -rect.left; if (rect.right < cw) dx = cw - rect.right }
            if (rect.height() <= ch) dy = (ch - rect.height()) / 2f - rect.top
            else { if (rect.top > 0) dy = -rect.top; if (rect.bottom < ch) dy = ch - rect.bottom }
            if (dx != 0f || dy != 0f) matrix.postTranslate(dx, dy)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Both detectors see every event before the manual handling, and returning true keeps
            // the rest of the gesture coming to this view.
            scaleDet.onTouchEvent(event)
            tapDet.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x; downY = event.y; lastX = event.x; lastY = event.y
                    downAt = System.currentTimeMillis()
                }
                MotionEvent.ACTION_MOVE -> {
                    // Panning happens only when zoomed and not mid-pinch. lastX and lastY are
                    // updated on every move, so a pan that follows a pinch does not jump.
                    if (!scaleDet.isInProgress && scale > 1.01f) {
                        matrix.postTranslate(event.x - lastX, event.y - lastY)
                        clamp(); invalidate()
                    }
                    lastX = event.x; lastY = event.y
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A quick horizontal swipe while not zoomed switches images.
                    if (scale <= 1.01f && System.currentTimeMillis() - downAt < 700L) {
                        val dx = event.x - downX
                        val dy = event.y - downY
                        // Needs more than 72dp horizontally and less than 96dp vertically within
                        // 700 ms. A leftward swipe goes to the next image.
                        if (kotlin.math.abs(dx) > dp(72) && kotlin.math.abs(dy) < dp(96)) {
                            if (dx < 0) next() else prev()
                        }
                    }
                    lastX = event.x; lastY = event.y
                }
            }
            return true
        }

        override fun onDraw(canvas: Canvas) {
            // The black fill is drawn even when no bitmap is set.
            canvas.drawColor(Color.BLACK)
            val b = bmp ?: return
            canvas.drawBitmap(b, matrix, null)
        }
    }

    companion object {
        private const val EXTRA_PATHS = "paths"
        private const val EXTRA_INDEX = "index"

        /**
         * An empty list starts nothing, and the index is clamped here as well as on the receiving
         * side.
         */
        fun open(host: Activity, paths: List<String>, index: Int) {
            if (paths.isEmpty()) return
            host.startActivity(Intent(host, ImageActivity::class.java).apply {
                putStringArrayListExtra(EXTRA_PATHS, ArrayList(paths))
                putExtra(EXTRA_INDEX, index.coerceIn(0, paths.size - 1))
            })
        }
    }
}
