/*
 * Shows the local PetHistory rows for the current chat session and sends new turns to the computer
 * through PetTurn. refresh pulls the computer's message page, the goal and the pending asks
 * through bg, whose results reach the UI thread only while the activity lives. Outbox listeners
 * reload the list when queued sends are delivered or fail, and PendingSend is recovered before
 * Outbox starts. Picked or captured media is copied to cache, uploaded and held in tray until the
 * next send, and a three-step picker switches workspace, project and session. turnToken and the
 * saved chat session are rechecked in callbacks, so late results from an old turn or session are
 * dropped.
 */
package com.tellalor.pet

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 对话记录页：当前对话会话的 PetHistory 行，底部输入框发一轮 PetTurn（回调见 SendTurnCallback）。
 * 电脑上这个会话的消息按页并进本地（PetHistory.mergeHost），滚到顶再取更早的一页。
 */
class HistoryActivity : Activity() {
    /** 每发一轮 +1；旧一轮迟到的回调对不上就不动页面。 */
    var turnToken = 0
    /** 电脑上还在跑，这句排上了。 */
    var queuedNote = false
    /**
     * Non-null while a turn runs; progress(), onPause and finishTurn read it.
     */
    var turn: PetTurn? = null
    var tts: TtsPlayer? = null
    lateinit var runText: TextView
    lateinit var adapter: RowAdapter
    private lateinit var list: ListView
    private lateinit var input: EditText
    private lateinit var runRow: View
    private lateinit var empty: View
    private lateinit var queueView: TextView
    private lateinit var trayView: LinearLayout
    private lateinit var asksView: LinearLayout
    private lateinit var micView: TextView
    private lateinit var goalBar: View
    private lateinit var goalText: TextView
    private lateinit var goalState: TextView
    private lateinit var goalAction: TextView
    private lateinit var pickerList: ListView
    private lateinit var pickerTitle: TextView
    private lateinit var pickerAdapter: PickerAdapter
    private lateinit var render: ChatRender
    private val client = PetClient { PetSettings.load(this) }
    private val recorder = VoiceRecorder()
    /** 托盘里待发的附件（已传到电脑）。 */
    private val tray = ArrayList<PetHistory.Att>()
    /**
     * Holds only the first goal the computer returns for this session, or null.
     */
    private var goal: JSONObject? = null
    private var sessionTitle = ""
    /** 更早一页：正在取 / 已到头 / 列表到过底部（之后滚到顶才算往上翻）。 */
    private var loadingOlder = false
    private var noOlder = false
    private var seenBottom = false
    /** 会话选择：0 工作区 → 1 项目 → 2 会话。 */
    private var pickerStep = 0
    /**
     * The project chosen at step 1; its id scopes the session list and its title names step 2 and
     * the pinned title.
     */
    private var pickerProject: JSONObject? = null
    private val pickerRows = ArrayList<JSONObject>()
    /**
     * True when the last session page was full, so scrolling to the end may fetch more.
     */
    private var pickerMore = false

