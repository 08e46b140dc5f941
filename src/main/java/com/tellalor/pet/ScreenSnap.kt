/*
 * Captures one screen frame as JPEG bytes through a projection grant. capture stores the caller's
 * callback in sink and starts SnapService, which turns the grant into a projection and calls grab.
 * grab mirrors the display into an ImageReader and converts the first readable frame with toJpeg
 * and jpeg. It then tears everything down, and the service passes the result to deliver, which
 * hands it to the stored callback.
 */
package com.tellalor.pet

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * 主动截屏：用 MediaProjection 把当前屏幕拍下来。
 *
 * 原理：
 *  - MediaProjection 需要一次"投影授权"——用户点一次确认框。拿到授权后，
 *    开一张 VirtualDisplay 投到一个 ImageReader 上，读到一帧就是当前屏幕。
 *  - 这帧不存，直接在内存里转成 JPEG 字节，交给调用方。
 *
 * 投影授权要在 [SnapService] 这个前台服务里换成 MediaProjection。
 */
object ScreenSnap {

    private const val TAG = "PetSnap"

    /**
     * Single slot for the pending caller: capture fills it and deliver empties it, so a second
     * capture before delivery replaces the first callback, which is never called.
     */
    @Volatile
    private var sink: ((ByteArray?) -> Unit)? = null

    /** 用 SnapService 拿到的投影抓一帧，转成 JPEG 交给 [done]；失败时给 null。 */
    fun grab(context: Context, projection: MediaProjection, done: (ByteArray?) -> Unit) {
        val dm = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getRealMetrics(dm)
        // Clamping to 1 keeps the reader and virtual display sizes positive even if the metrics
        // report zero.
        val w = dm.widthPixels.coerceAtLeast(1)
        val h = dm.heightPixels.coerceAtLeast(1)
        val density = dm.densityDpi

        val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        val thread = HandlerThread("pet-snap")
        thread.start()
        val handler = Handler(thread.looper)
        var display: VirtualDisplay? = null
        var finished = false

        // Shared teardown for the error, stop and frame paths. The finished flag makes it run
        // once, so a later frame or an onStop raised by projection.stop() returns early and done
        // is never called twice.
        fun finish(bytes: ByteArray?) {
            if (finished) return
            finished = true
            runCatching { display?.release() }
            runCatching { reader.close() }
            runCatching { projection.stop() }
            runCatching { thread.quitSafely() }
            done(bytes)
        }

        // 安卓 14 要求在用 VirtualDisplay 前先注册回调，不然直接抛
        if (Build.VERSION.SDK_INT >= 34) {
            runCatching {
                projection.registerCallback(object : MediaProjection.Callback() {
                    override fun onStop() { finish(null) }
                }, handler)
            }
        }

        reader.setOnImageAvailableListener({ r ->
            val image = runCatching { r.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
            var bytes: ByteArray? = null
            try { bytes = toJpeg(image, w, h) }
            catch (e: Exception) { Log.w(TAG, "转换截图失败：${e.javaClass.simpleName}") }
            finally { runCatching { image.close() } }
            // Reached whether or not conversion worked; after a failure bytes is still null and
            // the caller gets null.
            finish(bytes)
        }, handler)

        try {
            display = projection.createVirtualDisplay(
                "pet-snap", w, h, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.surface, null, handler
            )
        } catch (e: Throwable) {
            Log.w(TAG, "建不了虚拟屏：${e.javaClass.simpleName}")
            // Without a display no frame can arrive, so teardown has to happen here.
            finish(null)
        }
    }

    /** 服务侧读到图后通过这里把字节递回去给最初发起的那个 [capture] 调用。 */
    fun deliver(bytes: ByteArray?) {
        val cb = sink
        sink = null
        runCatching { cb?.invoke(bytes) }
    }

    /** 主入口：带着投影授权结果 [resultCode] / [data] 起 [SnapService] 前台服务拿图。 */
    fun capture(context: Context, resultCode: Int, data: Intent, done: (ByteArray?) -> Unit) {
        // Set before the service starts so the callback is in place for deliver; if the start
        // throws, it is cleared and done is called directly.
        sink = done
        try {
            context.startForegroundService(
                Intent(context, SnapService::class.java)
                    .putExtra(SnapService.EXTRA_CODE, resultCode)
                    .putExtra(SnapService.EXTRA_DATA, data)
            )
        } catch (e: Exception) {
            sink = null
            Log.w(TAG, "起不了截屏服务：${e.javaClass.simpleName}")
            done(null)
        }
    }

    /** ImageReader 的 RGBA 帧带行尾填充，先裁齐再编成 JPEG。 */
    private fun toJpeg(image: Image, w: Int, h: Int): ByteArray {
        val plane = image.planes[0]
        val buffer = plane.buffer
        // Rows can be wider than pixelStride*w. For example, rowStride 4352, pixelStride 4 and w
        // 1080 give (4352-4320)/4 = 8 padding pixels, so a 1088-wide bitmap is filled and then
        // cropped back to 1080.
        val rowPadding = (plane.rowStride - plane.pixelStride * w).let {
            if (plane.pixelStride > 0) it / plane.pixelStride else 0
        }
        val bitmap = Bitmap.createBitmap(w + rowPadding, h, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(buffer)
        val cropped = if (rowPadding == 0) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, w, h)
        val out = jpeg(cropped)
        if (cropped !== bitmap) cropped.recycle()
        bitmap.recycle()
        return out
    }

    /** 压到最长边 [max]（默认 1600）、JPEG 质量 90。 */
    fun jpeg(bitmap: Bitmap, max: Int = 1600): ByteArray {
        val scaled = scaleDown(bitmap, max)
        val buf = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, buf)
        // Only a scaled copy made here is recycled; the caller's bitmap stays usable.
        if (scaled !== bitmap) scaled.recycle()
        return buf.toByteArray()
    }

    private fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longEdge = max(bitmap.width, bitmap.height)
        if (longEdge <= maxSide) return bitmap
        // Keeps the aspect ratio: a 1080x2400 bitmap with maxSide 1600 gives a ratio of 0.667 and
        // an output of 720x1600.
        val ratio = maxSide.toFloat() / longEdge
        val nw = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val nh = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true)
    }
}
