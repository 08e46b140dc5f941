/*
 * Keeps an in-memory ring of at most MAX timestamped diagnostic lines, plus the latest status,
 * highest frame number and reconnect count. record() folds quiet say-polls into batch lines. Every
 * line goes through push(). After attach(), push() also appends the line to a private file that is
 * trimmed when it grows large. dump() assembles the counters and the ring for send().
 */
package com.tellalor.pet

import android.content.Context
import android.content.Intent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 网络诊断：记录请求结果、重连次数、最后收到的帧序号。
 *
 * **持久化**：绑定 Context 后，每条诊断行同时追加到私有文件 `net.log`。
 */
object NetLog {

    private const val MAX = 200
    private const val FILE = "net.log"

    /**
     * Only seq() writes this, and it only ever raises it, so out-of-order frames never lower it.
     */
    @Volatile var lastSeq = -1
        private set
    @Volatile var lastStatus = 0
        private set
    @Volatile var reconnects = 0
        private set

    /** 连续成功轮询计数（用来把 40 条正常 GET /api/say 折叠成一条 batch 行，避免日志被塞满）。 */
    private val lock = Any()
    private var sayQuiet = 0
    private const val SAY_QUIET_BATCH = 40
    private val lines = ArrayDeque<String>()
    // SimpleDateFormat isn't thread-safe: each thread that records gets its own.
    private val fmts = ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    private val fmt: SimpleDateFormat get() = fmts.get()!!

    @Volatile private var app: Context? = null

    /** 绑定 ApplicationContext，之后记录才会落盘。 */
    fun attach(context: Context) {
        app = context.applicationContext
    }

    fun record(path: String, code: Int, ms: Long, note: String = "") {
        // Every call updates lastStatus, including folded polls.
        lastStatus = code
        // 播报轮询只要成功、快且无备注，就每 40 条合成一行，避免把其他事件顶出环形日志。
        if (path == "GET /api/say" && code in 200..299 && ms < 3000 && note.isBlank()) {
            // On the 40th quiet poll, roll is true and the counter restarts. That poll adds one
            // batch line, and the other 39 add nothing.
            val roll = synchronized(lock) {
                sayQuiet++
                (sayQuiet >= SAY_QUIET_BATCH).also { if (it) sayQuiet = 0 }
            }
            if (roll) push("${fmt.format(Date())} 播报轮询 ×$SAY_QUIET_BATCH 正常 ${ms}ms")
            return
        }
        // A pending count is written before this line. For example, 15 quiet polls and then an
        // error give "×15 正常" followed by the error line, in order.
        flushSayQuiet()
        push("${fmt.format(Date())} $path${if (code > 0) " http=$code" else ""} ${ms}ms${if (note.isBlank()) "" else " $note"}")
    }

    private fun flushSayQuiet() {
        val n = synchronized(lock) {
            val n = sayQuiet
            sayQuiet = 0
            n
        }
        if (n > 0) push("${fmt.format(Date())} 播报轮询 ×$n 正常")
    }

    fun reconnect() {
        reconnects++
        push("${fmt.format(Date())} 重连 #$reconnects")
    }

    fun seq(v: Int) {
        if (v > lastSeq) lastSeq = v
    }

    fun lastSeqLine(): String = "最后收到第 $lastSeq 帧"
    fun reconnectLine(): String = "重连 $reconnects 次"

    /**
     * Calling dump also binds the context, so later lines go to the file.
     */
    fun dump(context: Context): String {
        attach(context)
        val sb = StringBuilder()
        sb.append(reconnectLine()).append('\n')
        sb.append(lastSeqLine()).append('\n')
        sb.append(
                        "最近状态 $lastStatus"
                )
                .append('\n')
        sb.append(synchronized(lock) { lines.joinToString("\n") })
        return sb.toString()
    }

    fun shareText(context: Context): String = dump(context)

    private fun push(line: String) {
        synchronized(lock) {
            lines.addLast(line)
            // Keeps only the newest MAX lines by dropping the oldest first.
            while (lines.size > MAX) lines.removeFirst()
        }
        val ctx = app ?: return
        // File errors are swallowed, so logging never throws to callers; the memory ring is still
        // updated.
        // The lock keeps another thread's append out of the read and rewrite.
        runCatching {
            synchronized(lock) {
                val f = File(ctx.filesDir, FILE)
                // 同一行追加到文件；超过 64KB 时只保留最近 MAX 行，避免无限增长。
                f.appendText(line + "\n")
                // Past 64 KB, the file is rewritten with its last MAX lines.
                if (f.length() > 65536L) {
                    val kept = f.readLines().takeLast(MAX).joinToString("\n") + "\n"
                    f.writeText(kept)
                }
            }
        }
    }

    /** 通过系统分享面板发出诊断信息。 */
    fun send(context: Context) {
        // Failures, such as having no activity to handle the chooser, are swallowed.
        runCatching {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, dump(context))
            }
            context.startActivity(Intent.createChooser(intent, "诊断"))
        }
    }
}
