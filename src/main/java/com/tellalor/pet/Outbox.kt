/*
 * Keeps a queue of outgoing chat messages that survives restarts and resends them on one
 * background thread. Each message goes into a JSON array in SharedPreferences. Every
 * read-modify-write of that array happens under `lock`. `add` saves the message first and then
 * wakes the worker through `kick`. The worker picks the due item with the earliest `nextAt` and
 * calls `deliver`. A success removes the item and starts a short poll for the answer. A final
 * refusal removes it and tells the failure listeners. Any other outcome pushes `nextAt` back. A
 * network callback, registered once from `start`, clears all waits so a restored connection
 * flushes the queue at once.
 */
package com.tellalor.pet

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 发送队列（outbox）：消息先 [add] 入队并持久化到 SharedPreferences，
 * 由后台线程负责补发，直到成功、被远端拒收或重试次数用完。
 *
 * 每条消息一个 requestId，重复入队同一个 requestId 不会多存一条。
 */
object Outbox {

    private const val PREFS = "pet_outbox"
    private const val KEY_ITEMS = "items"
    private const val MAX_ITEMS = 40          // 最多囤 40 条，防止无限堆积
    private const val MAX_ATTEMPTS = 40       // 单条最多重试次数，超过就放弃（避免永远失败）

    /**
     * This holds the single resend thread. `start` and `kick` replace it when it is null or no
     * longer alive.
     */
    @Volatile private var worker: Thread? = null
    /**
     * This guards every read-modify-write of the stored array. It is shared by the caller threads,
     * the worker and the backfill threads.
     */
    private val lock = Any()
    private val main = Handler(Looper.getMainLooper())
    // 队列积压数变化时回调（主线程）
    @Volatile var onCountChanged: ((Int) -> Unit)? = null

    // 补发成功时回调（主线程），参数是消息正文
    private val deliveredListeners = java.util.concurrent.CopyOnWriteArrayList<(String) -> Unit>()
    /**
     * Duplicates and removals go by equality, so a caller has to keep the very lambda instance it
     * added in order to remove it later.
     */
    fun addDeliveredListener(l: (String) -> Unit) { if (l !in deliveredListeners) deliveredListeners.add(l) }
    fun removeDeliveredListener(l: (String) -> Unit) { deliveredListeners.remove(l) }

    // 补发被远端彻底拒收或重试次数用完时回调（主线程）。参数：本地气泡正文、提示原因、是否可重发。
    private val failedListeners = java.util.concurrent.CopyOnWriteArrayList<(String, String, Boolean) -> Unit>()
    fun addFailedListener(l: (String, String, Boolean) -> Unit) { if (l !in failedListeners) failedListeners.add(l) }
    fun removeFailedListener(l: (String, String, Boolean) -> Unit) { failedListeners.remove(l) }

    // 远端拒收码 → 给用户看的原因 + 是否可重发（false 时重试按钮也没用，别诱导）
    private fun rejectedLine(code: Int): Pair<String, Boolean> = when (code) {
        404 -> "这个会话不在了" to false
        403, 401 -> "电脑那边没认出这台手机" to false
        409 -> "这个会话不能从手机发" to false
        else -> "这句没送到" to true
    }

    private fun notifyFailed(text: String, reason: String, retry: Boolean) {
        if (failedListeners.isEmpty()) return
        // Each listener runs on the main thread inside `runCatching`, so one listener that throws
        // does not stop the rest.
        main.post { for (l in failedListeners) runCatching { l(text, reason, retry) } }
    }

    // 补发后捞回回复时回调（主线程，可能没有订阅者）
    private val replyListeners = java.util.concurrent.CopyOnWriteArrayList<(String) -> Unit>()
    fun addReplyListener(l: (String) -> Unit) { if (l !in replyListeners) replyListeners.add(l) }
    fun removeReplyListener(l: (String) -> Unit) { replyListeners.remove(l) }

    // 入队条目：发出去但没确认的消息
    data class Item(
        val requestId: String,
        val text: String,
        val sessionId: String,
        val attachments: List<String>,
        val createdAt: Long,
        val attempts: Int,
        val nextAt: Long,
        val lastError: String
    )

