package com.tellalor.pet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 悬浮在其他应用上层的桌宠：前台服务 + overlay 窗口（立绘 + 气泡），收 START/STOP/SHOW/HIDE/REFRESH 指令，
 * 把回复放进气泡并用自己的 TtsPlayer 念出来。
 */
class FloatingPetService : Service() {
    companion object {
        private const val CHANNEL = "pet"
        private const val NOTI_ID = 7
        private const val ACTION = "com.tellalor.pet.action."

        /** 服务在跑、窗口在。 */
        @Volatile var alive = false
            private set
        /** 页面的回复正在出声（页面的 TtsPlayer 念完后清掉）。 */
        @Volatile var appReplySpeaking = false
        @Volatile private var running: FloatingPetService? = null
        private val main = Handler(Looper.getMainLooper())

        /** 文字放进在跑的桌宠气泡；没在跑就什么都不做。 */
        fun sayToBubble(text: String) {
            main.post { running?.showBubble(text) }
        }

        /** 旁观到的一段回复：进气泡，也念出来。 */
        fun deliverWatched(piece: String, queued: Boolean) {
            main.post {
                val s = running ?: return@post
                s.showBubble(if (queued) "$PET_QUEUED_TEXT\n$piece" else piece)
                s.tts?.enqueue(piece)
            }
        }
    }

    private var root: LinearLayout? = null
    private lateinit var sprite: ImageView
    private lateinit var bubble: TextView
    private var tts: TtsPlayer? = null
    private var speaking = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION + "STOP" -> { stopSelf(); return START_NOT_STICKY }
            ACTION + "SHOW" -> root?.visibility = View.VISIBLE
            ACTION + "HIDE" -> if (!PetSettings.showInApp(this)) root?.visibility = View.GONE
            ACTION + "REFRESH", "com.tellalor.pet.REFRESH_OUTFIT" -> applyConfig()
            else -> start()
        }
        return START_STICKY
    }

    private fun start() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW))
        startForeground(
            NOTI_ID,
            Notification.Builder(this, CHANNEL)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .build(),
        )
        if (root != null) return
        val view = LayoutInflater.from(this).inflate(R.layout.overlay_pet, null) as LinearLayout
        bubble = TextView(this).apply {
            setBackgroundResource(R.drawable.bg_card)
            setTextColor(getColor(R.color.pet_text))
            setPadding(24, 12, 24, 12)
            maxWidth = (240 * resources.displayMetrics.density).toInt()
            visibility = View.GONE
        }
        sprite = ImageView(this).apply { setImageResource(R.drawable.ic_pet) }
        view.findViewById<LinearLayout>(R.id.petRoot).apply { addView(bubble); addView(sprite) }
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.BOTTOM or Gravity.END }
        getSystemService(WindowManager::class.java).addView(view, lp)
        root = view
        tts = TtsPlayer(this, PetClient { PetSettings.load(this) }, { PetSettings.load(this) },
            SpeakingChangedRef(this), TtsErrorRef(this), TtsDrainedRef(this))
        applyConfig()
        running = this
        alive = true
    }

    /** 重新读配置：立绘尺寸、换装、气泡开关。 */
    private fun applyConfig() {
        if (root == null) return
        val cfg = PetSettings.load(this)
        val px = (cfg.spriteSize * resources.displayMetrics.density).toInt()
        sprite.layoutParams = LinearLayout.LayoutParams(px, px)
        sprite.contentDescription = PetConfig.OUTFITS.firstOrNull { it.first == cfg.outfit }?.second
        if (!PetSettings.feature(this, "bubble")) bubble.visibility = View.GONE
    }

    /** 气泡跟随电脑端的 bubble 开关：关着就不显示。 */
    private fun showBubble(text: String) {
        if (root == null || text.isBlank() || !PetSettings.feature(this, "bubble")) return
        bubble.text = text.trim()
        bubble.visibility = View.VISIBLE
    }

    fun onSpeakingChanged(speaking: Boolean) {
        this.speaking = speaking
    }

    fun onTtsError(msg: String) {
        showBubble(msg)
    }

    fun onTtsDrained() {
        appReplySpeaking = false
    }

    override fun onDestroy() {
        running = null
        alive = false
        tts?.release(); tts = null
        root?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
        root = null
        super.onDestroy()
    }
}
