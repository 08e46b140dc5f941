/*
 * Runs a foreground service that keeps the pet as an overlay window and drives its voice loop.
 * start() builds the notification, the window, the TtsPlayer and the wake engine once. It then
 * launches a daemon thread that polls the computer's say queue, and a main-looper tick that shows
 * or hides the window by the foreground app. Taps and wake hits go through startRecording,
 * finishRecording, heard and send, and send runs a PetTurn whose callbacks are filtered by
 * turnToken. The wake engine and the recorder share the microphone, so resumeWake restarts
 * listening only when nothing is recording or speaking. The static helpers reach the live instance
 * through running, on the main looper.
 */
package com.tellalor.pet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 悬浮在其他应用上层的桌宠：前台服务 + overlay 窗口（立绘 + 气泡），收 START/STOP/SHOW/HIDE/REFRESH 指令，
 * 把回复放进气泡并用自己的 TtsPlayer 念出来。点一下或喊唤醒词就录音 → asr → PetTurn；
 * 另轮询电脑端的 say、按「只在桌面显示」切换可见、说话时动嘴、401 时提示重新配对。
 */
class FloatingPetService : Service() {
    companion object {
        private const val CHANNEL = "pet"
        private const val NOTI_ID = 7
        /**
         * Intent actions are this prefix plus STOP, SHOW, HIDE or REFRESH; START, which
         * BootReceiver sends, matches none of these and falls to the else branch.
         */
        private const val ACTION = "com.tellalor.pet.action."
        /** 等回复时从缓存里先垫一句。 */
        private val FILLERS = listOf("嗯，我想想", "稍等一下哦", "让我看看")
        /** 自己的声音刚停这么久内听到的唤醒，当回声。 */
        private const val ECHO_MS = 800L
        /**
         * sayLoop sleeps this long between polls, so a say from the computer can take about three
         * seconds plus request time to appear.
         */
        private const val SAY_POLL_MS = 3000L
        /**
         * This is the homeTick period, and it is also the overlap subtracted from the last check
         * time when querying usage events.
         */
        private const val HOME_TICK_MS = 1000L
        /**
         * The mouth frame interval, about 16 frames a second while speaking.
         */
        private const val MOUTH_TICK_MS = 60L
        const val AUTH_TEXT = "电脑端不认这台手机了，请打开面板重新扫码绑定"

        /** 服务在跑、窗口在。 */
        @Volatile var alive = false
            private set
        /** 页面的回复正在出声（页面的 TtsPlayer 念完后清掉）。 */
        @Volatile var appReplySpeaking = false
        /**
         * Set at the end of start() and cleared first in onDestroy(); the static helpers and
         * sayLoop read it, and null means there is no window to talk to.
         */
        @Volatile private var running: FloatingPetService? = null
        private val main = Handler(Looper.getMainLooper())

        /** 文字放进在跑的桌宠气泡；没在跑就什么都不做。 */
        fun sayToBubble(text: String) {
            // Posting lets any thread call this; running is read when the post runs, not when it
            // is made.
            main.post { running?.showBubble(text) }
        }

        /** 旁观到的一段回复：进气泡，也念出来。 */
        fun deliverWatched(piece: String, queued: Boolean) {
            main.post {
                val s = running ?: return@post
                // A queued piece gets PET_QUEUED_TEXT on the line above it in the bubble, but only
                // the piece itself is spoken.
                s.showBubble(if (queued) "$PET_QUEUED_TEXT\n$piece" else piece)
                s.tts?.enqueue(piece)
            }
        }
    }