    /**
     * It goes through the application context, so every caller's Context reaches the same
     * preference file.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns a fresh mutable list, so callers can edit it and pass it to `write` without touching
     * shared state.
     */
    private fun read(ctx: Context): MutableList<Item> {
        val raw = prefs(ctx).getString(KEY_ITEMS, "") ?: ""
        if (raw.isBlank()) return mutableListOf()
        /**
         * If the stored JSON does not parse, the queue reads as empty. The next `write` then
         * overwrites the unreadable value.
         */
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<Item>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val rid = o.optString("rid"); val text = o.optString("text")
                val atts = mutableListOf<String>()
                val aa = o.optJSONArray("attachments")
                if (aa != null) for (j in 0 until aa.length()) {
                    val s = aa.optString(j); if (s.isNotBlank()) atts.add(s)
                }
                // Entries with a blank rid, or with neither text nor attachments, are skipped when
                // read back, and the next write drops them for good.
                if (rid.isBlank() || (text.isBlank() && atts.isEmpty())) continue
                out.add(
                    Item(
                        rid, text,
                        o.optString("sessionId"),
                        atts,
                        o.optLong("createdAt"),
                        o.optInt("attempts"),
                        o.optLong("nextAt"),
                        o.optString("lastError")
                    )
                )
            }
            out
        } catch (_: Exception) { mutableListOf() }
    }

    /**
     * Writes the whole list back in the key names that `read` expects. Order is kept, so index 0
     * stays the oldest entry.
     */
    private fun write(ctx: Context, items: List<Item>) {
        val arr = JSONArray()
        for (it in items) {
            val atts = JSONArray(); for (a in it.attachments) atts.put(a)
            arr.put(
                JSONObject()
                    .put("rid", it.requestId).put("text", it.text)
                    .put("sessionId", it.sessionId).put("attachments", atts)
                    .put("createdAt", it.createdAt).put("attempts", it.attempts)
                    .put("nextAt", it.nextAt).put("lastError", it.lastError)
            )
        }
        // `apply` commits to disk asynchronously. Later reads in this process already see the new
        // value.
        prefs(ctx).edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    /**
     * Parses the whole stored array on every call, so this costs as much as `items`.
     */
    fun count(ctx: Context): Int = synchronized(lock) { read(ctx).size }

    // 当前队列内容的快照副本
    fun items(ctx: Context): List<Item> = synchronized(lock) { read(ctx) }

    /** 入队一条（发送前先持久化），返回入队后的积压数。 */
    fun add(
        ctx: Context,
        text: String,
        requestId: String = UUID.randomUUID().toString(),
        sessionId: String = "",
        attachments: List<String> = emptyList(),
        lastError: String = ""
    ): Int {
        // Returns 0 and stores nothing when there is neither text nor an attachment. These are the
        // same entries that `read` would discard.
        if (text.isBlank() && attachments.isEmpty()) return 0
        val size = synchronized(lock) {
            val items = read(ctx)
            // If the request id is already queued, the list is not written again. The current size
            // still goes to the count callback, the log and `kick` below.
            if (items.any { it.requestId == requestId }) return@synchronized items.size
            items.add(
                Item(requestId, text, sessionId, attachments, System.currentTimeMillis(), 0, 0L, lastError)
            )
            // 囤太多就丢最旧的，防无界增长
            while (items.size > MAX_ITEMS) {
                // New items are appended at the end, so index 0 is the oldest. With 40 queued, a
                // 41st addition drops the first one.
                val dropped = items.removeAt(0)
                NetLog.record("outbox", 0, 0, "队列满，丢掉最旧的一条 ${dropped.requestId.take(8)}")
            }
            write(ctx, items)
            items.size
        }
        // Notification and `kick` happen outside `lock`, so callbacks and the worker never wait on
        // this caller.
        notifyCount(ctx, size)
        NetLog.record("outbox", 0, 0, "入队 ${requestId.take(8)} 共 $size 条")
        android.util.Log.i("Outbox", "入队 ${requestId.take(8)} 共 $size 条")
        kick(ctx)
        return size
    }

    /** 回包确认后移除。 */
    fun remove(ctx: Context, requestId: String) {
        // The list is written even when no item matched. The count callback is always told the
        // size that remains.
        val remain = synchronized(lock) {
            val items = read(ctx)
            items.removeAll { it.requestId == requestId }
            write(ctx, items)
            items.size
        }
        notifyCount(ctx, remain)
    }

    /**
     * 立刻重发待发队列：把退避时间清零后唤醒线程。
     * 网络恢复时由 ConnectivityManager 回调调用——消息追着网络回来立刻补发，不再等退避倒计时。
     */
    fun kickNow(ctx: Context) {
        val had = synchronized(lock) {
            val items = read(ctx)
            if (items.isEmpty()) return@synchronized false
            // This also resets `attempts`, so the 40-attempt limit counts again from each call,
            // for example from each network recovery.
            val cleared = items.map { it.copy(nextAt = 0L, attempts = 0) }
            write(ctx, cleared)
            true
        }
        if (had) kick(ctx)
    }

    /**
     * The callback is read again inside the posted block. If it was cleared after posting, nothing
     * runs.
     */
    private fun notifyCount(ctx: Context, n: Int) {
        if (onCountChanged == null) return
        main.post { onCountChanged?.invoke(n) }
    }

    /** 启动后台补发线程（幂等）。网络一恢复就立刻重发待发队列，不等退避倒计时。 */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        // Fast path without the lock. The check under the lock makes sure only one caller creates
        // the worker; a worker that has died is replaced.
        if (worker?.isAlive == true) { kick(app); return }
        synchronized(lock) {
            if (worker?.isAlive == true) return
            // A daemon thread does not keep the process alive. It gets the application context, so
            // it holds no Activity.
            worker = Thread({ loop(app) }, "pet-outbox").apply { isDaemon = true; start() }
        }
        // These run only for the caller that created a worker. `registerNetwork` skips itself once
        // a callback is stored.
        registerNetwork(app)
        // 给 UI 报一下当前积压数（刷新待发提示）
        notifyCount(app, count(app))
    }

    /** 有新消息入队后叫醒补发线程立刻投递。 */
    fun kick(ctx: Context) {
        // With no worker yet, `start` creates one. A new thread starts by reading the queue, so no
        // wake-up is needed.
        val t = worker
        if (t == null) { start(ctx); return }
        // Wakes the worker if it is waiting in `loop`. If it is busy in `deliver`, this has no
        // effect and the next loop pass sees the new item.
        synchronized(kickSignal) { (kickSignal as java.lang.Object).notifyAll() }
        // A worker that has died, for example after an interrupt, is replaced here.
        if (!t.isAlive) start(ctx)
    }

    // Object 不带 wait 方法；改用一个空 Object 当锁
    @Volatile private var kickSignal: Any = Object()

    // ── 网络恢复监听：断网恢复时立刻补发，不等退避倒计时 ──
    @Volatile private var netCallback: Any? = null

    private fun registerNetwork(ctx: Context) {
        try {
            if (netCallback != null) return
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    NetLog.record("outbox", 0, 0, "网络恢复，立刻补发")
                    // `kickNow` clears every `nextAt` and `attempts` before waking the worker. A
                    // reconnect therefore retries everything at once.
                    kickNow(ctx)
                }
            }
            cm.registerDefaultNetworkCallback(cb)   // 任意网络（wifi / 流量）变可用都触发
            netCallback = cb
        } catch (e: Exception) {
            // If registration fails, the queue still drains on its own timed retries.
            NetLog.record("outbox", 0, 0, "网络回调注册失败 ${e.javaClass.simpleName}")
        }
    }

    /**
     * Runs forever on the worker thread. It delivers one item per pass, and `deliver` blocks on
     * the network call.
     */
    private fun loop(ctx: Context) {
        while (true) {
            try {
                val now = System.currentTimeMillis()
                // 找到一条「到期可发」的消息（nextAt<=now 视为可发）
                var item: Item? = synchronized(lock) { read(ctx).filter { it.nextAt <= now }.minByOrNull { it.nextAt } }
                if (item == null) {
                    // 没有可发的，睡到下一条的 nextAt 或 30s 后（有新入队会 kick 叫醒）
                    val next = synchronized(lock) { read(ctx).map { it.nextAt }.filter { it > 0 }.minOrNull() }
                    // For example, a next item due in 200 ms gives a 500 ms sleep, and one due in
                    // 50 s gives 30 s. A time already past also clamps to 500 ms.
                    val sleepMs = if (next == null) 30_000L else (next - System.currentTimeMillis()).coerceIn(500, 30_000)
                    synchronized(kickSignal) { (kickSignal as java.lang.Object).wait(sleepMs) }
                    continue
                }
                deliver(ctx, item)
            } catch (_: InterruptedException) {
                // An interrupt ends the worker. The next `kick` or `start` notices the dead thread
                // and creates a new one.
                return
            } catch (e: Exception) {
                NetLog.record("outbox", 0, 0, "补发线程异常 ${e.javaClass.simpleName}")
                // 出错后歇 2s 再继续，被中断就退出
                try { Thread.sleep(2000) } catch (_: InterruptedException) { return }
            }
        }
    }

    /** 睡眠，被中断也不抛出。 */
    private fun sleepQuietly(ms: Long) {
        runCatching { Thread.sleep(ms) }
    }

    /**
     * Returns "" when the load fails, there is no `messages` array, our message is not found, or
     * no non-blank assistant text follows its last match.
     */
    private fun fetchReply(client: PetClient, sid: String, item: Item): String {
        val load = client.session(sid, 12)
        if (!load.ok) return ""
        val messages = load.json?.optJSONArray("messages") ?: return ""
        var seenOurUser = false
        var lastAiAfter = ""
        val needle = item.text.trim()
        for (i in 0 until messages.length()) {
            val m = messages.optJSONObject(i) ?: continue
            val role = m.optString("role")
            val body = m.optString("text").trim()
            // Example: user "hi", assistant "A", user "hi", assistant "B", assistant "C" gives
            // "B". The second "hi" clears "A", and only the first reply after it is kept.
            if (role == "user") {
                // Our message matches on the same trimmed text (blank for attachments alone), or
                // when the body contains its first 24 characters. The last match counts, so an
                // older message with the same text is passed over.
                if (body == needle || (body.isNotEmpty() && needle.isNotEmpty() && body.contains(needle.take(24)))) {
                    seenOurUser = true
                    lastAiAfter = ""
                }
            } else if (role == "assistant" && body.isNotBlank()) {
                // The first reply after our message is its answer.
                if (seenOurUser && lastAiAfter.isEmpty()) lastAiAfter = body
            }
        }
        return if (seenOurUser) lastAiAfter else ""
    }

    private fun backfillReply(ctx: Context, item: Item) {
        // Falls back to the chat session in settings when the item has none. Without any session
        // id, no poll is made.
        val sid = item.sessionId.ifBlank { PetSettings.chatSession(ctx) }
        if (sid.isBlank()) return
        val client = PetClient { PetSettings.load(ctx) }
        var reply = ""
        // Up to 8 fetches with 2.5 s pauses between them, which is 7 pauses or 17.5 s of waiting
        // plus request time. An exception counts as no reply yet.
        for (attempt in 1..8) {
            reply = runCatching { fetchReply(client, sid, item) }.getOrDefault("")
            if (reply.isNotBlank()) break
            if (attempt < 8) sleepQuietly(2500)
        }
        if (reply.isBlank()) {
            NetLog.record("outbox", 200, 0, "补发成功但 20s 内没有回答")
            android.util.Log.i("Outbox", "补发成功但没有回答（20s）")
            return
        }
        // An identical pet line already in history is not appended again. Reply listeners are
        // still notified below.
        val already = PetHistory.all(ctx).any { it.role == "pet" && it.text == reply }
        if (!already) {
            PetHistory.append(ctx, "pet", reply, emptyList(), 0, sid)
            NetLog.record("outbox", 200, 0, "补发后捞回回答 ${reply.length} 字")
            android.util.Log.i("Outbox", "补发后捞回回答 ${reply.length} 字")
        }
        if (replyListeners.isNotEmpty()) {
            main.post { for (l in replyListeners) runCatching { l(reply) } }
        }
    }

    /**
     * Runs on the worker thread. Its outcome is removal on success, removal on refusal, removal
     * after too many attempts, or a later `nextAt`.
     */
    private fun deliver(ctx: Context, item: Item) {
        val client = PetClient { PetSettings.load(ctx) }
        val r = try {
            // An exception leaves `r` null. That skips both removal branches and leads to a
            // backoff.
            client.dispatch(item.text, item.sessionId, item.requestId, item.attachments)
        } catch (e: Exception) {
            NetLog.record("outbox", 0, 0, "补发 ${item.requestId.take(8)} 失败 ${e.javaClass.simpleName}")
            null
        }
        if (r != null && r.ok) {
            remove(ctx, item.requestId)
            NetLog.record("outbox", 200, 0, "补发成功 ${item.requestId.take(8)}")
            android.util.Log.i("Outbox", "补发成功 ${item.requestId.take(8)}")
            if (deliveredListeners.isNotEmpty()) {
                main.post { for (l in deliveredListeners) runCatching { l(item.text) } }
            }
            // 短轮询补一次答案，最多 20s。不阻塞下一条补发入队。
            Thread({ runCatching { backfillReply(ctx, item) } }, "pet-backfill").start()
            return
        }
        // 被远端拒绝（500 以下，且不是 401/408/429）→ 重试也白搭，直接丢弃别占着队列
        if (r != null && r.code != 0 && r.code != 401 && r.code != 408 &&
            r.code != 429 && r.code < 500
        ) {
            // Reached for any nonzero code below 500 other than 401, 408 and 429, for example 400,
            // 404 or 409. A null result or code 0 never lands here.
            remove(ctx, item.requestId)
            NetLog.record("outbox", r.code, 0, "补发被拒（${r.code}），不再重试 ${item.requestId.take(8)}")
            android.util.Log.i("Outbox", "补发被拒 code=${r.code} ${item.requestId.take(8)}")
            // 告诉用户这句彻底送不出去了（404 会话没了 / 403 没认出这台手机）
            val (reason, canRetry) = rejectedLine(r.code)
            notifyFailed(item.text, reason, canRetry)
            return
        }
        // 指数退避：3s 起逐次翻倍，最多 48s，再加最多 1.2s 随机抖动
        val attempts = item.attempts + 1
        // `attempts` counts failures since the last reset. The 41st consecutive failure gives up
        // instead of waiting again.
        if (attempts > MAX_ATTEMPTS) {   // 超过上限放弃，防无限重试打爆电量
            remove(ctx, item.requestId)
            NetLog.record("outbox", r?.code ?: 0, 0, "补发 $MAX_ATTEMPTS 次仍失败，放弃 ${item.requestId.take(8)}")
            android.util.Log.w("Outbox", "补发 $MAX_ATTEMPTS 次仍失败，放弃 ${item.requestId.take(8)}")
            // 重试耗尽：告诉用户这句没送到，可重发
            notifyFailed(item.text, "这句没送到", true)
            return
        }
        // `1500 shl min(attempts, 5)` gives 3000, 6000, 12000, 24000, then 48000 from the fifth
        // failure on, so the 60 s cap is never reached. For example, a third failure waits 12000
        // ms plus 0 to 1199 ms of jitter.
        val backoff = minOf(60_000L, 1500L shl minOf(attempts, 5)) + (Math.random() * 1200).toLong()
        synchronized(lock) {
            val items = read(ctx)
            val idx = items.indexOfFirst { it.requestId == item.requestId }
            // The item is looked up again under `lock`, because `remove` or `kickNow` may have
            // changed the list during the network call. If the item is gone, nothing is written.
            if (idx >= 0) {
                items[idx] = items[idx].copy(
                    attempts = attempts,
                    nextAt = System.currentTimeMillis() + backoff,
                    lastError = "code=${r?.code ?: 0}"
                )
                write(ctx, items)
            }
        }
        NetLog.record("outbox", r?.code ?: 0, 0, "补发 ${item.requestId.take(8)} 第 ${attempts} 次失败，${backoff}ms 后再试")
    }
}