    // Outbox 的监听按实例摘除，所以各存一个
    private val onDelivered: (String) -> Unit = { reload() }
    /**
     * sendFailed may show a dialog offering to re-add the text to Outbox.
     */
    private val onFailed: (String, String, Boolean) -> Unit = { text, reason, retry -> sendFailed(text, reason, retry) }
    private val onReply: (String) -> Unit = { reload() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        list = findViewById(R.id.historyList)
        input = findViewById(R.id.chatInput)
        runRow = findViewById(R.id.chatRun)
        runText = findViewById(R.id.chatRunText)
        empty = findViewById(R.id.historyEmpty)
        queueView = findViewById(R.id.chatQueue)
        trayView = findViewById(R.id.chatTray)
        asksView = findViewById(R.id.chatAsks)
        micView = findViewById(R.id.chatMic)
        goalBar = findViewById(R.id.historyGoalBar)
        goalText = findViewById(R.id.goalText)
        goalState = findViewById(R.id.goalState)
        goalAction = findViewById(R.id.goalAction)
        pickerList = findViewById(R.id.pickerList)
        pickerTitle = findViewById(R.id.pickerTitle)
        render = ChatRender(this) { PetSettings.load(this) }
        adapter = RowAdapter()
        list.adapter = adapter
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, state: Int) {}
            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // 到过底部之后又滚到顶：取更早的一页
                if (total > 0 && first + visible >= total) seenBottom = true
                else if (first == 0 && seenBottom) loadOlder()
            }
        })
        pickerAdapter = PickerAdapter()
        pickerList.adapter = pickerAdapter
        // The row is taken from pickerRows, which PickerAdapter also reads, so position matches.
        pickerList.setOnItemClickListener { _, _, pos, _ -> pickRow(pickerRows[pos]) }
        pickerList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, state: Int) {}
            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // 会话列表滚到底：再取更早的一页
                if (pickerMore && total > 0 && first + visible >= total) showStep(2, more = true)
            }
        })
        findViewById<View>(R.id.historyBack).setOnClickListener { finish() }
        findViewById<View>(R.id.chatSend).setOnClickListener { send() }
        runRow.setOnClickListener { stopTurn() }
        findViewById<View>(R.id.chatAttach).setOnClickListener { pick() }
        micView.setOnClickListener { mic() }
        findViewById<View>(R.id.historySessions).setOnClickListener { openPicker() }
        findViewById<View>(R.id.historyNew).setOnClickListener { newSession() }
        goalAction.setOnClickListener { goalStep() }
        goalText.setOnClickListener { editGoal() }
        // Back steps down one level, and at the first level it closes the sheet.
        findViewById<View>(R.id.pickerBack).setOnClickListener { if (pickerStep == 0) closePicker() else showStep(pickerStep - 1) }
        findViewById<View>(R.id.pickerClose).setOnClickListener { closePicker() }
        findViewById<View>(R.id.pickerScrim).setOnClickListener { closePicker() }
        // This is a single slot, not a list, so the latest page overwrites it; onDestroy clears
        // it.
        Outbox.onCountChanged = { showQueue(it) }
        Outbox.addDeliveredListener(onDelivered)
        Outbox.addFailedListener(onFailed)
        Outbox.addReplyListener(onReply)
        // 上回被杀在半路的那句先接进队列，再起补发
        PendingSend.recover(this)
        Outbox.start(this)
        showQueue(Outbox.count(this))
        // Local rows show first, then refresh merges the computer's page when it arrives.
        reload()
        refresh()
        // 桌宠听到「截屏 / 拍照」时带着 snap 打开这页
        if (savedInstanceState == null) when (intent?.getStringExtra(SnapCommand.EXTRA)) {
            SnapCommand.SCREEN -> startActivityForResult(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), REQ_SCREEN)
            SnapCommand.CAMERA -> camera()
        }
    }

    override fun onResume() {
        super.onResume()
        // While this page is in front it owns speech; onPause hands it back.
        VoiceGate.pageSpeaks = true
        // 回到页面：旁观停下，这页自己接着念
        ChatWatch.stop()
    }

    override fun onPause() {
        VoiceGate.pageSpeaks = false
        // 一轮没说完就离开：交给旁观，桌宠接着念
        if (turn != null) ChatWatch.start(this, PetSettings.chatSession(this))
        super.onPause()
    }

    override fun onDestroy() {
        Outbox.onCountChanged = null
        Outbox.removeDeliveredListener(onDelivered)
        Outbox.removeFailedListener(onFailed)
        Outbox.removeReplyListener(onReply)
        // The recorder is stopped only if it is running; listeners are removed by the same
        // instances that were added.
        if (recorder.isRecording) recorder.stop()
        render.release()
        tts?.release(); tts = null
        super.onDestroy()
    }

    private fun send() {
        val text = input.text.toString().trim()
        // Attachments alone are enough to send; an empty text with an empty tray does nothing.
        if (text.isEmpty() && tray.isEmpty()) return
        // An unpaired device gets a hint in the run row, and the input is kept.
        if (!PetSettings.load(this).ready) { runRow.visibility = View.VISIBLE; runText.text = "先扫码绑定电脑"; return }
        input.setText("")
        // "/" 开头是给电脑的命令，答复记成一条提示
        if (text.startsWith("/")) { command(text); return }
        // The tray is copied before clearing, because the turn keeps the list.
        val atts = ArrayList(tray)
        tray.clear(); showTray()
        sendTurn(text, atts)
    }

    private fun sendTurn(text: String, atts: List<PetHistory.Att>) {
        // The same rid goes to PendingSend and to PetTurn as requestIdOverride, so both refer to
        // one request.
        val rid = UUID.randomUUID().toString()
        val session = PetSettings.chatSession(this)
        val paths = atts.map { it.host }
        // Recorded before the turn starts, so an interrupted send can be recovered by PendingSend
        // on the next create.
        PendingSend.begin(this, rid, text, session, paths)
        // The user row is written locally at once, before any reply.
        PetHistory.append(this, PetHistory.ROLE_ME, text, atts)
        reload()
        val client = PetClient { PetSettings.load(this) }
        // The token is captured by SendTurnCallback; stopTurn and the next send bump it.
        val token = ++turnToken
        queuedNote = false
        runRow.visibility = View.VISIBLE
        runText.text = "…"
        turn = PetTurn(
            client, text, SendTurnCallback(token, this, rid, client),
            requestedSession = session,
            // 会话 id 晚于停下才到（新装第一轮）：这时再并电脑那页，本轮的行才记到这个会话名下
            onSession = { PetSettings.saveChatSession(this, it); if (turn == null) refresh() },
            attachments = paths,
            requestIdOverride = rid,
            appCtx = applicationContext,
        ).also { it.start() }
    }

    fun leaveQueue() {
        queuedNote = false
    }

    /** 一轮收尾：回复落进 PetHistory，出错记成一条提示，再把电脑上那页并进来。 */
    fun finishTurn(msg: String?) {
        // The live text is taken before clearing, because the reply row is built from it.
        val reply = adapter.live
        adapter.setLive("")
        // 排上的那句这轮拿不到自己的回复，等电脑那边跑完再从那页并进来
        val queued = turn?.hostQueued == true
        // An error message wins over both queued and normal reply handling.
        if (msg != null) PetHistory.append(this, PetHistory.ROLE_NOTE, msg)
        else if (queued) PetHistory.append(this, PetHistory.ROLE_NOTE, PET_QUEUED_TEXT)
        else PetHistory.append(this, PetHistory.ROLE_PET, reply)
        // turn is cleared before refresh, so onSession's refresh check and progress() see no
        // running turn.
        turn = null
        queuedNote = false
        runRow.visibility = View.GONE
        reload()
        if (queued) awaitHost() else refresh()
    }

    /** 运行行：停掉这一轮，电脑上那轮也停；停下时的半句以电脑那页为准。 */
    private fun stopTurn() {
        val t = turn ?: return
        t.cancel()
        // The token is bumped after cancel, so any callback still in flight from this turn is
        // ignored.
        turnToken++
        adapter.setLive("")
        finishTurn("已停止")
        val sid = PetSettings.chatSession(this)
        // The computer's run is cancelled in the background; the page is refreshed even if that
        // call fails.
        bg({ client.cancel(sid) }) { refresh() }
    }

    fun scrollToBottom() {
        // Posted so the selection applies after the list lays out the new count.
        list.post { list.setSelection(adapter.count - 1) }
    }

    private fun reload(bottom: Boolean = true) {
        // The whole row list is replaced from storage each time, so any change to PetHistory needs
        // a reload to show.
        adapter.rows = PetHistory.all(this)
        adapter.notifyDataSetChanged()
        empty.visibility = if (adapter.count == 0) View.VISIBLE else View.GONE
        val sid = PetSettings.chatSession(this)
        // The header falls back to a fixed title, and the session line to the id, then to a
        // new-chat label.
        findViewById<TextView>(R.id.historyProject).text = PetSettings.pinnedTitleFor(this, sid).ifBlank { "对话记录" }
        findViewById<TextView>(R.id.historySession).text = sessionTitle.ifBlank { sid.ifBlank { "新对话" } }
        if (bottom) scrollToBottom()
    }

    /** 电脑上的这一页、目标、待答的问题。 */
    private fun refresh() {
        loadHost()
        loadGoals()
        loadAsks()
    }

    /** 电脑上这个会话最新的一页（older：oldestSeq 之前的一页）并进本地。 */
    private fun loadHost(older: Boolean = false) {
        val sid = PetSettings.chatSession(this)
        // Clearing loadingOlder here matters, because loadOlder would otherwise stay blocked
        // forever.
        if (sid.isBlank() || !PetSettings.load(this).ready) { loadingOlder = false; return }
        // before of 0 asks for the newest page; an older fetch starts at the oldest local seq.
        val before = if (older) PetHistory.oldestSeq(this) else 0L
        bg({ client.session(sid, PAGE, before) }) { r ->
            loadingOlder = false
            val json = r?.json
            // Results for a session that was switched away from meanwhile are dropped.
            if (r?.ok != true || json == null || sid != PetSettings.chatSession(this)) return@bg
            sessionTitle = json.optJSONObject("session")?.optString("title").orEmpty()
            val msgs = json.optJSONArray("messages") ?: JSONArray()
            val added = PetHistory.mergeHost(this, sid, hostPage(msgs), older)
            // A page under PAGE rows ends paging; for example 12 messages means nothing older. An
            // older fetch that adds nothing also ends it.
            noOlder = msgs.length() < PAGE || (older && added == 0)
            reload(!older)
            // After prepending, the selection moves to the first row that was already shown, so
            // the view does not jump.
            if (older) list.setSelection(added)
        }
    }

    private fun loadOlder() {
        // Nothing is fetched while a fetch is running, after the end was reached, or before any
        // computer row with a seq exists.
        if (loadingOlder || noOlder || PetHistory.oldestSeq(this) == 0L) return
        loadingOlder = true
        loadHost(older = true)
    }

    /** 电脑那页的消息 → 本地行：电脑注入的 user 轮不算用户说的，插件块剥掉。 */
    private fun hostPage(msgs: JSONArray): List<PetHistory.Item> = (0 until msgs.length()).mapNotNull { i ->
        val m = msgs.optJSONObject(i) ?: return@mapNotNull null
        val user = m.optString("role") == "user"
        val text = m.optString("text")
        // User lines the computer injected are skipped; blank user text still becomes a row.
        if (user && text.isNotBlank() && InjectedText.isInjected(text)) return@mapNotNull null
        PetHistory.Item(
            if (user) PetHistory.ROLE_ME else PetHistory.ROLE_PET,
            InjectedText.stripPluginBlocks(text), m.optLong("ts"), seq = m.optLong("seq"),
            atts = m.optJSONArray("attachments")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty().filter { it.isNotBlank() }.map { p ->
                val video = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(p))?.startsWith("video/") == true
                PetHistory.Att(p, "", if (video) PetHistory.Att.KIND_VIDEO else PetHistory.Att.KIND_IMAGE)
            },
        )
    }

    /** 排上的那句：等电脑上这个会话空下来，再并那页。 */
    private fun awaitHost() {
        val sid = PetSettings.chatSession(this)
        bg({
            // Long polls of up to 20 s each, starting from cursor -1; the loop ends when the
            // session is done or a response has no JSON. A thrown error ends it through bg, and
            // refresh still runs.
            var cursor = -1
            while (true) {
                val j = client.poll(sid, cursor, 20_000).json ?: break
                if (j.optBoolean("done")) break
                cursor = j.optInt("cursor", cursor)
            }
        }) { refresh() }
    }

    private fun command(text: String) {
        bg({ client.command(text) }) { r ->
            val answer = if (r?.ok == true) r.json?.optString("text").orEmpty() else "命令没成功：${r?.error() ?: "连不上电脑"}"
            PetHistory.append(this, PetHistory.ROLE_NOTE, "$text\n$answer")
            reload()
        }
    }

    private fun showQueue(n: Int) {
        queueView.text = "待发 $n"
        queueView.visibility = if (n > 0) View.VISIBLE else View.GONE
    }

    /** 补发彻底没送到：记一条提示；还能重发就问一句。 */
    private fun sendFailed(text: String, reason: String, retry: Boolean) {
        // The failure is always logged as a note; the dialog appears only when the failure can be
        // retried.
        PetHistory.append(this, PetHistory.ROLE_NOTE, "$reason：$text")
        reload()
        if (retry) AlertDialog.Builder(this).setMessage("$reason：$text")
            .setPositiveButton("重发") { _, _ -> Outbox.add(this, text, sessionId = PetSettings.chatSession(this)) }
            .setNegativeButton("算了", null).show()
    }

    // ==== 附件 ====

    private fun pick() {
        val i = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // Any failure to launch a picker is shown as a toast rather than a crash.
        try { startActivityForResult(i, REQ_PICK) } catch (e: Exception) { toast("打不开相册") }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_PICK -> if (resultCode == RESULT_OK && data != null) {
                val clip = data.clipData
                (if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)).forEach { attach(it) }
            }
            REQ_SCREEN -> if (resultCode == RESULT_OK && data != null) {
                // The capture callback may come off the main thread, so it is moved back before
                // snapped().
                ScreenSnap.capture(this, resultCode, data) { b -> runOnUiThread { snapped(b, SnapCommand.SCREEN) } }
            } else toast("没给截屏授权")
            // Only the small bitmap in the result extras is used; a missing one becomes null and
            // the camera failure toast.
            REQ_CAMERA -> snapped((data?.extras?.get("data") as? Bitmap)?.let { ScreenSnap.jpeg(it) }, SnapCommand.CAMERA)
        }
    }

    /** 选来的图/视频：先拷到本机（缩略图用它），再传到电脑，进托盘。 */
    private fun attach(uri: Uri) {
        // The MIME type comes from the resolver, then from the URL extension, and otherwise
        // defaults to image/jpeg.
        val mime = contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
            ?: "image/jpeg"
        val name = (uri.lastPathSegment ?: "file").substringAfterLast('/')
        bg({
            // Each copy gets its own nanoTime folder, so two files with the same name do not
            // overwrite each other.
            File(cacheDir, "attach/${System.nanoTime()}/$name").also { f ->
                f.parentFile?.mkdirs()
                // A null stream throws here; bg turns that into null and the read-failure toast.
                contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
            }
        }) { f -> if (f == null) toast("读不了这个文件") else upload(f, mime) { tray += it; showTray() } }
    }

    /** 传到电脑（视频带进度），拿到电脑上的路径再交给 [then]。 */
    private fun upload(f: File, mime: String, then: (PetHistory.Att) -> Unit) {
        val video = mime.startsWith("video/")
        progress("上传中…")
        bg({
            // Videos use the streaming upload with percent progress posted to the UI thread;
            // images are read fully into memory.
            if (video) client.uploadMedia(f, f.name, mime) { p -> runOnUiThread { progress("上传 $p%") } }
            else client.uploadImage(f.readBytes(), f.name, mime)
        }) { r ->
            progress(null)
            val path = r?.json?.optString("path").orEmpty()
            // A success without a path is treated as a failure.
            if (r?.ok != true || path.isBlank()) toast("上传失败：${r?.error() ?: "连不上电脑"}")
            else then(PetHistory.Att(path, f.path, if (video) PetHistory.Att.KIND_VIDEO else PetHistory.Att.KIND_IMAGE))
        }
    }

    /** 上传进度借运行行显示（没有一轮在跑时）。 */
    private fun progress(text: String?) {
        // A running turn owns the run row, so progress is not shown then.
        if (turn != null) return
        runRow.visibility = if (text == null) View.GONE else View.VISIBLE
        runText.text = text.orEmpty()
    }

    private fun showTray() {
        trayView.removeAllViews()
        // 点一下从托盘里拿掉
        for (a in tray) trayView.addView(thumb(a).apply { setOnClickListener { tray.remove(a); showTray() } })
        findViewById<View>(R.id.chatTrayScroll).visibility = if (tray.isEmpty()) View.GONE else View.VISIBLE
    }

    /** 附件缩略图：图走 HostImage（本机文件优先），视频取首帧。 */
    private fun thumb(a: PetHistory.Att): ImageView {
        // Thumbnails are 72dp square, and that pixel size is also the decode size passed to
        // HostImage.
        val px = (72 * resources.displayMetrics.density).toInt()
        val iv = ImageView(this)
        iv.layoutParams = LinearLayout.LayoutParams(px, px).apply { setMargins(0, 8, 8, 0) }
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.setBackgroundResource(R.color.pet_surface)
        iv.contentDescription = if (a.isVideo()) "视频" else "图片"
        val show: (Bitmap?) -> Unit = { b -> if (b != null) iv.setImageBitmap(b) }
        // Loading is asynchronous; a null bitmap leaves the background color showing.
        if (a.isVideo()) VideoThumb.load(a.shown, show) else HostImage.load(this, a.shown, px, show)
        return iv
    }

    // ==== 截屏 / 拍照 ====

    private fun camera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission result re-enters camera() through onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA); return
        }
        try { startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAMERA) } catch (e: Exception) { toast("打不开相机") }
    }

    /** 截屏/拍照得到的 JPEG：本机留一份，传到电脑，带一句话发出去。 */
    private fun snapped(jpeg: ByteArray?, kind: String) {
        if (jpeg == null) { toast(if (kind == SnapCommand.CAMERA) "没拍到照片" else "截屏没成功"); return }
        // The file name combines the kind with the time in ms, under the same attach folder as
        // picked files.
        val f = File(cacheDir, "attach/$kind-${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs(); writeBytes(jpeg) }
        // After upload the capture is sent right away as its own turn with a fixed caption,
        // bypassing the tray.
        upload(f, "image/jpeg") { sendTurn(if (kind == SnapCommand.CAMERA) "我拍了张照片" else "这是我现在的屏幕", listOf(it)) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any denial, or an empty result from a cancelled request, only shows a toast.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) { toast("没有权限"); return }
        if (requestCode == REQ_MIC) mic() else if (requestCode == REQ_CAMERA) camera()
    }

    // ==== 说话 ====

    private fun mic() {
        // A second press while recording ends it.
        if (recorder.isRecording) { endMic(); return }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC); return
        }
        // 说完了自己停，也走收尾
        recorder.onAutoStop = { runOnUiThread { endMic() } }
        if (!recorder.start()) { toast("麦克风打不开"); return }
        micView.text = "听着…"
    }

    /** 录音收尾：送电脑识别，字放进输入框；没录好就说为什么。 */
    private fun endMic() {
        micView.text = "说话"
        val wav = recorder.stop()
        // A null wav means nothing was recorded; the recorder's fault text is shown if it has one.
        if (wav == null) { recorder.takeFaultText()?.let { toast(it) }; return }
        bg({ client.asr(wav) }) { r ->
            val text = r?.json?.optString("text").orEmpty()
            when {
                r?.ok != true -> toast("没听清：${r?.error() ?: "连不上电脑"}")
                text.isBlank() -> toast(VoiceRecorder.MSG_NO_SPEECH)
                else -> input.append(text)
            }
        }
    }

    // ==== 会话 ====

    private fun openPicker() {
        findViewById<View>(R.id.pickerScrim).visibility = View.VISIBLE
        findViewById<View>(R.id.pickerSheet).visibility = View.VISIBLE
        showStep(0)
    }

    private fun closePicker() {
        findViewById<View>(R.id.pickerScrim).visibility = View.GONE
        findViewById<View>(R.id.pickerSheet).visibility = View.GONE
    }

    private fun showStep(step: Int, more: Boolean = false) {
        pickerStep = step
        // Step 2 is titled with the chosen project's name.
        pickerTitle.text = when (step) { 0 -> "工作区"; 1 -> "项目"; else -> pickerProject?.optString("title").orEmpty() }
        val pid = pickerProject?.optString("id").orEmpty()
        // Paging passes the last row's updatedAt, so the next page holds only sessions updated
        // before it.
        val before = if (more) pickerRows.lastOrNull()?.optLong("updatedAt") else null
        // A fresh step clears the rows at once, so the old level's rows are not clickable while
        // loading.
        if (!more) { pickerRows.clear(); pickerAdapter.notifyDataSetChanged() }
        pickerMore = false
        bg({ when (step) { 0 -> client.workspaces(); 1 -> client.projects(); else -> client.sessions(pid, PAGE, before) } }) { r ->
            if (step != pickerStep) return@bg
            val arr = r?.json?.optJSONArray(when (step) { 0 -> "workspaces"; 1 -> "projects"; else -> "sessions" })
            if (r?.ok != true || arr == null) { toast("取不到列表：${r?.error() ?: "连不上电脑"}"); return@bg }
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { pickerRows += it }
            // Only the session step pages; a full page of 20 suggests there may be more.
            pickerMore = step == 2 && arr.length() >= PAGE
            pickerAdapter.notifyDataSetChanged()
        }
    }

    private fun pickRow(row: JSONObject) {
        val id = row.optString("id")
        when (pickerStep) {
            // The workspace is switched on the computer before its projects are listed.
            0 -> bg({ client.switchWorkspace(id) }) { r -> if (r?.ok == true) showStep(1) else toast("换不了工作区：${r?.error() ?: "连不上电脑"}") }
            1 -> { pickerProject = row; showStep(2) }
            else -> bg({ client.bind(id) }) { r ->
                if (r?.ok != true) { toast("换不了会话：${r?.error() ?: "连不上电脑"}"); return@bg }
                // The session is saved locally only after the computer has bound it.
                PetSettings.saveChatSession(this, id)
                PetSettings.savePinnedTitle(this, pickerProject?.optString("title").orEmpty(), id)
                closePicker()
                openSession()
            }
        }
    }

    private fun newSession() {
        // The new session's id comes from the response; a blank id counts as failure.
        bg({ client.newSession(fresh = true) }) { r ->
            val sid = r?.json?.optString("sessionId").orEmpty()
            if (r?.ok != true || sid.isBlank()) { toast("开不了新对话：${r?.error() ?: "连不上电脑"}"); return@bg }
            PetSettings.saveChatSession(this, sid)
            openSession()
        }
    }

    /** 换了会话：这页从头来。 */
    private fun openSession() {
        // Paging state is reset so the new session can page back from its own newest page.
        sessionTitle = ""; noOlder = false; seenBottom = false
        reload()
        refresh()
    }

    // ==== 目标、待答 ====

    private fun loadGoals() {
        val sid = PetSettings.chatSession(this)
        // With no session the goal bar is hidden without a request.
        if (sid.isBlank()) { goal = null; showGoal(); return }
        bg({ client.goals(sid) }) { r ->
            if (sid != PetSettings.chatSession(this)) return@bg
            goal = r?.json?.optJSONArray("goals")?.optJSONObject(0)
            showGoal()
        }
    }

    private fun showGoal() {
        val g = goal
        goalBar.visibility = if (g == null) View.GONE else View.VISIBLE
        if (g == null) return
        val state = g.optString("state")
        goalText.text = g.optString("objective")
        // Unknown states are shown as their raw string.
        goalState.text = when (state) { "active" -> "进行中"; "paused" -> "已暂停"; "complete" -> "已完成"; else -> state }
        goalAction.text = when (state) { "active" -> "暂停"; "paused" -> "继续"; else -> "清掉" }
    }

    /** 目标栏的按钮：进行中→暂停，暂停→继续，其余→清掉。 */
    private fun goalStep() {
        // Any state other than active or paused, including a missing goal, maps to clear.
        val action = when (goal?.optString("state")) { "active" -> "pause"; "paused" -> "resume"; else -> "clear" }
        goalCall { sid, g -> client.goalAction(sid, action, g.optString("id"), g.optInt("revision")) }
    }

    private fun editGoal() {
        val g = goal ?: return
        val box = EditText(this).apply { setText(g.optString("objective")) }
        AlertDialog.Builder(this).setTitle("改目标").setView(box)
            .setPositiveButton("保存") { _, _ ->
                val t = box.text.toString().trim()
                // Blank text is not saved.
                if (t.isNotEmpty()) goalCall { sid, cur -> client.goalEdit(sid, cur.optString("id"), cur.optInt("revision"), t) }
            }
            .setNegativeButton("取消", null).show()
    }

    /** 带着目标的 revision 去改；409 是电脑上先改过了，重取一次再说。 */
    private fun goalCall(call: (String, JSONObject) -> PetClient.Result) {
        val g = goal ?: return
        val sid = PetSettings.chatSession(this)
        bg({ call(sid, g) }) { r ->
            when {
                // A 409 is reported as already changed on the computer, and the reload shows the
                // newer revision.
                r?.code == 409 -> toast("目标在电脑上改过了，已刷新")
                r?.ok != true -> toast("目标没改成：${r?.error() ?: "连不上电脑"}")
            }
            loadGoals()
        }
    }

    /** 电脑在问的事：每个问题后面一排可点的回答。 */
    private fun loadAsks() {
        val sid = PetSettings.chatSession(this)
        // With no session the work returns null, so the old asks are cleared and the strip hides.
        bg({ if (sid.isBlank()) null else client.inbox(sid) }) { r ->
            asksView.removeAllViews()
            val items = r?.json?.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                // Items without an actions array are skipped entirely, including their question
                // text.
                val actions = item.optJSONArray("actions") ?: continue
                asksView.addView(TextView(this).apply { text = item.optString("text"); setTextColor(getColor(R.color.pet_text_dim)); setPadding(16, 0, 16, 0) })
                for (k in 0 until actions.length()) asksView.addView(TextView(this).apply {
                    text = actions.optString(k)
                    setTextColor(getColor(R.color.pet_text))
                    setBackgroundResource(R.drawable.bg_card)
                    setPadding(24, 12, 24, 12)
                    // The answer sends the action text itself, then reloads the asks.
                    setOnClickListener { answer(sid, item.optString("id"), actions.optString(k)) }
                })
            }
            findViewById<View>(R.id.chatAsksScroll).visibility = if (asksView.childCount > 0) View.VISIBLE else View.GONE
        }
    }

    private fun answer(sid: String, id: String, action: String) {
        bg({ client.inboxAction(sid, action, id) }) { r ->
            if (r?.ok != true) toast("没答上：${r?.error() ?: "连不上电脑"}")
            loadAsks()
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /** 后台跑 [work]（网络、文件），结果回主线程交给 [done]；出错给 null，页面关了就不管。 */
    private fun <T> bg(work: () -> T, done: (T?) -> Unit) {
        Thread({
            val r = runCatching(work).getOrNull()
            // Results that arrive after the activity is destroyed are dropped; a failed or thrown
            // work gives null.
            runOnUiThread { if (!isDestroyed) done(r) }
        }, "pet-history").apply { isDaemon = true }.start()
    }

    /** 历史行 + 末尾一条正在说的回复（live）。 */
    inner class RowAdapter : BaseAdapter() {
        var rows: List<PetHistory.Item> = emptyList()
        /**
         * The live row is the reply being streamed; it is drawn after the stored rows only while
         * it is not blank.
         */
        var live = ""
            private set

        fun setLive(text: String) { live = text }

        /**
         * For example, 5 rows plus a non-blank live text gives a count of 6.
         */
        override fun getCount() = rows.size + if (live.isBlank()) 0 else 1
        override fun getItem(position: Int): Any = rows.getOrNull(position) ?: live
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_history, parent, false)
            val item = rows.getOrNull(position)
            // The live row has no item, so it is drawn as a pet line with time 0 and no
            // attachments.
            val role = item?.role ?: PetHistory.ROLE_PET
            (v.findViewById<LinearLayout>(R.id.itemRow)).gravity = when (role) {
                PetHistory.ROLE_ME -> Gravity.END
                PetHistory.ROLE_NOTE -> Gravity.CENTER_HORIZONTAL
                else -> Gravity.START
            }
            val text = item?.text ?: live
            val bubble = v.findViewById<LinearLayout>(R.id.itemBubble)
            val body = v.findViewById<TextView>(R.id.itemText)
            v.findViewById<TextView>(R.id.itemTime).text = PetHistory.timeLabel(item?.ts ?: 0L)
            // 桌宠的话：远端渲染的 HTML 面板；到之前先显示去掉标记的纯文本
            val pet = item != null && role == PetHistory.ROLE_PET
            val html = if (pet) render.cached(text) else null
            if (html != null) render.attach(bubble, text, html)
            else (bubble.getChildAt(1) as? WebView)?.let { render.recycle(it) }
            if (pet && html == null) render.request(text) {
                // The list is redrawn only if the request actually filled the cache, and only
                // while the page lives.
                if (render.cached(text) != null) runOnUiThread { if (!isDestroyed) notifyDataSetChanged() }
            }
            body.visibility = if (html == null) View.VISIBLE else View.GONE
            body.text = if (role == PetHistory.ROLE_PET) MdPlain.of(text) else text
            // A blank text hides the bubble, so a row that has only attachments shows just its
            // thumbnails.
            bubble.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
            // 附件缩略图；点图看这一行的大图
            val thumbs = v.findViewById<LinearLayout>(R.id.itemThumbs)
            thumbs.removeAllViews()
            val atts = item?.atts.orEmpty()
            val images = atts.filter { !it.isVideo() }.map { it.shown }
            for (a in atts) thumbs.addView(thumb(a).apply {
                // Tapping an image opens all of the row's images at this one's position; videos
                // get no handler.
                if (!a.isVideo()) setOnClickListener { ImageActivity.open(this@HistoryActivity, images, images.indexOf(a.shown)) }
            })
            return v
        }
    }

    /** 会话选择单里的一行：标题，会话另带时间 / 在跑。 */
    inner class PickerAdapter : BaseAdapter() {
        override fun getCount() = pickerRows.size
        override fun getItem(position: Int): Any = pickerRows[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_picker, parent, false)
            val row = pickerRows[position]
            // Rows without a title show their id.
            v.findViewById<TextView>(R.id.pickerRowTitle).text = row.optString("title").ifBlank { row.optString("id") }
            v.findViewById<TextView>(R.id.pickerRowMeta).text = when {
                // Running wins over the update time; rows with neither show nothing.
                row.optBoolean("running") -> "在跑"
                row.has("updatedAt") -> PetHistory.timeLabel(row.optLong("updatedAt"))
                else -> ""
            }
            return v
        }
    }

    companion object {
        /** 电脑上一页的条数（消息、会话列表）。 */
        private const val PAGE = 20
        private const val REQ_PICK = 1
        private const val REQ_SCREEN = 2
        private const val REQ_CAMERA = 3
        private const val REQ_MIC = 4
    }
}