    /**
     * A non-null root marks that the window exists. sprite and bubble are set in the same pass of
     * start(), so every method that touches them checks root first.
     */
    private var root: LinearLayout? = null
    private lateinit var sprite: ImageView
    private lateinit var bubble: TextView
    internal var tts: TtsPlayer? = null
    private var speaking = false
    /**
     * Settings are loaded on each use, so re-pairing takes effect without restarting the service.
     */
    private val client = PetClient { PetSettings.load(this) }
    private val recorder = VoiceRecorder()
    private var wake: WakeWordEngine? = null
    private var turn: PetTurn? = null
    /**
     * Each send() increments this; callbacks from a turn whose captured token no longer matches
     * are ignored.
     */
    private var turnToken = 0
    private var displayMode = PetConfig.DEFAULT_DISPLAY_MODE
    /**
     * fgPkg is the package of the last ACTIVITY_RESUMED event seen, and fgCheckedAt is the
     * wall-clock time of the last query (0 before the first one).
     */
    private var fgPkg = ""
    private var fgCheckedAt = 0L
    private var sayThread: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // NOT_STICKY here keeps the system from recreating a service that was stopped on
            // purpose.
            ACTION + "STOP" -> { stopSelf(); return START_NOT_STICKY }
            ACTION + "SHOW" -> root?.visibility = View.VISIBLE
            // HIDE is ignored when the setting asks for the pet to stay visible inside the app.
            ACTION + "HIDE" -> if (!PetSettings.showInApp(this)) root?.visibility = View.GONE
            // Two action strings both mean re-read the config; applyConfig does nothing until the
            // window exists.
            ACTION + "REFRESH", "com.tellalor.pet.REFRESH_OUTFIT" -> applyConfig()
            else -> start()
        }
        // STICKY lets the system recreate the service with a null intent, which lands in the else
        // branch and calls start().
        return START_STICKY
    }

    private fun start() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW))
        // This runs before the early return, so every START, including repeats, calls
        // startForeground after a startForegroundService.
        startForeground(
            NOTI_ID,
            Notification.Builder(this, CHANNEL)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(getString(R.string.notif_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .build(),
        )
        // A second START keeps the existing window, threads and engines instead of building
        // duplicates.
        if (root != null) return
        val view = LayoutInflater.from(this).inflate(R.layout.overlay_pet, null) as LinearLayout
        bubble = TextView(this).apply {
            setBackgroundResource(R.drawable.bg_card)
            setTextColor(getColor(R.color.pet_text))
            setPadding(24, 12, 24, 12)
            // The bubble is capped at 240dp; on a density of 3 that is 720 px.
            maxWidth = (240 * resources.displayMetrics.density).toInt()
            visibility = View.GONE
        }
        sprite = ImageView(this).apply { setImageResource(R.drawable.ic_pet); setOnClickListener { onTap() } }
        view.findViewById<LinearLayout>(R.id.petRoot).apply { addView(bubble); addView(sprite) }
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.BOTTOM or Gravity.END }
        getSystemService(WindowManager::class.java).addView(view, lp)
        root = view
        tts = TtsPlayer(this, client, { PetSettings.load(this) },
            SpeakingChangedRef(this), TtsErrorRef(this), TtsDrainedRef(this))
        // Caching the fillers ahead lets send() play one at once through speakCached while the
        // real reply is pending.
        tts?.prewarm(FILLERS)
        // The recorder's auto-stop may fire off the main thread, so finishRecording is posted to
        // main.
        recorder.onAutoStop = { main.post { finishRecording() } }
        // A 401 seen anywhere lands here; it is cleared in onDestroy so a dead service is not
        // called.
        AuthWatch.onUnauthorized = {
            AuthWatch.remember(this)
            sayToBubble(AUTH_TEXT)
        }
        // applyConfig runs before running is set. running must be set before the say thread
        // starts, because sayLoop exits as soon as running is not this instance.
        applyConfig()
        running = this
        alive = true
        sayThread = Thread({ sayLoop() }, "pet-say").apply { isDaemon = true; start() }
        main.post(homeTick)
    }

    /** 重新读配置：立绘尺寸、换装、气泡开关、显示方式、唤醒开关和唤醒名。 */
    private fun applyConfig() {
        if (root == null) return
        val cfg = PetSettings.load(this)
        // spriteSize is in dp; for example 96 at density 2.75 gives 264 px square.
        val px = (cfg.spriteSize * resources.displayMetrics.density).toInt()
        sprite.layoutParams = LinearLayout.LayoutParams(px, px)
        // The description is the second element of the matching OUTFITS pair, or null when no
        // outfit id matches.
        sprite.contentDescription = PetConfig.OUTFITS.firstOrNull { it.first == cfg.outfit }?.second
        if (!PetSettings.feature(this, "bubble")) bubble.visibility = View.GONE
        displayMode = cfg.displayMode
        // 唤醒：本机开关 + 电脑端 wake 功能都开着才听
        if (!cfg.wakeEnabled || !PetSettings.feature(this, "wake")) { wake?.stop(); wake = null; return }
        // The engine is created once and reused; later calls only replace its word list.
        val w = wake ?: WakeWordEngines.create(this).also { wake = it; it.setListener { hit -> onWake(hit) } }
        w.setWords(listOf(cfg.wakeName))
        resumeWake()
    }

    /** 录音或出声时唤醒引擎让出麦克风，都空下来再开。 */
    private fun resumeWake() {
        // The tts busy check also covers queued audio that has not yet reported speaking.
        if (recorder.isRecording || speaking || tts?.busy == true) return
        wake?.start()
    }

    /** 点一下：在录就收口送识别；否则打断正在念的，开录。 */
    private fun onTap() {
        // A second tap while recording ends the recording instead of starting over.
        if (recorder.isRecording) { finishRecording(); return }
        // Any speech in progress is cut off so it does not land in the new recording.
        tts?.stopAll()
        startRecording()
    }

    private fun startRecording() {
        if (root == null || recorder.isRecording) return
        wake?.stop()
        // 唤醒引擎刚放下麦克风：等它的静默时间过了再开
        val wait = MicHandover.pendingMs()
        // The delayed retry calls startRecording again, which re-checks root and isRecording
        // before trying.
        if (wait > 0) { main.postDelayed({ startRecording() }, wait); return }
        // On failure, listening for the wake word is resumed so the pet is not left deaf.
        if (!recorder.start()) { showBubble("麦克风打不开"); resumeWake(); return }
        showBubble("我在听…")
    }

    /** VadGate 判停（或再点一下）后：取 wav 送 asr。onAutoStop 在 stop() 之后也会来，那时已没有录音。 */
    private fun finishRecording() {
        // stop() returns null when no recording was running, for example when onAutoStop arrives
        // after a tap already stopped it; any fault text is shown then.
        val wav = recorder.stop()
        if (wav == null) {
            recorder.takeFaultText()?.let { showBubble(it) }
            resumeWake()
            return
        }
        Thread({
            // An exception from asr becomes null here and is shown as unable to reach the
            // computer; a non-ok result shows its error text.
            val r = runCatching { client.asr(wav) }.getOrNull()
            main.post {
                // An empty transcription goes on to heard(), which treats it as noise and resumes
                // wake.
                if (r?.ok == true) heard(r.json?.optString("text").orEmpty())
                else { showBubble(if (r == null) "连不上电脑" else "没听清：${r.error()}"); resumeWake() }
            }
        }, "pet-asr").apply { isDaemon = true }.start()
    }

    private fun onWake(hit: WakeHit) {
        val p = tts
        // 自己的声音刚停就"听到"唤醒词，多半是回声
        if (p != null && p.lastAudioEndAt > 0 && SystemClock.elapsedRealtime() - p.lastAudioEndAt < ECHO_MS) return
        // Words spoken after the wake word in the same breath go straight to heard(); a bare wake
        // word opens the microphone.
        if (hit.rest.isBlank()) startRecording() else heard(hit.rest)
    }

    /** 听到的话：是自己刚念过的就不算；截屏/拍照命令交给对话页；否则发一轮。 */
    private fun heard(text: String) {
        val t = text.trim()
        val n = SpeechNoise.normalize(t)
        // A match counts as echo if it equals a recently spoken line, or if either text contains
        // the other and the heard text is at least 4 characters long; shorter texts must match
        // exactly.
        val echo = tts?.recentSpokenSnapshot().orEmpty().any { it == n || (n.length >= 4 && (it.contains(n) || n.contains(it))) }
        if (root == null || n.isEmpty() || echo) {
            // 这段不算数：没有在听了，撤掉"我在听…"
            if (root != null && bubble.text.toString() == "我在听…") bubble.visibility = View.GONE
            resumeWake(); return
        }
        val snap = SnapCommand.parse(t)
        // A snap command is spoken and shown as a hint, then handed to HistoryActivity in a new
        // task; no turn is sent.
        if (snap != null) {
            showBubble(SnapCommand.hint(snap))
            tts?.enqueue(SnapCommand.hint(snap))
            startActivity(Intent(this, HistoryActivity::class.java).putExtra(SnapCommand.EXTRA, snap)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        send(t)
    }

    /** 在对话会话上发一轮：整句进 TtsPlayer，终稿进气泡，两边都记进 PetHistory。 */
    private fun send(text: String) {
        showBubble(text)
        // The previous turn is cancelled and the token bumped, so anything the old turn still
        // delivers fails the token check.
        turn?.cancel()
        val token = ++turnToken
        var reply = ""
        // The filler plays from the cache while the request goes out.
        tts?.speakCached(FILLERS.random())
        turn = PetTurn(client, text, object : PetTurn.Callback {
            override fun onSentence(sentence: String) {
                // Sentences are spoken only while the computer-side voice feature is on.
                if (token == turnToken && PetSettings.feature(this@FloatingPetService, "voice")) tts?.enqueue(sentence)
            }
            override fun onAssistant(fullText: String, isFinal: Boolean) {
                if (token != turnToken) return
                reply = fullText
                // The bubble changes only on the final text; partial text is just kept for
                // history.
                if (isFinal) showBubble(fullText)
            }
            override fun onStatus(text: String) { if (token == turnToken && text == PET_QUEUED_TEXT) showBubble(text) }
            override fun onUser(text: String) {}
            // History is written whenever onDone arrives, even for a superseded turn; only the
            // current turn clears turn and resumes wake.
            override fun onDone() {
                // 收尾时才记：此时第一轮新开的会话已由 onSession 存下，两条都落在它名下
                PetHistory.append(this@FloatingPetService, PetHistory.ROLE_ME, text)
                if (reply.isNotBlank()) PetHistory.append(this@FloatingPetService, PetHistory.ROLE_PET, reply)
                if (token == turnToken) { turn = null; resumeWake() }
            }
            override fun onError(message: String) {
                if (token == turnToken) showBubble(message)
            }
        }, requestedSession = PetSettings.chatSession(this),
            onSession = { PetSettings.saveChatSession(this, it) }, appCtx = applicationContext).also { it.start() }
    }

    /** 电脑端 say：按 seq 顺序念出来、放进气泡，游标随之前移。 */
    private fun sayLoop() {
        // The loop ends once onDestroy clears running, or when another instance has replaced this
        // one.
        while (running === this) {
            // Network and JSON errors are swallowed, so one failed poll just waits for the next.
            runCatching {
                val arr = client.say(PetSettings.sayCursor(this)).json?.optJSONArray("items")
                // Items are sorted by seq before playing, so seq 12, 10, 11 are spoken as 10, 11,
                // 12.
                val items = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.sortedBy { it.optLong("seq") }
                for (o in items) {
                    val text = o.optString("text")
                    main.post { showBubble(text); tts?.enqueue(text) }
                    // The cursor is saved after each item is posted, so the next poll asks only
                    // for later items.
                    PetSettings.saveSayCursor(this, o.optLong("seq"))
                }
            }
            // The interrupt from onDestroy wakes the sleep and ends the thread.
            try { Thread.sleep(SAY_POLL_MS) } catch (_: InterruptedException) { return }
        }
    }

    /** 只在桌面显示：有用量授权时，按最近切到前台的应用是不是桌面来显示/收起；没授权就一直显示。 */
    private val homeTick = object : Runnable {
        override fun run() {
            val r = root ?: return
            // In any other mode, or without usage access, this tick leaves visibility alone.
            if (displayMode == "home" && UsageAccess.granted(this@FloatingPetService)) {
                val now = System.currentTimeMillis()
                val ev = getSystemService(UsageStatsManager::class.java)
                    .queryEvents(if (fgCheckedAt > 0) fgCheckedAt - HOME_TICK_MS else now - 600_000, now + 1)
                val e = UsageEvents.Event()
                // Events come in time order, so fgPkg ends up as the last app resumed in the
                // window; if no event arrived, the previous value is kept.
                while (ev.getNextEvent(e)) if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) fgPkg = e.packageName
                fgCheckedAt = now
                // This is the default home app for a MAIN/HOME intent; if there is none, the
                // result is null and the pet hides.
                val home = packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
                r.visibility = if (fgPkg.isNotEmpty() && fgPkg == home) View.VISIBLE else View.GONE
            }
            // The tick reschedules itself until the window is gone, at which point the early
            // return ends the chain.
            main.postDelayed(this, HOME_TICK_MS)
        }
    }

    /** 说话时立绘随 TtsPlayer.mouth() 一张一合，不说话归位。 */
    private val mouthTick = object : Runnable {
        override fun run() {
            if (root == null) return
            // A mouth value of 0.5 gives scaleY 1.04; if there is no player, the scale stays 1.
            sprite.scaleY = 1f + 0.08f * (tts?.mouth() ?: 0f)
            // When speaking stops, one final run resets the scale and stops posting.
            if (speaking) main.postDelayed(this, MOUTH_TICK_MS) else sprite.scaleY = 1f
        }
    }

    /** 气泡跟随电脑端的 bubble 开关：关着就不显示。 */
    private fun showBubble(text: String) {
        // Blank text never clears the bubble, and nothing is shown while the computer-side bubble
        // switch is off.
        if (root == null || text.isBlank() || !PetSettings.feature(this, "bubble")) return
        bubble.text = text.trim()
        bubble.visibility = View.VISIBLE
    }

    fun onSpeakingChanged(speaking: Boolean) {
        this.speaking = speaking
        // Removing first keeps a single mouth chain running, even when speaking flips quickly.
        main.removeCallbacks(mouthTick)
        main.post(mouthTick)
        // Speaking takes the microphone from the wake engine; going quiet gives it back through
        // resumeWake's checks.
        if (speaking) wake?.stop() else resumeWake()
    }

    fun onTtsError(msg: String) {
        showBubble(msg)
    }

    fun onTtsDrained() {
        // Clears the flag that says the page's reply is still sounding once the queue runs dry.
        appReplySpeaking = false
        resumeWake()
    }

    override fun onDestroy() {
        // running is cleared first, so sayLoop and the static helpers stop reaching this instance
        // before anything is torn down.
        running = null
        alive = false
        AuthWatch.onUnauthorized = null
        sayThread?.interrupt(); sayThread = null
        main.removeCallbacks(homeTick); main.removeCallbacks(mouthTick)
        wake?.stop(); wake = null
        turn?.cancel(); turn = null
        // onAutoStop is unhooked before stop(), so stopping does not post another finishRecording.
        recorder.onAutoStop = null
        recorder.stop()
        tts?.release(); tts = null
        // Removal is wrapped because the view may already be detached from the window manager.
        root?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
        root = null
        super.onDestroy()
    }
}
