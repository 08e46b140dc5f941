/*
 * Pairs this device with a computer by QR code or pasted text, and saves settings only after a
 * live check succeeds. A Camera2 camera, back-facing when one exists, feeds a TextureView and a
 * YUV ImageReader. onFrame decodes the luminance of every third frame with ZXing, closes the
 * camera on a hit, and hands the text to handlePayload, which parses it and calls verify. Camera
 * callbacks and decoding share one HandlerThread, verification runs on its own Thread, and views
 * change through runOnUiThread. The flags closing, verifying, cameraReady and surfaceReady
 * coordinate these threads, and any camera failure ends in fallback, which leaves the paste path
 * open.
 */
package com.tellalor.pet

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.text.InputType
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer

/**
 * 扫码对准：相机扫电脑上的配对二维码 → 本机验证在线状态 → 通过才保存配置。
 *
 * 验证优先，别在扫出来一瞬间就写进去：
 *  - ZXing 只负责从二维码里捞出文本，不联网，也不判断真假
 *  - 真正的判定靠 PetClient.state()：用这组 baseUrl+token 实际请求一次，成功才 PetSettings.save
 *  - 401=令牌不对；连不上=电脑端没在运行。失败只提示，不写配置
 *  - 没有相机或打不开相机时走兜底，始终留有「粘贴配对链接」出口
 *
 * 格式解析交给 PetConfig.parsePairPayload，UI 层不解析格式。
 */
class ScanActivity : Activity() {

    companion object {
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult;
         * results for any other code are ignored there.
         */
        private const val REQ_CAMERA = 61
    }

    // ---- UI ----
    private lateinit var preview: TextureView
    /**
     * Draws the viewfinder mask over the preview; fallback and a successful decode set showMask to
     * false and invalidate it so the mask disappears.
     */
    private lateinit var overlay: ScanOverlayView
    private lateinit var statusText: TextView
    private lateinit var hintText: TextView
    /**
     * Hidden until a session is configured on a camera whose characteristics report a flash unit;
     * fallback and verifyFailed hide it again.
     */
    private lateinit var torchBtn: Button
    private lateinit var pasteBtn: Button
    /**
     * Shown only by verifyFailed; its click clears verifying and closing and reopens the camera
     * when no device is held.
     */
    private lateinit var retryBtn: Button

    // ---- 相机状态 ----
    private var device: CameraDevice? = null
    /**
     * Set in onConfigured; toggleTorch replaces its repeating request and closeCamera closes it.
     */
    private var session: CameraCaptureSession? = null
    /**
     * Created lazily from the TextureView's SurfaceTexture in startPreview and reused for later
     * sessions; closeCamera releases and nulls it.
     */
    private var previewSurface: Surface? = null
    /**
     * Second output of the capture session, holding at most 2 images; its listener runs onFrame on
     * the camera thread through handler.
     */
    private var reader: ImageReader? = null
    private var cameraId: String? = null
    private var chars: CameraCharacteristics? = null
    private var flashAvailable = false
    /**
     * Flipped by toggleTorch and reset to false by closeCamera, so a reopened camera starts with
     * the torch off.
     */
    private var torchOn = false
    private var closing = false          // 页面关闭中：不再取帧、不再开相机
    private var verifying = false        // 验证中，不再解码新帧

    /**
     * Created once in openCamera and kept across closeCamera; only onDestroy quits it.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var cameraReady = false      // 相机已打开可以接 Surface
    private var surfaceReady = false     // 预览 Surface 已就绪，两个一对齐才开会话
    /**
     * Incremented only for frames that pass the verifying/closing check and never reset, so the
     * sampling phase carries over when the camera is reopened.
     */
    private var frameCount = 0           // 抽样：每 3 帧解一次

