/*
 * Runs the phone-side control panel for a floating pet that talks to a paired host over HTTP, and
 * drives FloatingPetService through intent actions such as SHOW, HIDE, START, STOP and REFRESH.
 * Configuration is always reread from PetSettings, written back on user actions, and then redrawn
 * by refreshStatus, which is the single place that maps stored config and probe results onto the
 * views. Network work (host probes, title lookup, update checks, downloads, text turns) runs on
 * background threads and posts results back with runOnUiThread or uiHandler, and the probing and
 * titleFixing flags keep those jobs from overlapping. onResume hides the pet window and starts a
 * 20-second probe loop, and onPause stops the loop and shows the window again. Updates go through
 * UpdateManager: check, then download, then install, with the install outcome arriving later as a
 * non-exported receipt broadcast.
 */
package com.tellalor.pet

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.View
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Views fetched in onCreate are lateinit; textInput, replyView and sessionLabel are nullable, so
 * every write to them goes through ?. and does nothing while they are null.
 */
class MainActivity : Activity() {
    private lateinit var hostInput: EditText
    private var textInput: EditText? = null
    private var replyView: TextView? = null
    private lateinit var presetSpinner: Spinner
    private lateinit var wakeCheck: CheckBox
    private lateinit var wakeHint: TextView
    private lateinit var autoStartCheck: CheckBox
    private lateinit var bubbleCheck: CheckBox
    private lateinit var inAppCheck: CheckBox
    private lateinit var report: TextView
    private lateinit var updateState: TextView
    private lateinit var statusDot: View
    private lateinit var statusTitle: TextView
    private lateinit var statusHost: TextView
    private var tts: TtsPlayer? = null

    /**
     * Non-null while a text turn is in flight; sendText and newChat refuse to start while it is
     * set, and it is cleared in onDone, onError, quitAll and onDestroy.
     */
    private var textTurn: PetTurn? = null
    private lateinit var wakeNameInput: EditText
    private lateinit var spriteSpinner: Spinner
    private lateinit var outfitSpinner: Spinner
    private var updater: UpdateManager? = null
    /**
     * The Info behind the visible update row; it is nulled whenever the row is hidden so the row
     * and this field stay in step.
     */
    private var pendingUpdate: UpdateManager.Info? = null
    /**
     * Registered at most once by initUpdater (non-null doubles as the "already registered" flag)
     * and unregistered in onDestroy.
     */
    private var installReceiver: BroadcastReceiver? = null
    /**
     * Set when launchPet asks for permissions under request code 41, so onRequestPermissionsResult
     * resumes the launch exactly once.
     */
    private var pendingLaunch = false
    private lateinit var scroll: ScrollView
    private lateinit var settingsBody: LinearLayout
    private lateinit var moreBody: LinearLayout
    private lateinit var settingsArrow: TextView
    private lateinit var moreArrow: TextView
    /**
     * Tri-state probe result: null means not probed since the config last changed, true or false
     * is the last probe outcome; refreshStatus turns it into the dot colour and the title suffix.
     */
    private var connected: Boolean? = null
    /**
     * Filled by the probe thread from the /state reply and read by the update checks through
     * UpdateManager.pluginTooOld; it stays empty until a probe succeeds.
     */
    private var pluginVersion: String = ""
    /**
     * True only when /state answered but the /workspaces check failed; it selects the "连不上"
     * wording instead of "未连接".
     */
    private var hostLost: Boolean = false
    /**
     * Guards probeState so only one probe thread runs; it is set and cleared on the main thread.
     */
    private var probing = false
    /**
     * Same single-flight guard for correctProjectTitleAsync.
     */
    private var titleFixing = false
    private lateinit var statusProject: TextView
    /**
     * Last title drawn in statusProject; setProjectTitle compares against it so an unchanged title
     * never restarts the animation.
     */
    private var projectShown: String = ""
    /**
     * False until the first non-blank title is drawn, so the first title appears without an
     * entrance animation.
     */
    private var projectRendered: Boolean = false
    private lateinit var displayModeValue: TextView
    /**
     * Display mode chosen while usage access was missing; onResume applies it once after returning
     * from the usage-access settings page.
     */
    private var pendingDisplayMode: String? = null
    /**
     * Index-aligned with presetSpinner's adapter, which is built from the same PRESETS list, so a
     * spinner position maps straight to a preset key.
     */
    private val presetKeys = PetConfig.PRESETS.map { it.first }
    /**
     * Appended by asrDiagLines whenever the recognizer checks do not all pass.
     */
    private val asrUnavailableMsg =
        "这台机器没有可用的系统识别，请改用「服务端识别」（未上线）或安装语音服务；现在可以在「更多 → 文字通道」里直接对话。"

