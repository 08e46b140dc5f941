package com.tellalor.pet

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.util.UUID

/**
 * 对话记录页：当前对话会话的 PetHistory 行，底部输入框发一轮 PetTurn（回调见 SendTurnCallback）。
 */
class HistoryActivity : Activity() {
    /** 每发一轮 +1；旧一轮迟到的回调对不上就不动页面。 */
    var turnToken = 0
    /** 电脑上还在跑，这句排上了。 */
    var queuedNote = false
    var turn: PetTurn? = null
    var tts: TtsPlayer? = null
    lateinit var runText: TextView
    lateinit var adapter: RowAdapter
    private lateinit var list: ListView
    private lateinit var input: EditText
    private lateinit var runRow: View
    private lateinit var empty: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        list = findViewById(R.id.historyList)
        input = findViewById(R.id.chatInput)
        runRow = findViewById(R.id.chatRun)
        runText = findViewById(R.id.chatRunText)
        empty = findViewById(R.id.historyEmpty)
        adapter = RowAdapter()
        list.adapter = adapter
        findViewById<View>(R.id.historyBack).setOnClickListener { finish() }
        findViewById<View>(R.id.chatSend).setOnClickListener { send() }
        reload()
    }

    override fun onResume() {
        super.onResume()
        VoiceGate.pageSpeaks = true
    }

    override fun onPause() {
        VoiceGate.pageSpeaks = false
        super.onPause()
    }

    override fun onDestroy() {
        tts?.release(); tts = null
        super.onDestroy()
    }

    private fun send() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        if (!PetSettings.load(this).ready) { runRow.visibility = View.VISIBLE; runText.text = "先扫码绑定电脑"; return }
        input.setText("")
        val rid = UUID.randomUUID().toString()
        val session = PetSettings.chatSession(this)
        PendingSend.begin(this, rid, text, session, emptyList())
        PetHistory.append(this, PetHistory.ROLE_ME, text)
        reload()
        val client = PetClient { PetSettings.load(this) }
        val token = ++turnToken
        queuedNote = false
        runRow.visibility = View.VISIBLE
        runText.text = "…"
        turn = PetTurn(
            client, text, SendTurnCallback(token, this, rid, client),
            requestedSession = session,
            onSession = { PetSettings.saveChatSession(this, it) },
            requestIdOverride = rid,
            appCtx = applicationContext,
        ).also { it.start() }
    }

    fun leaveQueue() {
        queuedNote = false
    }

    /** 一轮收尾：回复落进 PetHistory，出错记成一条提示。 */
    fun finishTurn(msg: String?) {
        val reply = adapter.live
        adapter.setLive("")
        if (msg == null) PetHistory.append(this, PetHistory.ROLE_PET, reply)
        else PetHistory.append(this, PetHistory.ROLE_NOTE, msg)
        turn = null
        queuedNote = false
        runRow.visibility = View.GONE
        reload()
    }

    fun scrollToBottom() {
        list.post { list.setSelection(adapter.count - 1) }
    }

    private fun reload() {
        adapter.rows = PetHistory.all(this)
        adapter.notifyDataSetChanged()
        empty.visibility = if (adapter.count == 0) View.VISIBLE else View.GONE
        scrollToBottom()
    }

    /** 历史行 + 末尾一条正在说的回复（live）。 */
    inner class RowAdapter : BaseAdapter() {
        var rows: List<PetHistory.Item> = emptyList()
        var live = ""
            private set

        fun setLive(text: String) { live = text }

        override fun getCount() = rows.size + if (live.isBlank()) 0 else 1
        override fun getItem(position: Int): Any = rows.getOrNull(position) ?: live
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_history, parent, false)
            val item = rows.getOrNull(position)
            val role = item?.role ?: PetHistory.ROLE_PET
            (v.findViewById<LinearLayout>(R.id.itemRow)).gravity = when (role) {
                PetHistory.ROLE_ME -> Gravity.END
                PetHistory.ROLE_NOTE -> Gravity.CENTER_HORIZONTAL
                else -> Gravity.START
            }
            v.findViewById<TextView>(R.id.itemText).text = item?.text ?: live
            return v
        }
    }
}