    /**
     * Restricts ZXing to QR codes and asks it to search harder, trading decode time per frame for
     * detection rate; decodeWithState reuses these hints on every frame.
     */
    private val zx = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
        ))
    }

    /**
     * Builds the UI before any camera work so fallback always has views to update, then takes one
     * of three paths: no camera feature goes to fallback, a granted permission goes to
     * maybeStartCamera, and otherwise it asks and continues in onRequestPermissionsResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        buildUi()

        // 先确认有相机能力，没有就直接退到手动粘贴
        if (!packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY)) {
            fallback("这台设备没有可用相机 · 用下面的粘贴链接")
            return
        }
        if (checkSelfPermission(Manifest.permission.CAMERA)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            maybeStartCamera()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA) return
        // An empty grantResults, as for a cancelled request, gives null here, so it counts as
        // denied and goes to fallback.
        if (grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            maybeStartCamera()
        } else {
            fallback("没有相机权限")
        }
    }

    override fun onDestroy() {
        // Set before closeCamera so that an onOpened or onConfigured arriving later closes what it
        // receives, and so that onFrame stops decoding.
        closing = true
        closeCamera()
        // quitSafely lets messages already queued on the camera thread run before the looper
        // stops.
        thread?.quitSafely()
        thread = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Same result as the top back button: RESULT_CANCELED, so nothing is reported as paired.
        setResult(RESULT_CANCELED); finish()
    }

    // ================= UI =================

    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    /**
     * Builds the whole layout in code. Children of the FrameLayout draw in the order they are
     * added, so the overlay covers the preview and the bottom card and back button cover both; the
     * card holds status, hint and a row of three weighted buttons.
     */
    private fun buildUi() {
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        // 全屏相机预览
        preview = TextureView(this)
        root.addView(preview, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // 取景框遮罩，独立的自定义 View 画
        overlay = ScanOverlayView(this).apply {
            root.addView(this, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

        // 底部信息卡 + 按钮
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(18.dp(), 16.dp(), 18.dp(), 16.dp())
        }
        val panelLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.BOTTOM; setMargins(16.dp(), 0, 16.dp(), 28.dp()) }
        root.addView(panel, panelLp)

        statusText = TextView(this).apply {
            text = "扫电脑上的二维码"
            setTextColor(getColor(R.color.pet_text)); setTextSize(15f)
        }
        panel.addView(statusText)

        hintText = TextView(this).apply {
            text = "对准电脑上的配对二维码"
            setTextColor(getColor(R.color.pet_text_dim)); setTextSize(13f)
            setPadding(0, 6.dp(), 0, 0)
        }
        panel.addView(hintText)

        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 14.dp(), 0, 0)
        }
        panel.addView(row)

        torchBtn = button("手电筒").apply {
            visibility = View.GONE
            setOnClickListener { toggleTorch() }
        }
        row.addView(torchBtn, weight())

        pasteBtn = button("粘贴链接").apply {
            setOnClickListener { pastePayload() }
        }
        row.addView(pasteBtn, weight())

        retryBtn = button("重新扫").apply {
            visibility = View.GONE
            // Resets the screen to the scanning state. After a decode or a paste, closeCamera has
            // already nulled device, so this path reopens the camera through maybeStartCamera.
            setOnClickListener {
                retryBtn.visibility = View.GONE
                pasteBtn.visibility = View.VISIBLE
                setStatus("扫电脑上的二维码", getColor(R.color.pet_text))
                verifying = false
                closing = false
                if (device == null) maybeStartCamera()
            }
        }
        row.addView(retryBtn, weight())

        val back = button("返回").apply {
            setOnClickListener { setResult(RESULT_CANCELED); finish() }
        }
        root.addView(back, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.TOP or Gravity.END; setMargins(0, 36.dp(), 18.dp(), 0) })

        setContentView(root)
    }

    /**
     * A width of 0 with weight 1 makes the visible buttons share the row equally; GONE buttons
     * take no share, so the remaining ones widen.
     */
    private fun weight(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
    ).apply { marginStart = 6.dp(); marginEnd = 6.dp() }

    private fun button(text: String): Button = Button(this).apply {
        this.text = text; textSize = 14f; isAllCaps = false
        setTextColor(getColor(R.color.pet_accent))
        setBackgroundResource(R.drawable.bg_btn_ghost)
        minHeight = 48.dp(); stateListAnimator = null
    }

    /**
     * Callable from the camera thread and the verify thread because the update is posted to the UI
     * thread; when the caller is already on it, runOnUiThread runs at once.
     */
    private fun setStatus(text: String, color: Int) {
        runOnUiThread { statusText.text = text; statusText.setTextColor(color) }
    }

    /** 无相机/相机出错兜底：隐藏相机相关按钮，主推粘贴。 */
    private fun fallback(reason: String) {
        runOnUiThread {
            setStatus(reason, getColor(R.color.pet_accent))
            hintText.text = "也可以直接粘贴配对链接"
            torchBtn.visibility = View.GONE
            retryBtn.visibility = View.GONE
            pasteBtn.visibility = View.VISIBLE
            // Turning off the mask leaves only the raw preview, or black if no camera opened,
            // behind the card.
            overlay.showMask = false
            overlay.invalidate()
        }
    }

    // ================= 相机 =================

    private fun maybeStartCamera() {
        // Clears surfaceReady and installs the listener first. If the SurfaceTexture already
        // exists it opens the camera right away, otherwise onSurfaceTextureAvailable does it
        // later. startPreview itself runs only from onOpened once surfaceReady is true.
        surfaceReady = false
        preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                surfaceReady = true
                applyPreviewTransform()
                // Opens only if no camera is open yet and CAMERA permission is still granted;
                // openCamera also returns early when a device exists or the page is closing.
                if (!cameraReady && checkSelfPermission(Manifest.permission.CAMERA)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) openCamera()
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                applyPreviewTransform()
            }
            // Returning true lets the TextureView release the SurfaceTexture itself; surfaceReady
            // goes false so onOpened will not start a session on it.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { surfaceReady = false; return true }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        if (preview.isAvailable) { surfaceReady = true; openCamera() }
    }

    /**
     * 预览缓冲的横竖方向可能和 TextureView 不一致。
     *
     * 做法：方向不一致时用 matrix 旋转 90°，再等比缩放铺满、居中。
     * 取帧解码仍从原始整帧拿（ZXing 自己搜索，不依赖显示变换），不用动。
     */
    private fun applyPreviewTransform() {
        val vw = preview.width.toFloat(); val vh = preview.height.toFloat()
        // A view that is not laid out yet has zero size; returning here avoids a division by zero,
        // and onSurfaceTextureSizeChanged and onOpened call this again later.
        if (vw <= 0 || vh <= 0) return
        // Until openCamera sets previewSize, the 1280x720 default is used. Example: a 1080x2340
        // view with a 1280x720 buffer gives rotate=true, bufW=720 and bufH=1280, so s=max(1.5,
        // 1.828)=1.828 and the rotated frame is scaled about the centre, with the sides cropped.
        val rotate = (vw > vh) != (previewSize.width > previewSize.height)  // 视图与缓冲横竖不一致时为 true
        val bufW = if (rotate) previewSize.height.toFloat() else previewSize.width.toFloat()
        val bufH = if (rotate) previewSize.width.toFloat() else previewSize.height.toFloat()
        // 等比放大到铺满，超出部分由 TextureView 裁剪
        val s = Math.max(vw / bufW, vh / bufH)
        val cx = vw / 2f; val cy = vh / 2f
        val m = Matrix()
        if (rotate) m.postRotate(90f, cx, cy)   // 方向不一致 → 旋转 90°
        m.postScale(s, s, cx, cy)
        preview.setTransform(m)
    }

    /**
     * Runs on the UI thread. It chooses a camera, creates the camera thread if needed, picks a YUV
     * size and builds the ImageReader. It then asks CameraManager to open the device
     * asynchronously, and the flow continues in the StateCallback on the camera thread.
     */
    private fun openCamera() {
        // Prevents a second open while a device is held, and any open after onDestroy.
        if (device != null || closing) return
        val mgr = getSystemService(CameraManager::class.java) ?: run {
            fallback("取不到相机服务 · 用下面的粘贴链接"); return
        }
        // 优先后置，找不到才退到第一个
        cameraId = try {
            // Example: with ids "0" and "1", where "1" faces back, "1" is chosen; with no back
            // lens, "0" is chosen. An access exception and an empty list both end in fallback.
            mgr.cameraIdList.firstOrNull { id ->
                mgr.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: mgr.cameraIdList.firstOrNull()
        } catch (_: CameraAccessException) { null } ?: run {
            fallback("找不到相机 · 用下面的粘贴链接"); return
        }
        // A failed lookup leaves chars null, so flashAvailable is false and pickDecodeSize
        // receives null and returns 1280x720.
        chars = try { mgr.getCameraCharacteristics(cameraId!!) } catch (_: CameraAccessException) { null }
        flashAvailable = chars?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true

        // The same handler serves the camera and session callbacks, the repeating requests and the
        // ImageReader listener, so onFrame never runs concurrently with itself.
        if (thread == null) {
            thread = HandlerThread("scan-camera").apply { start() }
            handler = Handler(thread!!.looper)
        }

        // 挑一个有效的输出尺寸：优先 640x480 以上，取最接近 1280x720 的
        val sizes = try {
            chars?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888)
        } catch (_: Exception) { null }
        val size = pickDecodeSize(sizes)

        previewSize = size   // 记住，供 applyPreviewTransform 算旋转和缩放用
        try {
            reader?.close()
            // maxImages 2 combined with acquireLatestImage in onFrame lets the newest frame
            // replace older ones; every acquired image has to be closed, which the finally in
            // onFrame does.
            reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            reader!!.setOnImageAvailableListener({ r -> onFrame(r) }, handler)
        } catch (e: Exception) {
            // fallback returns Unit, so this both shows the message and leaves openCamera.
            return fallback("相机初始化失败（${e::class.java.simpleName}）· 用下面的粘贴链接")
        }

        try {
            mgr.openCamera(cameraId!!, object : CameraDevice.StateCallback() {
                override fun onOpened(cam: CameraDevice) {
                    // The page was closed while the camera opened: nothing else would close it.
                    if (closing) { cam.close(); return }
                    device = cam
                    cameraReady = true
                    // 等预览 Surface 就绪再开会话
                    if (surfaceReady) { runOnUiThread { applyPreviewTransform() }; startPreview() }
                }
                // Nulling device lets a later openCamera, for example from retry, open again;
                // unlike onError, no message is shown.
                override fun onDisconnected(cam: CameraDevice) { cam.close(); device = null; cameraReady = false }
                override fun onError(cam: CameraDevice, err: Int) {
                    cam.close(); device = null; cameraReady = false
                    fallback("相机被占用或出错（code $err）· 用下面的粘贴链接")
                }
            }, handler)
        } catch (e: SecurityException) {
            // CameraManager.openCamera throws SecurityException when the CAMERA permission is
            // missing at call time.
            fallback("没有相机权限")
        } catch (e: Exception) {
            fallback("打不开相机（${e::class.java.simpleName}）· 用下面的粘贴链接")
        }
    }

    /** 取一个 >= 640x480 且最接近 1280x720 的尺寸给解码缓冲 */
    private var previewSize: Size = Size(1280, 720)

    /**
     * Example with 1920x1080, 1280x960 and 640x480: the scores are 640+360+0=1000, 0+240+400=640
     * and 640+240+400=1280, so 1280x960 wins even though 1920x1080 is 16:9. If no size reaches
     * 640x480, the whole list is scored instead.
     */
    private fun pickDecodeSize(sizes: Array<Size>?): Size {
        if (sizes.isNullOrEmpty()) return Size(1280, 720)
        // 先滤掉过小的，再按离目标的差值和比例打分
        val enough = sizes.filter { it.width >= 640 && it.height >= 480 }
        val pool = if (enough.isEmpty()) sizes.toList() else enough
        val tw = 1280; val th = 720
        val scored = pool.minByOrNull { s ->
            kotlin.math.abs(s.width - tw) + kotlin.math.abs(s.height - th) +
                (if (s.width * 9 == s.height * 16) 0 else 400) // 比例对上给更低分
        }
        return scored ?: sizes[0]
    }

    /**
     * Returns silently without a device, reader or SurfaceTexture. The session gets the preview
     * surface and the reader surface, and one TEMPLATE_PREVIEW repeating request targets both, so
     * each capture goes to the screen and to onFrame.
     */
    private fun startPreview() {
        val cam = device ?: return
        val r = reader ?: return
        val st = preview.surfaceTexture ?: return
        if (previewSurface == null) previewSurface = Surface(st)
        val surfaces = listOf(previewSurface!!, r.surface)
        try {
            cam.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // The page may have closed while the session was being configured; in that
                    // case the session is closed rather than kept.
                    if (closing) { s.close(); return }
                    session = s
                    try {
                        // Continuous-picture autofocus keeps refocusing as the phone moves toward
                        // the screen, and the flash starts off; toggleTorch later builds its own
                        // request with the same targets and autofocus mode and sets the flash mode
                        // there.
                        val req = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                            surfaces.forEach { addTarget(it) }
                            set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                            set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                            set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                        }
                        s.setRepeatingRequest(req.build(), null, handler)
                    } catch (e: Exception) {
                        fallback("预览启动失败（${e::class.java.simpleName}）· 用下面的粘贴链接")
                        return
                    }
                    runOnUiThread {
                        hintText.text = "把二维码放进取景框里"
                        // 有手电才露出手电钮
                        if (flashAvailable) torchBtn.visibility = View.VISIBLE
                    }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) {
                    fallback("相机会话配置失败 · 用下面的粘贴链接")
                }
            }, handler)
        } catch (e: Exception) {
            fallback("预览配置失败（${e::class.java.simpleName}）· 用下面的粘贴链接")
        }
    }

    /**
     * Replaces the repeating request on the current session with one whose flash mode follows
     * torchOn; without a device, session, surface or reader it only flips the flag.
     */
    private fun toggleTorch() {
        torchOn = !torchOn
        val cam = device ?: return
        val s = session ?: return
        val ps = previewSurface ?: return
        val r = reader ?: return
        try {
            val req = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(ps)
                addTarget(r.surface)
                set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(CaptureRequest.FLASH_MODE,
                    if (torchOn) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
            }
            s.setRepeatingRequest(req.build(), null, handler)
        } catch (e: Exception) { toast("手电筒切换失败") }
    }

    // ================= 解码 + 验证 =================

    private fun onFrame(r: ImageReader) {
        // Runs on the camera thread for each image the reader reports. acquireLatestImage drops
        // older queued frames, and a null or a thrown result ends the call.
        val img = try { r.acquireLatestImage() } catch (_: Exception) { null } ?: return
        try {
            // Frames can still arrive after a hit and while the page closes; they are closed
            // unread.
            if (verifying || closing) return
            // frameCount++ yields the old value, so counts 0, 3, 6 and so on are decoded while 1,
            // 2, 4, 5 are skipped: one frame in three.
            if (frameCount++ % 3 != 0) return // 每 3 帧解一次
            val text = decode(img) ?: return
            // Set before closeCamera so any frame that is already queued returns at the check
            // above.
            verifying = true
            runOnUiThread {
                setStatus("已识别，正在验证在线状态…", getColor(R.color.pet_accent))
                overlay.showMask = false
                overlay.invalidate()
            }
            closeCamera() // 停取帧，免得验证期间又抖出别的码
            // handlePayload runs here on the camera thread; it only parses and starts verify,
            // which does its network work on its own thread.
            handlePayload(text)
        } finally {
            // Closing the image returns its buffer to the reader, and this runs on every path,
            // including the early returns above.
            try { img.close() } catch (_: Exception) {}
        }
    }

    /** YUV_420_888 的亮度平面 → PlanarYUVLuminanceSource → ZXing。只取亮度平面，不解彩色 */
    private fun decode(img: Image): String? {
        // Only plane 0 (luminance) is used. It is copied into a packed w*h array because
        // PlanarYUVLuminanceSource is given dataWidth w and so reads rows with no padding.
        val yPlane = img.planes.firstOrNull() ?: return null
        val buffer: ByteBuffer = yPlane.buffer
        val w = img.width; val h = img.height
        val rowStride = yPlane.rowStride
        val luma = ByteArray(w * h)
        // rowStride 可能大于 w（有填充），逐行拷出来
        try {
            // Fast path for packed rows: one bulk read of up to w*h bytes; a shorter buffer leaves
            // the tail of luma at zero.
            if (rowStride == w && yPlane.pixelStride == 1) {
                // 连续块，直接读
                val arr = ByteArray(minOf(buffer.remaining(), w * h))
                buffer.get(arr, 0, minOf(buffer.remaining(), w * h))
                arr.copyInto(luma, 0, 0, arr.size)
            } else {
                // Padded rows: each row is read from row*rowStride and its first w bytes are kept.
                // Example: w=640 and rowStride=704 put row 2 at byte 1408, and bytes 1408..2047 go
                // to luma[1280..1919]. The last row is capped at remaining.
                val tmp = ByteArray(rowStride)
                var outY = 0
                for (row in 0 until h) {
                    val pos = row * rowStride
                    buffer.position(pos)
                    buffer.get(tmp, 0, minOf(rowStride, buffer.remaining()))
                    System.arraycopy(tmp, 0, luma, outY, w)
                    outY += w
                }
            }
        } catch (_: Exception) { return null }
        // The crop covers the whole frame with no mirroring, so ZXing searches the full image
        // regardless of the overlay's square.
        val source = PlanarYUVLuminanceSource(luma, w, h, 0, 0, w, h, false)
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        // ZXing reports that no code was found by throwing; every failure becomes null, and
        // onFrame waits for the next sampled frame.
        return try { zx.decodeWithState(bitmap).text } catch (_: Exception) { null }
    }

    // ================= 验证流程 =================

    /** 当前保存的基址，解析时作缺省地址用 */
    private fun currentBase(): String = PetSettings.load(this).baseUrl

    /**
     * Shared by scanning and pasting. parsePairPayload gets the saved baseUrl as its default, a
     * null result fails without touching settings, and otherwise the pair goes to verify.
     */
    private fun handlePayload(raw: String) {
        val parsed = PetConfig.parsePairPayload(raw, currentBase())
        if (parsed == null) {
            verifyFailed("二维码内容认不出（既不是配对链接也不是令牌）")
            return
        }
        val (base, token) = parsed
        verify(base, token)
    }

    /** 粘贴出口：用户把链接贴进来走同一条验证 */
    private fun pastePayload() {
        // The input allows several lines and turns suggestions off. On confirm, blank text just
        // closes the dialog; otherwise it sets verifying and closes the camera so a scanned code
        // cannot start a second check, then uses the same handlePayload path.
        val input = EditText(this).apply {
            hint = "配对链接 / 令牌 / {\"host\":…,\"token\":…}"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setSingleLine(false)
            setTextColor(getColor(R.color.pet_text))
            setHintTextColor(getColor(R.color.pet_hint))
        }
        AlertDialog.Builder(this)
            .setTitle("粘贴配对内容")
            .setView(input)
            .setPositiveButton("解析并验证") { _, _ ->
                val text = input.text.toString().trim()
                if (text.isBlank()) return@setPositiveButton
                verifying = true
                closeCamera()
                setStatus("正在验证在线状态…", getColor(R.color.pet_accent))
                handlePayload(text)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 本机实测验证：用这组 baseUrl+token 真请求一次状态，成功才算配对有效。
     * 网络放子线程，结果切回主线程更新 UI 并保存。
     */
    private fun verify(base: String, token: String) {
        // An empty base or token fails before any network call.
        if (base.isBlank() || token.isBlank()) {
            verifyFailed("配对信息不完整"); return
        }
        // candidate copies the saved settings with only baseUrl and token replaced, so the other
        // settings survive the save on success.
        val candidate = PetSettings.load(this).copy(baseUrl = base, token = token)
        setStatus("正在验证在线状态…", getColor(R.color.pet_accent))
        // Runs off the UI thread; the final UI updates and the save happen inside runOnUiThread.
        Thread {
            var ok = false
            var errHint = ""
            // 最多 2 次、中间歇约 0.9s，防瞬时网络抖动；401=令牌错，重试没用，立刻判失败。
            for (attempt in 1..2) {
                try {
                    // Each attempt builds a new PetClient from a lambda that returns candidate,
                    // and ok and code come from the returned result.
                    val r = PetClient({ candidate }).state(true)
                    ok = r.ok
                    if (!r.ok) {
                        // The "HTTP 401" prefix is matched at the retry check below. Changing this
                        // text would make a wrong token get retried.
                        // PetClient 连不上时不抛异常，回 code 0
                        errHint = if (r.code == 401) "HTTP 401（令牌不对）" else if (r.code == 0) "连不上电脑：没有应答" else "HTTP ${r.code} ${r.error()}"
                    }
                } catch (e: Exception) {
                    // verifyFailed matches the "连不上电脑" prefix to choose its hint, so keep the
                    // two strings in step.
                    errHint = "连不上电脑：" + (e.message ?: e::class.java.simpleName)
                }
                // ok, or a hint that starts with the 401 text, ends the loop; any other failure is
                // retried once.
                if (ok || errHint.startsWith("HTTP 401")) break
                if (attempt == 1) Thread.sleep(900)  // 连不上/超时：歇一歇再补一次
            }
            // errHint holds the failure from the last attempt and stays empty only when ok is
            // true.
            runOnUiThread {
                if (ok) {
                    // The only write to settings on this screen, reached only after a successful
                    // response.
                    PetSettings.save(this, candidate)
                    setStatus("✓ 已绑定 · 大肥鱼在线", getColor(R.color.pet_accent))
                    hintText.text = "令牌只以掩码保存，不显示明文"
                    retryBtn.visibility = View.GONE
                    pasteBtn.visibility = View.GONE
                    // 稍等再关页，让用户看清结果
                    window.decorView.postDelayed({
                        // Finishes with RESULT_OK 900 ms after the success text appears.
                        setResult(RESULT_OK); finish()
                    }, 900)
                } else {
                    verifyFailed(errHint)
                }
            }
        }.start()
    }

    /**
     * Clears verifying on whichever thread calls it: the camera thread, the verify thread or the
     * UI thread. The camera stays closed until retry reopens it, because every caller path has
     * already run closeCamera.
     */
    private fun verifyFailed(reason: String) {
        verifying = false
        runOnUiThread {
            setStatus("✗ 验证失败：$reason", Color.parseColor("#FF6B6B"))
            // The hint is chosen by prefix: the exception branch and the code-0 branch both start
            // with the connection text and get the "check the computer" hint; 401, other codes and
            // parse failures get the generic one.
            hintText.text = if (reason.startsWith("连不上电脑"))
                "确认电脑端在运行，再重新扫码或粘贴链接"
            else "没有写入配置，重新扫码或粘贴链接就好"
            retryBtn.visibility = View.VISIBLE
            pasteBtn.visibility = View.VISIBLE
            torchBtn.visibility = View.GONE
        }
    }

    /** 关会话、相机、取帧和预览 Surface；不停 thread */
    private fun closeCamera() {
        // Closes in order: session, then device, then reader and surface. Each close is wrapped so
        // one failure does not skip the rest, and each field is nulled so openCamera and
        // startPreview build fresh objects.
        try { session?.close() } catch (_: Exception) {}
        session = null
        try { device?.close() } catch (_: Exception) {}
        device = null
        // With cameraReady false, the surface listener may open the camera again.
        cameraReady = false
        try { reader?.close() } catch (_: Exception) {}
        reader = null
        try { previewSurface?.release() } catch (_: Exception) {}
        previewSurface = null
        torchOn = false
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ================= 取景框遮罩 =================

    /** 黑色半透明盖住整屏，中心挖出正方形取景框，角上画白色粗线。 */
    private class ScanOverlayView(context: Context) : View(context) {
        // Read on each onDraw; callers must invalidate after changing it, as fallback and onFrame
        // do.
        var showMask = true

        private val mask = Paint().apply { color = 0xA6000000.toInt() }
        private val line = Paint().apply {
            color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 6f; isAntiAlias = true
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (!showMask) return

            // 取景框：屏幕短边的 62%
            val side = (minOf(width, height) * 0.62f).toInt()
            val left = (width - side) / 2f
            val top = (height - side) / 2f - height * 0.04f   // 略偏上
            val right = left + side
            val bottom = top + side

            // 四块矩形拼出"屏幕减去取景洞"的阴影部分
            canvas.drawRect(0f, 0f, width.toFloat(), top, mask)
            canvas.drawRect(0f, bottom, width.toFloat(), height.toFloat(), mask)
            canvas.drawRect(0f, top, left, bottom, mask)
            canvas.drawRect(right, top, width.toFloat(), bottom, mask)

            // 四角角线（只画 L 形，中间留空）
            val cl = side * 0.16f
            val r = RectF(left, top, right, bottom)
            // TL
            canvas.drawLine(r.left, r.top, r.left + cl, r.top, line)
            canvas.drawLine(r.left, r.top, r.left, r.top + cl, line)
            // TR
            canvas.drawLine(r.right, r.top, r.right - cl, r.top, line)
            canvas.drawLine(r.right, r.top, r.right, r.top + cl, line)
            // BL
            canvas.drawLine(r.left, r.bottom, r.left + cl, r.bottom, line)
            canvas.drawLine(r.left, r.bottom, r.left, r.bottom - cl, line)
            // BR
            canvas.drawLine(r.right, r.bottom, r.right - cl, r.bottom, line)
            canvas.drawLine(r.right, r.bottom, r.right, r.bottom - cl, line)
        }
    }
}