    companion object {
        /**
         * Delay between background host probes while the activity is in the foreground.
         */
        private const val PROBE_EVERY_MS = 20000L

        // 厂商"允许自启 / 后台运行"页（厂商 ROM 无开放 API）。按机型尽可能直达；找不到落通用应用信息页
        private data class VendorPage(val pkg: String, val activity: String)
        /**
         * Vendor system-manager pages, tried in this order by openAutoStart after its own
         * candidates; the first entry that resolves is the one opened, so order sets priority.
         */
        private val STARTUP_PAGES = listOf(
            // 华为/荣耀：后台启动管理与「受保护应用」页（ProtectActivity），二者都试一遍
            VendorPage("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            VendorPage("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            VendorPage("com.honor.systemmanager", "com.honor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            VendorPage("com.honor.systemmanager", "com.honor.systemmanager.optimize.process.ProtectActivity"),
            // 欧珀 ColorOS
            VendorPage("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            VendorPage("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            VendorPage("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            // 维沃 / iQOO
            VendorPage("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            VendorPage("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            // 三星
            VendorPage("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            // 魅族 Flyme
            VendorPage("com.meizu.safe", "com.meizu.safe.permission.PermMainActivity"),
            // 华硕
            VendorPage("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
        )
    }

    /**
     * Bound to the main looper, so probeTick and the title callbacks touch views on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every probe, so exactly one copy must be queued; onResume removes any
     * pending copy before posting, and onPause removes it.
     */
    private val probeTick = object : Runnable {
        override fun run() {
            probeState()
            uiHandler.postDelayed(this, PROBE_EVERY_MS)
        }
    }

    /**
     * Wires up views and listeners, does the first refreshStatus, and logs a startup line to the
     * host in the background.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // 挂接网络日志
        NetLog.attach(this)

        scroll = findViewById(R.id.rootScroll)
        hostInput = findViewById(R.id.hostInput)
        presetSpinner = findViewById(R.id.presetSpinner)
        wakeCheck = findViewById(R.id.wakeCheck)
        wakeHint = findViewById(R.id.wakeHint)
        autoStartCheck = findViewById(R.id.autoStartCheck)
        bubbleCheck = findViewById(R.id.bubbleCheck)
        inAppCheck = findViewById(R.id.inAppCheck)
        // The stored value is set before the listener is attached, so the initial setChecked does
        // not write the setting back.
        inAppCheck.isChecked = PetSettings.showInApp(this)
        inAppCheck.setOnCheckedChangeListener { _, on ->
            PetSettings.saveShowInApp(this, on)
            // Hides the pet only if the service is already running, so unticking does not start
            // the service just to hide it.
            if (!on && FloatingPetService.alive) {
                try { startService(Intent(this, FloatingPetService::class.java).setAction("com.tellalor.pet.action.HIDE")) }
                catch (e: Throwable) { }
            }
        }
        // The wake name box is filled from config by refreshStatus only while it is empty.
        wakeNameInput = findViewById(R.id.wakeNameInput)
        spriteSpinner = findViewById(R.id.spriteSpinner)
        outfitSpinner = findViewById(R.id.outfitSpinner)
        displayModeValue = findViewById(R.id.displayModeValue)
        report = findViewById(R.id.report)
        updateState = findViewById(R.id.updateState)
        // This only warns; the wake flag itself is saved when save() runs.
        wakeCheck.setOnCheckedChangeListener { _, on ->
            if (on) toast("耗电会增加")
        }
        statusDot = findViewById(R.id.statusDot)
        statusTitle = findViewById(R.id.statusTitle)
        statusHost = findViewById(R.id.statusHost)
        statusProject = findViewById(R.id.statusProject)
        settingsBody = findViewById(R.id.settingsBody)
        moreBody = findViewById(R.id.moreBody)
        settingsArrow = findViewById(R.id.settingsArrow)
        moreArrow = findViewById(R.id.moreArrow)
        // 避开状态栏/导航栏（edge-to-edge）
        scroll.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
            insets
        }

        // The three adapters show the second element of each config pair; the first element is the
        // stored key, and positions match list indices.
        presetSpinner.adapter = PetSpinnerAdapter(this, PetConfig.PRESETS.map { it.second })
        spriteSpinner.adapter = PetSpinnerAdapter(this, PetConfig.SPRITE_SIZES.map { it.second })
        outfitSpinner.adapter = PetSpinnerAdapter(this, PetConfig.OUTFITS.map { it.second })
        // Unlike the other settings, the outfit is saved as soon as it is picked; setSelection
        // calls from refreshStatus also fire this, and the cur.outfit != key test turns those into
        // no-ops.
        outfitSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A position outside OUTFITS falls back to the "" key.
                val key = PetConfig.OUTFITS.getOrNull(position)?.first ?: ""
                val cur = PetSettings.load(this@MainActivity)
                if (cur.outfit != key) {
                    PetSettings.save(this@MainActivity, cur.copy(outfit = key))
                    // Tells a running pet to reload its outfit; startService failures are
                    // swallowed.
                    if (FloatingPetService.alive) {
                        try { startService(Intent(this@MainActivity, FloatingPetService::class.java)
                            .setAction("com.tellalor.pet.REFRESH_OUTFIT")) } catch (ex: Exception) { }
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<LinearLayout>(R.id.historyRow).setOnClickListener { openHistory() }
        findViewById<LinearLayout>(R.id.displayModeRow).setOnClickListener { pickDisplayMode() }
        findViewById<Button>(R.id.scanBtn).setOnClickListener { startScan() }
        findViewById<View>(R.id.launchBtn).setOnClickListener { chatClicked() }
        findViewById<Button>(R.id.saveBtn).setOnClickListener { save() }
        // 一键退出：停悬浮窗服务并关掉自启
        findViewById<Button>(R.id.stopBtn).setOnClickListener { quitAll() }
        findViewById<LinearLayout>(R.id.updateRow).setOnClickListener { checkNow() }
        findViewById<Button>(R.id.checkUpdateBtn).setOnClickListener { checkNow() }
        findViewById<Button>(R.id.scanAgainBtn).setOnClickListener { startScan() }
        // 权限行点按重试授权
        findViewById<TextView>(R.id.permOverlay).setOnClickListener { openOverlayPermission() }
        // Request code 1009 is not handled in onRequestPermissionsResult; the row updates on the
        // next refreshStatus.
        findViewById<TextView>(R.id.permMic).setOnClickListener {
            if (granted(Manifest.permission.RECORD_AUDIO)) toast("麦克风已授权")
            else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1009)
        }
        // 「设置」段：点标题展开/收起
        bindSection(findViewById(R.id.settingsHeader), settingsBody, settingsArrow)
        // 「更多」段：点标题展开/收起
        bindSection(findViewById(R.id.moreHeader), moreBody, moreArrow)
        // 软键盘回车直接发送（等同点「发送」）
        textInput?.setOnEditorActionListener { _, action, _ ->
            if (action == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) { sendText(); true } else false
        }
        // 输入框得焦（含点开键盘）→ 把它滚进可视区，免得键盘盖住
        textInput?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) textInput?.let { revealInput(it) }
        }

        // First paint of the status block before any probe has run, so connected is still null and
        // a ready config shows "已配置".
        refreshStatus()
        // 启动时往宿主记一条日志（就绪状态、会话前缀、是否配了地址）；诊断性，失败静默
        Thread {
            try {
                val c = PetSettings.load(this)
                val session = PetSettings.chatSession(this)
                PetClient { c }.log(
                    "app-start",
                    "ready=${c.ready} session=${session.take(6)} base=${if (c.baseUrl.isBlank()) "-" else "set"}",
                )
            } catch (_: Throwable) { }
        }.apply { isDaemon = true }.start()
    }

    // 可折叠段：点标题展开/收起 body，箭头同步 ▾/▸
    private fun bindSection(header: View, body: View, arrow: TextView) {
        // A body counts as open only when it is VISIBLE, so a body starting GONE or INVISIBLE
        // opens on the first tap.
        header.setOnClickListener {
            val open = body.visibility != View.VISIBLE
            body.visibility = if (open) View.VISIBLE else View.GONE
            arrow.text = if (open) "▾" else "▸"
        }
    }

    // 强制展开指定折叠段
    private fun expand(body: LinearLayout, arrow: TextView) {
        body.visibility = View.VISIBLE
        arrow.text = "▾"
    }

    // 把某个控件滚进可视区（软键盘起来后它可能被盖住）
    private fun revealInput(v: View) {
        // The 250 ms delay gives the soft keyboard time to resize the layout; the rectangle
        // reaches dp(120) below the view, so the space under it scrolls into view too.
        scroll.postDelayed({
            v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height + dp(120)), true)
        }, 250)
    }

    /**
     * Truncates toward zero, so 120 dp at density 2.75 gives 330 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Hides the pet, restarts the probe loop, redraws, settles any pending display mode, then
     * either finishes an overlay-grant launch or probes and checks for updates.
     */
    override fun onResume() {
        super.onResume()
        // 回前台把悬浮窗收起
        petWindow(false)
        // 前台期间每 20s 轻探一次状态，实时反映连着/断着
        uiHandler.removeCallbacks(probeTick)
        uiHandler.postDelayed(probeTick, PROBE_EVERY_MS)
        // Permissions or settings may have changed while the user was in system settings.
        refreshStatus() // 权限等系统状态在别处改过，回来就同步
        // 从「使用情况」授权页回来：有授权就落实刚才选的显示方式，没授权就提示保底
        pendingDisplayMode?.let { mode ->
            pendingDisplayMode = null
            if (UsageAccess.granted(this)) applyDisplayMode(mode)
            else toast("没允许查看使用情况，先保持一直显示")
        }
        // 刚从「显示在其他应用上层」设置页回来 → 已授权：接着把浮窗开起来
        if (awaitingOverlay && Settings.canDrawOverlays(this)) {
            awaitingOverlay = false
            launchPet(askPermissions = true)
        } else {
            // 进一次 app 就试着检查更新（有节流）
            probeState()
            initUpdater()
            // auto=true is throttled inside checkUpdate, so frequent resumes do not each hit the
            // network.
            checkUpdate(auto = true)
        }
    }

    /**
     * Does nothing when the service is not running, so showing or hiding never starts it.
     */
    private fun petWindow(show: Boolean) {
        if (!FloatingPetService.alive) return
        try {
            startService(
                Intent(this, FloatingPetService::class.java)
                    .setAction(if (show) "com.tellalor.pet.action.SHOW" else "com.tellalor.pet.action.HIDE"),
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Stops probing while the activity is not visible and shows the pet window.
     */
    override fun onPause() {
        uiHandler.removeCallbacks(probeTick)
        // 切走时把悬浮窗亮出来
        petWindow(true)
        super.onPause()
    }

    /**
     * Unregisters the receipt receiver, cancels any running text turn and releases the player
     * before the activity goes away.
     */
    override fun onDestroy() {
        installReceiver?.let { try { unregisterReceiver(it) } catch (_: Throwable) {} }
        installReceiver = null
        textTurn?.cancel(); textTurn = null
        tts?.release(); tts = null
        super.onDestroy()
    }

    /**
     * Set by chatClicked and launchPet just before opening the overlay settings; onResume consumes
     * it once the permission is granted.
     */
    private var awaitingOverlay = false

    // 顶部项目标题。reveal=true 才播入场动效
    private fun setProjectTitle(title: String, reveal: Boolean = true) {
        val t = title.trim()
        if (t.isNotBlank()) {
            statusProject.visibility = View.VISIBLE
            if (!projectRendered) {
                projectRendered = true; projectShown = t
                statusProject.text = t
                statusProject.alpha = 1f; statusProject.translationY = 0f
                return
            }
            if (t != projectShown) {
                projectShown = t
                statusProject.text = t
                if (!reveal) {
                    statusProject.alpha = 1f; statusProject.translationY = 0f
                    return
                }
                // Cancels a running animation first so its end values cannot overwrite the reset
                // alpha and offset.
                statusProject.animate().cancel()
                statusProject.alpha = 0f
                statusProject.translationY = 6f * resources.displayMetrics.density
                statusProject.animate().alpha(1f).translationY(0f).setDuration(180).start()
            }
        }
    }

    // 校正标题到本会话所属项目：有会话就查 session→projectId→项目名，没有会话取 pinned。
    // 有变化才更新 UI
    private fun correctProjectTitleAsync() {
        // Config and session are read on the main thread and captured by the worker; returns early
        // if a lookup is already running or the config is not ready.
        if (titleFixing) return
        val cfg = PetSettings.load(this)
        if (!cfg.ready) return
        titleFixing = true
        val session = PetSettings.chatSession(this)
        Thread({
            val c = PetClient { cfg }
            var title = ""
            try {
                // With a session: reads the session's projectId, then scans the projects list for
                // the entry with that id and takes its title; no match leaves the title blank.
                if (session.isNotBlank()) {
                    val pid = c.sessionInfo(session).json?.optJSONObject("session")
                        ?.optString("projectId") ?: ""
                    if (pid.isNotBlank()) {
                        val arr = c.projects().json?.optJSONArray("projects")
                        for (i in 0 until (arr?.length() ?: 0)) {
                            val p = arr?.optJSONObject(i) ?: continue
                            if (p.optString("id") == pid) { title = p.optString("title") ?: ""; break }
                        }
                    }
                } else {
                    // Without a session, the host's pinned workspace title is used.
                    title = c.workspaces().json?.optJSONObject("pinned")?.optString("title") ?: ""
                }
            } catch (_: Exception) {
            }
            // The flag is cleared on the main thread before the compare, so a later call can run
            // even when nothing changed; a new title is stored for this session and then drawn.
            uiHandler.post {
                titleFixing = false
                if (title.isNotBlank() && title != projectShown) {
                    PetSettings.savePinnedTitle(this, title, session)
                    setProjectTitle(title)
                }
            }
        }, "pet-title").apply { isDaemon = true }.start()
    }

    /**
     * The central redraw, called after every config, probe or permission change; it reloads config
     * each time rather than caching it.
     */
    private fun refreshStatus() {
        val cfg = PetSettings.load(this)
        // Only fills the host box when it is empty, so an edited but unsaved address is not
        // overwritten.
        if (hostInput.text.isNullOrBlank()) hostInput.setText(cfg.baseUrl)
        // indexOf gives -1 for an unknown preset, and coerceAtLeast turns that into the first
        // entry.
        presetSpinner.setSelection(presetKeys.indexOf(cfg.preset).coerceAtLeast(0))
        // 电脑端没开唤醒功能 → 开关禁用并提示去开
        val wakeFeatureOn = PetSettings.feature(this, "wake")
        wakeCheck.isEnabled = wakeFeatureOn
        wakeCheck.isChecked = wakeFeatureOn && cfg.wakeEnabled
        wakeHint.text = if (wakeFeatureOn) "" else "电脑端已关 · 在电脑面板打开后跟随"
        wakeHint.visibility = if (wakeFeatureOn) View.GONE else View.VISIBLE
        autoStartCheck.isChecked = cfg.autoStart
        // 气泡开关只跟随电脑端的 bubble 功能，手机上不可改
        bubbleCheck.isEnabled = false
        bubbleCheck.isChecked = PetSettings.feature(this, "bubble")
        if (wakeNameInput.text.isNullOrBlank()) wakeNameInput.setText(cfg.wakeName)
        spriteSpinner.setSelection(PetConfig.SPRITE_SIZES.indexOfFirst { it.first == cfg.spriteSize }.coerceAtLeast(0))
        outfitSpinner.setSelection(PetConfig.OUTFITS.indexOfFirst { it.first == cfg.outfit }.coerceAtLeast(0))
        run {
            // The "home" mode without usage access is shown as always-visible, since it cannot
            // take effect yet.
            val onHome = cfg.displayMode == "home"
            val unauthorized = onHome && !UsageAccess.granted(this)
            displayModeValue.text = when {
                unauthorized -> "一直显示（授权后生效）"
                onHome -> "在桌面时出现"
                else -> "一直显示"
            }
        }
        // 会话标签
        sessionLabel?.text = if (PetSettings.chatSession(this).isBlank())
            "会话：接着上次" else "会话：新开"
        // 首次进来且麦克风未授权时申请一次
        val prefs = getSharedPreferences("pet_prefs", Context.MODE_PRIVATE)
        if (!granted(Manifest.permission.RECORD_AUDIO) && !prefs.getBoolean("mic_asked", false)) {
            prefs.edit().putBoolean("mic_asked", true).apply()
            askMic()
        }
        // 状态灯：配置就绪且连通=强调色；否则灰
        val dot = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(
                getColor(
                    if (cfg.ready && connected == true) R.color.pet_accent else R.color.pet_line,
                ),
            )
        }
        statusDot.background = dot
        val scanBtn = findViewById<Button>(R.id.scanBtn)
        val relaunchBtn = findViewById<View>(R.id.launchBtn)
        findViewById<TextView>(R.id.launchLabel).text = "叫出${cfg.wakeName}"
        // Unbound: the scan button is the only way forward, so launch is hidden and the host line
        // becomes a "扫码绑定" hint with no click action.
        if (!cfg.ready) {
            statusTitle.text = "${PetSettings.load(this).wakeName} · 未绑定"
            statusHost.visibility = View.VISIBLE
            statusHost.text = "扫码绑定"
            scanBtn.visibility = View.VISIBLE    // 未配置：扫码是唯一出路
            relaunchBtn.visibility = View.GONE
            statusHost.setOnClickListener(null)
        } else {
            // 已绑定：藏扫码按钮，露「叫出」
            statusHost.visibility = View.GONE
            scanBtn.visibility = View.GONE
            relaunchBtn.visibility = View.VISIBLE
            // Example: connected=false with hostLost=true shows "… · 连不上", with hostLost=false "…
            // · 未连接", and null (not yet probed) "… · 已配置".
            statusTitle.text = when (connected) {
                true -> "${cfg.wakeName} · 已连接"
                false -> if (hostLost) "${cfg.wakeName} · 连不上" else "${cfg.wakeName} · 未连接"
                null -> "${cfg.wakeName} · 已配置"
            }
            // 电脑端回过 401：提示重新扫码，直到重新配对（PetSettings.save 清掉标志）
            if (AuthWatch.pending(this)) {
                statusHost.visibility = View.VISIBLE
                statusHost.text = "电脑端不认这台手机了 · 点这里重新扫码"
                statusHost.setOnClickListener { startScan() }
            } else if (connected == false) {
                // On a failed probe the host line turns into a tap target that restarts scanning.
                // 连不上 → 露出重新扫码入口
                statusHost.visibility = View.VISIBLE
                statusHost.text = if (hostLost) "电脑没响应，点这里重新扫码" else "点这里重新扫码，或检查同一个 Wi-Fi"
                statusHost.setOnClickListener { startScan() }
            } else {
                statusHost.visibility = View.GONE
                statusHost.setOnClickListener(null)
            }
            // 顶部项目行：先显示本地记下的本会话标题，再异步校正
            setProjectTitle(PetSettings.pinnedTitleFor(this, PetSettings.chatSession(this)))
            correctProjectTitleAsync()
        }
        refreshPerms()
    }

    // 剪贴板 + toast
    private fun copyToClipboard(text: String, whatMsg: String) {
        // Clipboard failures show a generic "复制失败" toast instead of throwing.
        try {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("大肥鱼宿主", text))
            toast(whatMsg)
        } catch (e: Exception) {
            toast("复制失败")
        }
    }

    // 后台轻探宿主是否在线（/state，最多两次），刷新状态灯与文案。不阻塞 UI
    private fun probeState() {
        // Up to two /state calls 1.2 s apart, then a /workspaces call to confirm. Example: first
        // /state fails and second succeeds, then /workspaces fails → ok=false and hostLost=true,
        // so the title reads "连不上".
        val cfg = PetSettings.load(this)
        if (!cfg.ready || probing) return
        probing = true
        Thread {
            // The loop always runs at least once, so ok is true or false by the time it ends.
            var ok: Boolean? = null
            for (attempt in 0..1) {
                ok = try {
                    val r = PetClient { cfg }.state()
                    // 顺手记下插件版本，供更新检查判断插件是否太旧
                    r.json?.optString("pluginVersion").orEmpty().takeIf { it.isNotBlank() }
                        ?.let { pluginVersion = it }
                    // 电脑端开关变了：桌宠按新开关重读配置（如唤醒）
                    if (PetSettings.saveFeatures(this, r.json?.optJSONObject("features")) && FloatingPetService.alive) notifyPetService()
                    r.ok
                } catch (e: Exception) {
                    false
                }
                if (ok == true || attempt == 1) break
                // An interrupt during the pause ends the retries early.
                try { Thread.sleep(1200) } catch (_: InterruptedException) { break }
            }
            // /state 通了再用 /workspaces 验一次；不通就算宿主连不上
            if (ok == true) {
                var verified = false
                try {
                    val ws = PetClient { cfg }.workspaces()
                    // 顺手缓存 pinned 标题
                    val t = ws.json?.optJSONObject("pinned")?.optString("title") ?: ""
                    // Caches the pinned title as a side effect of the check.
                    if (t.isNotBlank()) PetSettings.savePinnedTitle(this, t)
                    verified = ws.ok
                } catch (e: Exception) {
                }
                // hostLost can only become true when /state was reachable; an unreachable /state
                // resets it so the status reads "未连接".
                hostLost = !verified
                if (!verified) ok = false
            } else {
                hostLost = false
            }
            // probing is cleared on the main thread together with the connected update, then the
            // whole status is redrawn.
            runOnUiThread {
                probing = false
                connected = ok
                refreshStatus()
            }
        }.start()
    }

    /**
     * Request code 42 is matched in onActivityResult.
     */
    private fun startScan() {
        // 未绑定时顺带展开「设置」段
        if (!PetSettings.load(this).ready) expand(settingsBody, settingsArrow)
        try {
            startActivityForResult(Intent(this, ScanActivity::class.java), 42)
        } catch (e: Exception) {
            toast("打不开扫码页：${e.javaClass.simpleName}，可用粘贴链接")
        }
    }

    /**
     * Only RESULT_OK from the scan page counts; the new config is read back from PetSettings, and
     * connected is reset so the status shows "已配置" until the probe answers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 42 && resultCode == RESULT_OK) {
            // 扫到绑定码：配置已存好，刷出已配置状态并立刻探活
            toast("已绑定")
            hostInput.setText(PetSettings.load(this).baseUrl)
            connected = null // 重新探活
            refreshStatus()
            probeState()
        }
    }

    private fun save() {
        val prev = PetSettings.load(this)
        val raw = hostInput.text.toString().trim()
        // 粘贴绑定码：地址+令牌一把落
        val pair = if (raw.contains("://") && (raw.contains("k=") || raw.contains("token=")))
            PetConfig.parsePairPayload(raw, prev.baseUrl) else null
        // 归一后无效 → 提示，不保存
        val url = when {
            pair != null -> pair.first            // 绑定码里的地址
            raw.isBlank() -> prev.baseUrl          // 空框=沿用
            else -> PetSettings.normalizeBase(raw) // 归一，非法得 ""
        }
        if (url.isBlank()) {
            toast("地址无效：公网必须 https://，只有本机/局域网可用 http://")
            return
        }
        // 给的是新令牌就用，没给沿用（空框/只改地址时不丢旧绑定）
        val token = pair?.second?.takeIf { it.isNotBlank() } ?: prev.token
        if (token.isBlank()) {
            toast("请填访问令牌")
            return
        }
        // coerceIn turns an invalid spinner position (-1) into 0, and larger values into the last
        // preset.
        val preset = presetKeys[presetSpinner.selectedItemPosition.coerceIn(0, presetKeys.size - 1)]
        // The bubble flag is copied from the old config because it follows the host and is not
        // editable here; sprite size falls back to 168 and outfit to "" for an out-of-range
        // position.
        val cfg = PetConfig(
            baseUrl = url, token = token, preset = preset,
            wakeEnabled = wakeCheck.isChecked, autoStart = autoStartCheck.isChecked,
            bubble = prev.bubble, // 沿用原值，手机不改
            wakeName = PetConfig.cleanWakeName(wakeNameInput.text.toString()),
            spriteSize = PetConfig.SPRITE_SIZES.getOrNull(spriteSpinner.selectedItemPosition)?.first ?: PetConfig.DEFAULT_SPRITE,
            outfit = PetConfig.OUTFITS.getOrNull(outfitSpinner.selectedItemPosition)?.first ?: "",
            displayMode = prev.displayMode,
        )
        PetSettings.save(this, cfg)
        // 粘贴了绑定码：后台用新配置请求一次 state，结果忽略
        if (pair != null) Thread {
            try { PetClient { cfg }.state(true) } catch (_: Throwable) { }
        }.start()
        // Writes the cleaned wake name and the normalized URL back into their boxes so the fields
        // show what was stored.
        wakeNameInput.setText(cfg.wakeName)
        // 把归一后的地址回填
        hostInput.setText(url)
        // Resets connected so the status falls back to "已配置" until the probe below reports.
        connected = null // 改了配置，重新探活
        toast("已保存")
        refreshStatus()
        probeState()
        notifyPetService()
    }

    /**
     * Asks the pet service to reload config; a startService failure is swallowed.
     */
    private fun notifyPetService() {
        try {
            startService(
                Intent(this, FloatingPetService::class.java)
                    .setAction("com.tellalor.pet.action.REFRESH"),
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Offers the DISPLAY_MODES labels with the current mode checked; an unknown stored mode checks
     * the first entry.
     */
    private fun pickDisplayMode() {
        val cfg = PetSettings.load(this)
        val labels = PetConfig.DISPLAY_MODES.map { it.second }.toTypedArray()
        val checked = PetConfig.DISPLAY_MODES.indexOfFirst { it.first == cfg.displayMode }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle("显示方式")
            .setSingleChoiceItems(labels, checked) { dlg, which ->
                dlg.dismiss()
                val mode = PetConfig.DISPLAY_MODES[which].first
                // 「在桌面时出现」要查看使用情况 → 没授权就先去授权，回来后由 onResume 落实
                if (mode == "home" && !UsageAccess.granted(this)) {
                    pendingDisplayMode = mode
                    UsageAccess.open(this)
                    return@setSingleChoiceItems
                }
                // Picking the mode that is already set saves nothing.
                if (mode != cfg.displayMode) applyDisplayMode(mode)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Saves only displayMode on top of the current config, redraws, and tells the service.
     */
    private fun applyDisplayMode(mode: String) {
        val cfg = PetSettings.load(this)
        PetSettings.save(this, cfg.copy(displayMode = mode))
        refreshStatus()
        notifyPetService()
    }

    // 打开对话记录
    private fun openHistory() {
        try { startActivity(Intent(this, HistoryActivity::class.java)) }
        catch (e: Exception) { toast("打不开对话记录：${e.javaClass.simpleName}") }
    }

    // 用浏览器打开宿主 GUI（只保留协议和主机端口）；没有浏览器就复制地址
    private fun openGui() {
        val base = PetSettings.load(this).baseUrl.trim()
        if (base.isEmpty()) { toast("先在上面填宿主地址，或扫码绑定"); return }
        val uri = try { Uri.parse(base) } catch (e: Exception) { toast("地址解析失败：${e.javaClass.simpleName}"); return }
        val host = uri.host
        if (host.isNullOrBlank()) { toast("地址里没有主机名"); return }
        // A URL without a scheme is treated as https.
        val scheme = (uri.scheme ?: "https").lowercase()
        // 明文 http 只许本机调试地址
        val isLocal = host == "localhost" || host == "127.0.0.1" || host == "10.0.2.2" || host.endsWith(".local")
        if (scheme != "https" && !isLocal) {
            toast("明文 http 只给本机调试；换成 https 再开"); return
        }
        val gui = Uri.Builder().scheme(scheme).authority(uri.authority).path("/").build()
        val intent = Intent(Intent.ACTION_VIEW, gui).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With no activity that can show the URL, the address is copied to the clipboard instead.
        if (intent.resolveActivity(packageManager) == null) {
            copyToClipboard(gui.toString(), "没有浏览器，已复制 GUI 地址")
            return
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            copyToClipboard(gui.toString(), "打不开浏览器，已复制地址")
        }
    }

    // 语音识别可用性诊断
    private fun asrDiagLines(): String {
        // Three independent probes, each swallowing its own exception: the recognition-available
        // flag, whether a recognizer can be created, and how many activities answer
        // RECOGNIZE_SPEECH.
        val available = try {
            SpeechRecognizer.isRecognitionAvailable(this)
        } catch (_: Exception) {
            false
        }
        val serviceState = try {
            // The recognizer is created only to test it and is destroyed straight away.
            val sr = SpeechRecognizer.createSpeechRecognizer(this)
            val s = if (sr != null) "非 null" else "null"
            sr?.let { try { it.destroy() } catch (_: Exception) {} }
            s
        } catch (e: Exception) {
            "抛异常 ${e.javaClass.simpleName}"
        }
        // 系统侧能响应 RECOGNIZE_SPEECH 的 Activity 数（-1 = 查询异常）
        val recognizerActivities = try {
            packageManager.queryIntentActivities(
                Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0,
            ).size
        } catch (_: Exception) {
            -1
        }
        // True only when all three probes pass; in every other case the unavailable hint is
        // appended.
        val recognizerOk = available && serviceState == "非 null" && recognizerActivities > 0
        return buildString {
            append("系统识别 isRecognitionAvailable: ${available}\n")
            append("createSpeechRecognizer: $serviceState\n")
            append("RECOGNIZE_SPEECH 命中 Activity: ${if (recognizerActivities < 0) "查询异常" else "$recognizerActivities 个"}\n")
            if (!recognizerOk) {
                append("→ $asrUnavailableMsg\n")
            }
        }
    }

    // 自检：列出本地配置与权限状态，再联网测一次 /state
    private fun runSelfCheck() {
        // The local part is written synchronously; the network test runs on a thread and appends
        // its line to the same report.
        expand(moreBody, moreArrow)   // 必须展开，报告框才看得见
        val cfg = PetSettings.load(this)
        // 先把本地配置 + 权限状态立刻铺出来
        val sb = StringBuilder()
        sb.append("宿主: ").append(if (cfg.baseUrl.isBlank()) "(未设置)" else cfg.baseUrl).append('\n')
        // The token is shown only through maskedToken.
        sb.append("令牌: ").append(PetSettings.maskedToken(cfg.token)).append('\n')
        sb.append("音色: ").append(cfg.preset).append('\n')
        sb.append(asrDiagLines())   // 语音识别诊断
        sb.append("WebView: ").append(
            WebView.getCurrentWebViewPackage()?.packageName ?: "无",
        ).append('\n')
        sb.append("悬浮窗: ").append(if (Settings.canDrawOverlays(this)) "已授权" else "未授权").append('\n')
        sb.append("麦克风: ").append(if (granted(Manifest.permission.RECORD_AUDIO)) "已授权" else "未授权").append('\n')
        sb.append("通知: ").append(if (notificationsAllowed()) "已允许" else "被关闭（常驻通知不可见）").append('\n')
        sb.append("省电策略: ").append(if (batteryUnrestricted()) "无限制" else "受限（可能被杀）").append('\n')
        report.text = sb.toString()
        report.post { revealInput(report) }   // 报告框滚进可视区
        // Without a ready config the network test is skipped.
        if (!cfg.ready) { report.append("\n未配置宿主/令牌，跳过联网测试"); return }
        report.append("\n连接中…")
        Thread {
            val out = try {
                val client = PetClient { cfg }
                // A non-OK reply shows HTTP code and error; an OK reply shows counts of presets
                // and projects and the dispatch target, or "(专用会话)" when it is blank.
                val r = client.state()
                if (!r.ok) "HTTP ${r.code} ${r.error()}"
                else {
                    val j = r.json
                    val presets = j?.optJSONArray("presets")?.length() ?: 0
                    val pins = j?.optJSONArray("projects")?.length() ?: 0
                    val cwd = j?.optString("dispatchTarget") ?: ""
                    "state OK｜音色 ${presets}｜项目 ${pins}｜派发目标 ${if (cwd.isBlank()) "(专用会话)" else cwd}"
                }
            } catch (e: Exception) {
                "连接失败: ${e.message ?: e.javaClass.simpleName}"
            }
            runOnUiThread { report.append("\n$out") }
        }.start()
    }

    // 懒建 TtsPlayer，之后复用同一实例
    private fun ensureTts(): TtsPlayer {
        // Created on first use and reused; its client and config lambdas reload PetSettings on
        // every call, and both UI callbacks go through runOnUiThread.
        tts?.let { return it }
        val p = TtsPlayer(
            this, PetClient { PetSettings.load(this) }, { PetSettings.load(this) },
            { on -> runOnUiThread { if (on) replyView?.append("  🔊") } },   // 开始发声时在回复后加小喇叭
            { m -> runOnUiThread { replyView?.append("\nTTS 不可用：$m") } },
        )
        tts = p
        return p
    }

    // 文字通道：用 PetTurn 发一轮对话，回复逐句朗读
    private fun sendText() {
        // Needs non-blank text, a ready config and no turn in flight; the input is cleared only
        // after those checks pass.
        val input = textInput ?: return
        val text = input.text.toString().trim()
        if (text.isBlank()) { toast("先打一句话"); return }
        val prev = PetSettings.load(this)
        if (!prev.ready) { toast("先扫码绑定，或在「设置」里填宿主和令牌"); return }
        if (textTurn != null) { toast("上一轮还没结束，稍等"); return }   // 防连发叠加
        input.setText("")
        replyView?.text = "我：$text\n大肥鱼：…"
        val player = ensureTts()
        // Silences anything still being spoken from the previous reply before the new turn starts.
        player.stopAll()   // 若仍在说上一句，立刻静音
        val appRef = this
        val turn = PetTurn(PetClient { PetSettings.load(appRef) }, text, object : PetTurn.Callback {
            override fun onUser(t: String) {}
            override fun onStatus(s: String) {
                // Replaces everything after the first "\n[文字]" marker with the new status.
                // Example: "A\n[文字] x" becomes "A\n[文字] y".
                runOnUiThread { report.text = report.text.toString().substringBefore("\n[文字]") + "\n[文字] $s" }
            }
            override fun onAssistant(full: String, final: Boolean) {
                runOnUiThread { replyView?.text = "我：$text\n大肥鱼：$full" }
                // Only the final reply text is pushed to the service's bubble.
                if (final) FloatingPetService.sayToBubble(full)   // 完整回复同步到停靠气泡
            }
            // 逐句送去朗读
            override fun onSentence(sentence: String) { player.enqueue(sentence) }
            override fun onDone() {
                runOnUiThread {
                    textTurn = null
                    // Strips the status tail; when nothing precedes the marker the whole text is
                    // kept rather than emptied.
                    val keep = report.text.toString().substringBefore("\n[文字]").ifBlank { report.text.toString() }
                    report.text = keep
                }
            }
            override fun onError(m: String) {
                runOnUiThread {
                    replyView?.text = "我：$text\n出错：$m"
                    // A 404 in the error message is taken as a lost session, so the stored session
                    // id is cleared.
                    if (m.contains("404")) {
                        // 会话没了：清掉本地会话
                        PetSettings.clearChatSession(appRef)
                        sessionLabel?.text = "会话：复用专属（接着上次聊）"
                    }
                    textTurn = null
                }
            }
        }, requestedSession = PetSettings.chatSession(this), appCtx = this)
        turn.start()
        // textTurn is assigned after start, but onDone and onError clear it through runOnUiThread,
        // which queues behind this code already running on the main thread.
        textTurn = turn
    }

    // 申请麦克风权限
    private fun askMic() {
        if (granted(Manifest.permission.RECORD_AUDIO)) { toast("麦克风已授权"); refreshStatus(); return }
        toast("大肥鱼要靠麦克风听你说话，点「允许」")
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 42)
    }

    // 版本更新：检查→下载→安装。重活都在后台线程，安装结果走回执广播

    // 注册安装回执：成功显示已更新，失败显示消息
    private fun initUpdater() {
        // Idempotent: builds the UpdateManager once and registers the receipt receiver once.
        if (updater == null) {
            updater = UpdateManager(this, PetClient { PetSettings.load(this) })
        }
        if (installReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, i: Intent?) {
                val st = i?.getStringExtra("status") ?: ""
                val msg = i?.getStringExtra("message") ?: ""
                // On "ok" the cached package is dropped, or cleared from settings if the updater
                // is gone; on any other status a non-blank message is shown. Either way the update
                // row is hidden.
                if (st == "ok") {
                    val m = updater
                    if (m != null) m.dropCache() else PetSettings.clearPendingApk(this@MainActivity)
                    updateState.text = "已更新"
                } else if (msg.isNotBlank()) updateState.text = msg
                pendingUpdate = null
                findViewById<LinearLayout>(R.id.updateRow).visibility = View.GONE
            }
        }
        installReceiver = r
        val f = IntentFilter("com.tellalor.pet.UPDATE_RECEIPT")
        // API 33 and later require an explicit export flag; RECEIVER_NOT_EXPORTED keeps other apps
        // from delivering this action.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(r, f)
    }

    // 检查更新：auto=true 时按 10 分钟节流且不提示结果；只探不下
    private fun checkUpdate(auto: Boolean) {
        initUpdater()
        val u = updater ?: return
        if (auto && !u.shouldAutoCheck(600000L)) return
        Thread {
            val info = try { u.check() } catch (e: Exception) { null }
            if (info != null) u.markChecked()   // 联网过才入节流
            runOnUiThread {
                pendingUpdate = info
                val row = findViewById<LinearLayout>(R.id.updateRow)
                val rowText = findViewById<TextView>(R.id.updateRowText)
                // 有新版且插件版本够 → 显示更新条；插件太旧 → 手动检查时提示先更新插件
                if (info != null && info.versionCode > u.currentVersionCode()) {
                    if (UpdateManager.pluginTooOld(pluginVersion, info.requiredPlugin)) {
                        pendingUpdate = null
                        row.visibility = View.GONE
                        if (!auto) updateState.text = "先更新插件 ${info.requiredPlugin}"
                    } else {
                        rowText.text = "新版本 ${info.versionName}"
                        row.visibility = View.VISIBLE
                        row.isEnabled = true
                    }
                } else {
                    pendingUpdate = null
                    row.visibility = View.GONE
                    // lastCheck "none" means the check succeeded with nothing newer, so any cached
                    // package is dropped; an "error" result keeps it.
                    if (u.lastCheck == "none") u.dropCache()   // 联网成功却没有新版：作废旧包
                    if (!auto) updateState.text = if (u.lastCheck == "error") "连接失败" else "已是最新"
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Without permission to install unknown apps it opens that settings page and stops; otherwise
     * install only starts the process, and the final result arrives through the receipt broadcast.
     */
    private fun installCached(file: File) {
        initUpdater()
        val u = updater ?: return
        if (!u.canInstall()) {
            updateState.text = "允许安装未知应用"
            u.openInstallPermission()
            return
        }
        updateState.text = ""
        val started = u.install(file)
        if (!started) updateState.text = "安装失败"
    }

    /**
     * Progress callbacks are posted to the UI thread; a finished package is recorded with
     * PetSettings so checkNow can install it later without downloading again.
     */
    private fun downloadThenInstall(info: UpdateManager.Info) {
        initUpdater()
        val u = updater ?: return
        updateState.text = "下载中…"
        Thread {
            val pkg = try {
                u.download(info) { p -> runOnUiThread { updateState.text = "下载中 ${p}%" } }
            } catch (e: Exception) { null }
            runOnUiThread {
                if (pkg == null) updateState.text = "下载失败"
                else {
                    // 记下已下好的安装包，之后可直接安装
                    PetSettings.savePendingApk(this, pkg.absolutePath, info.versionCode, info.versionName)
                    installCached(pkg)
                }
            }
        }.apply { isDaemon = true }.start()
    }

    // 新开一个会话，成功后存为当前会话
    private fun newChat() {
        // Needs a ready config and no running text turn; the new session id is stored only if the
        // host returns a non-blank one.
        val cfg = PetSettings.load(this)
        if (!cfg.ready) { toast("先绑定宿主"); return }
        if (textTurn != null) { toast("上一轮还没结束"); return }
        // Shows the stored title for the current session before switching.
        setProjectTitle(PetSettings.pinnedTitleFor(this, PetSettings.chatSession(this)))
        sessionLabel?.text = "会话：新开中…"
        Thread {
            var nid = ""
            try {
                nid = PetClient { cfg }.newSession(true).json?.optString("sessionId") ?: ""
            } catch (_: Exception) {
            }
            runOnUiThread {
                if (nid.isBlank()) { sessionLabel?.text = "会话：新开失败（宿主不在线？）"; toast("新开失败"); return@runOnUiThread }
                PetSettings.saveChatSession(this, nid)
                sessionLabel?.text = "会话：新开 · ${nid.take(6)}"
                replyView?.text = "已新开一只会话，接下来聊的就是它；想回到原来那只，重开 App 后在设置里清掉即可。"
                toast("已新开一个会话")
            }
        }.apply { isDaemon = true }.start()
    }

    // 一键退出：停悬浮窗服务、关开机自启、取消文字对话、停朗读
    private fun quitAll() {
        try {
            startService(Intent(this, FloatingPetService::class.java).setAction("com.tellalor.pet.action.STOP"))
        } catch (_: Throwable) {
        }
        // 自启一并关掉
        val cfg = PetSettings.load(this)
        if (cfg.autoStart) PetSettings.save(this, cfg.copy(autoStart = false))
        autoStartCheck.isChecked = false
        textTurn?.cancel(); textTurn = null
        tts?.stopAll()   // 别把当前这句话留到后台
        refreshStatus()
        toast("已关闭全部服务（含自启）")
    }

    /**
     * If the check throws, notifications are reported as allowed.
     */
    private fun notificationsAllowed(): Boolean = try {
        getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    } catch (e: Exception) {
        true
    }

    /**
     * If the check throws, the app is reported as battery-restricted.
     */
    private fun batteryUnrestricted(): Boolean = try {
        val pm = getSystemService(PowerManager::class.java)
        pm.isIgnoringBatteryOptimizations(packageName)
    } catch (e: Exception) {
        false
    }

    private fun appDetailsIntent(): Intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName"),
        )

    // 国产 ROM 的「允许自启动 / 后台弹出界面」单独管理页（厂商无开放 API）。
    // 目标页随 ROM 变动，逐个 resolve，全失败后调用方兜底到通用页
    private fun vendorPage(pkg: String, act: String): Intent =
        Intent().setComponent(ComponentName(pkg, act)).putExtra("extra_pkgname", packageName)

    /**
     * Launches the first candidate that resolves to an activity; an exception from resolving or
     * starting moves on to the next one, and false means none opened.
     */
    private fun openFirst(vararg candidates: Intent): Boolean {
        for (c in candidates) {
            try {
                if (c.resolveActivity(packageManager) != null) {
                    startActivity(c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return true
                }
            } catch (_: Exception) {
            }
        }
        return false
    }

    // 授权项点按打开系统设置（各家入口不同，逐个试，都不行兜底应用信息页）
    private fun openOverlayPermission() {
        if (Settings.canDrawOverlays(this)) {
            toast("已有悬浮窗权限")
            return
        }
        if (!openFirst(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + packageName),
                ),
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                appDetailsIntent(),
            )
        ) toast("请在设置里允许大肥鱼显示在其他应用上层")
    }

    /**
     * Nullable; the session-label writes elsewhere are skipped while it is null.
     */
    private var sessionLabel: TextView? = null

    /**
     * Tries the ignore-optimizations request for this package, then the general battery
     * optimization list, then app details.
     */
    private fun openBattery() {
        if (batteryUnrestricted()) {
            toast("电池已不受限")
            return
        }
        if (!openFirst(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + packageName),
                ),
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                appDetailsIntent(),
            )
        ) toast("请在设置里把大肥鱼设为电池不受限")
    }

    /**
     * Tries this app's notification settings, then app details.
     */
    private fun openNotificationSettings() {
        if (!openFirst(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                appDetailsIntent(),
            )
        ) toast("请在设置里允许大肥鱼发通知")
    }

    /**
     * Candidate order: the built-in auto-start intents and pages, then STARTUP_PAGES in list
     * order, then app details as the last fallback.
     */
    private fun openAutoStart() {
        val candidates = mutableListOf(
            Intent("miui.intent.action.OP_AUTO_START").setPackage("com.miui.securitycenter"), // 小米 MIUI
            vendorPage("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            Intent("miui.intent.action.OP_BACKGROUND_START_ACTIVITY").setPackage("com.miui.securitycenter"), // 小米 后台弹出界面
            vendorPage("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"),
        )
        STARTUP_PAGES.forEach { candidates.add(vendorPage(it.pkg, it.activity)) }
        candidates.add(appDetailsIntent())
        if (!openFirst(*candidates.toTypedArray()))
            toast("请在设置里允许大肥鱼自启动")
    }

    /**
     * The overlay row is always hidden; the permission box is shown exactly when the microphone is
     * not granted.
     */
    private fun refreshPerms() {
        // 悬浮窗行一直藏；麦克风已授权就藏麦克风行
        findViewById<TextView>(R.id.permOverlay).visibility = View.GONE
        val micOk = granted(Manifest.permission.RECORD_AUDIO)
        findViewById<TextView>(R.id.permMic).visibility = if (micOk) View.GONE else View.VISIBLE
        // 麦克风也好了 → 整个权限块收起
        findViewById<LinearLayout>(R.id.permBox).visibility =
            if (!micOk) View.VISIBLE else View.GONE
    }

    /**
     * A downloaded package goes straight to install with no network call; otherwise the button is
     * disabled during the check so taps cannot start a second one.
     */
    private fun checkNow() {
        initUpdater()
        val u = updater ?: return
        val btn = findViewById<Button>(R.id.checkUpdateBtn)
        // 包已下好、只差安装：直接进安装流程，不再上网
        u.cachedApk()?.let { (file, _) ->
            pendingUpdate = null
            findViewById<LinearLayout>(R.id.updateRow).visibility = View.GONE
            installCached(file)
            return
        }
        btn.isEnabled = false
        btn.text = "检查中…"
        Thread {
            val info = try { u.check() } catch (e: Throwable) { null }
            runOnUiThread {
                btn.isEnabled = true
                btn.text = "检查更新"
                // Order matters: no Info is handled first, then the plugin-version gate, and only
                // then does download start.
                when {
                    info == null -> {
                        pendingUpdate = null
                        findViewById<LinearLayout>(R.id.updateRow).visibility = View.GONE
                        // 联网成功没新版则清缓存包；联网失败则保留
                        if (u.lastCheck == "none") { u.dropCache(); updateState.text = "已是最新" }
                        else updateState.text = "连接失败"
                    }
                    // 插件太旧：不下载，提示先更新插件
                    UpdateManager.pluginTooOld(pluginVersion, info.requiredPlugin) -> {
                        pendingUpdate = null
                        findViewById<LinearLayout>(R.id.updateRow).visibility = View.GONE
                        updateState.text = "先更新插件 ${info.requiredPlugin}"
                    }
                    else -> {
                        pendingUpdate = info
                        findViewById<TextView>(R.id.updateRowText).text = "新版本 ${info.versionName}"
                        findViewById<LinearLayout>(R.id.updateRow).visibility = View.VISIBLE
                        downloadThenInstall(info)
                    }
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Replaces address and token while keeping preset, wake, auto-start, name, sprite size and
     * outfit; prev is captured so the unbind call goes to the old host.
     */
    private fun applyPair(host: String, tok: String) {
        val prev = PetSettings.load(this)
        // 换绑新宿主：地址令牌换新，其余设置沿用
        PetSettings.save(this, PetConfig(host, tok, prev.preset, prev.wakeEnabled, prev.autoStart, wakeName = prev.wakeName, spriteSize = prev.spriteSize, outfit = prev.outfit))
        // 换到别的宿主时，后台通知旧宿主解绑；同地址不解绑
        if (prev.ready && prev.baseUrl != host) Thread({
            try { PetClient { prev }.unbind() } catch (_: Throwable) { }
        }, "pet-unbind").apply { isDaemon = true }.start()
        hostInput.setText(host)
        connected = null
        hostLost = false
        toast("已绑定")
        refreshStatus()
        probeState()
        notifyPetService()
    }

    /**
     * Checks the overlay permission, then pairing, and hands off to launchPet.
     */
    private fun chatClicked() {
        val cfg = PetSettings.load(this)
        if (!Settings.canDrawOverlays(this)) { awaitingOverlay = true; openOverlayPermission(); return }
        if (!cfg.ready) {
            expand(settingsBody, settingsArrow)
            toast("先扫码绑定，或用「设置」里的宿主 + 令牌")
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            awaitingOverlay = true
            toast("开悬浮窗要用「显示在其他应用上层」，允许后自动回来")
            openOverlayPermission()
            return
        }
        launchPet(askPermissions = true)
    }

    /**
     * Checks pairing and overlay permission, asks for microphone (plus notifications on API 33+)
     * under code 41, then starts the foreground service and sends the task to the back, which also
     * runs onPause.
     */
    private fun launchPet(askPermissions: Boolean) {
        val cfg = PetSettings.load(this)
        if (!cfg.ready) {
            toast("先填好地址和令牌")
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            awaitingOverlay = true
            toast("开悬浮窗要用「显示在其他应用上层」，允许后自动回来")
            openOverlayPermission()
            return
        }
        val needed = mutableListOf<String>()
        if (!granted(Manifest.permission.RECORD_AUDIO)) needed.add(Manifest.permission.RECORD_AUDIO)
        // Android 13+ 前台服务的常驻通知需要通知权限
        val needNotif = Build.VERSION.SDK_INT >= 33 &&
            !granted(Manifest.permission.POST_NOTIFICATIONS)
        // 缺麦克风时：麦克风 + 通知 合并弹一次
        if (needed.isNotEmpty() && askPermissions) {
            if (needNotif) needed.add(Manifest.permission.POST_NOTIFICATIONS)
            pendingLaunch = true
            requestPermissions(needed.toTypedArray(), 41)
            return
        }
        // The notification-only request under code 43 does not wait for an answer; the service
        // starts straight away.
        if (needNotif && askPermissions) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 43)
        }
        startForegroundService(
            Intent(this, FloatingPetService::class.java).setAction("com.tellalor.pet.action.START"),
        )
        toast("悬浮窗已启动")
        moveTaskToBack(true)
    }

    /**
     * 42 is the microphone request, 43 the notification request, and 41 the launch request, which
     * continues only when pendingLaunch is set.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 42) {
            toast(if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) "麦克风已授权" else "没授权就听不见")
            refreshStatus() // 授权后立刻从「未授权」刷掉，不等回前台
            return
        }
        if (requestCode == 43) {
            refreshStatus() // 通知权限：过了就刷掉状态行
            return
        }
        if (requestCode == 41 && pendingLaunch) {
            pendingLaunch = false
            if (!granted(Manifest.permission.RECORD_AUDIO)) toast("没有麦克风权限")
            // Continues the launch even without the mic, after telling the user it is missing.
            launchPet(askPermissions = false)
        }
    }

    /**
     * Checks the permission at runtime, so it reflects grants made outside the app.
     */
    private fun granted(perm: String): Boolean =
        checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Always a short toast, shown on the activity context.
     */
    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
