/*
 * Runs one chat turn against the host on background threads. It first polls once to get a baseline
 * cursor and session, may open an SSE stream and wait briefly for hello, then dispatches the text.
 * The reply is collected from the SSE stream plus a parallel poll fallback, or from a pure polling
 * loop. SSE and pure-poll frames go through handleEvent, the fallback uses its own switch, and
 * both grow one assistant buffer that is cut into spoken sentences. Atomic flags coordinate the
 * threads: ended stops every loop, finished makes finishOnce run once, and cancelled suppresses
 * most callbacks. Call start() once; cancel() may be called from any thread.
 */
package com.tellalor.pet

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/** 本机排队提示文案（非 agent 回复）。 */
const val PET_QUEUED_TEXT = "电脑上还在跑，这句排上了"

/**
 * 一次对话回合。线程纪律：HTTP/SSE 全跑后台，回调一律 post 回主线程。
 *
 * 流程：
 *   1. preflight 轮询拿基线 cursor 和会话 id
 *   2. 订阅 SSE
 *   3. SSE 的 hello 已到 → 再发 dispatch；否则降级轮询
 *   4. 收事件：say / delta / tool / final / message，收到 end 才收尾，onDone 只触发一次
 *   5. SSE 断了指数退避重连（1→10s）
 */
class PetTurn(
    private val client: PetClient,
    private val text: String,
    private val cb: Callback,
    /** 非空则本回合挂到此会话，否则用宿主当前会话 */
    private val requestedSession: String = "",
    /** 投递落点变了回调新会话 id，调用方据此更新 */
    private val onSession: ((String) -> Unit)? = null,
    /** 随 dispatch 一起投递的附件 */
    private val attachments: List<String> = emptyList(),
    /** 指定 requestId（幂等键）；空串 = 当场生成新的 */
    requestIdOverride: String = "",
    /** 应用 Context：传了就开失败入队——dispatch 收敛失败时原文落盘 Outbox；null 则不入队 */
    private val appCtx: Context? = null,
) {
    /**
     * Every method is invoked on the main looper. Once cancel() has run, all of them except onDone
     * are suppressed.
     */
    interface Callback {
        /** 整句气泡 */
        fun onSentence(sentence: String)
        /**
         * fullText is always the whole reply so far, not a fragment. isFinal is true only for the
         * final text, whether it came from a final frame, the end grace timer or finishOnce
         * recovery.
         */
        fun onAssistant(fullText: String, isFinal: Boolean)
        /** 状态提示 */
        fun onStatus(text: String)
        fun onUser(text: String)
        fun onDone()
        fun onError(message: String)
    }

    /** dispatch 成功把文本落进宿主会话了。 */
    val isDelivered: Boolean get() = delivered

    /** 永久拒绝（4xx 非 408/429）：重试无意义。 */
    val isPermanent: Boolean get() = permanent

    /**
     * Set only after a dispatch comes back ok. requeueIfLost relies on it to avoid sending the
     * text twice.
     */
    @Volatile private var delivered = false
    /**
     * Set when a dispatch ends with a 4xx other than 408 or 429. In the SSE path a 404 is reported
     * separately and does not set it.
     */
    @Volatile private var permanent = false

    /** 宿主上一轮还在跑，这句被排上了 */
    @Volatile var hostQueued = false

    private companion object {
        /** dispatch 最多尝试次数（第一次 + 2 次重试），递增退避 */
        const val DISPATCH_TRIES = 3

        /** preflight 预算：超出就不再重试 */
        const val PREFLIGHT_BUDGET_MS = 8000L
        /** preflight 最多尝试次数（第一次 + 2 次重试），递增退避 */
        const val PREFLIGHT_TRIES = 3

        /** hello 的总预算（扣掉 preflight 已耗用） */
        const val SSE_FALLBACK_MS = 900L
        /** hello 等待的地板：至少再等 300ms */
        const val SSE_FALLBACK_FLOOR_MS = 300L
        /** final 后等 end 的最长时间，超时按旧宿主行为正常收尾 */
        const val FINAL_COMPAT_MS = 1500L

        /** 空返回时两次轮询之间的最短间隔 */
        const val IDLE_POLL_FLOOR_MS = 400L

        /** 轮询连续失败超过这个时长就报错收尾 */
        const val POLL_DOWN_MS = 30000L

        const val TIMEOUT_TEXT = "电脑那边没回，再发一次"
        /** dispatch 重试时的状态提示 */
        const val SEND_RETRY_TEXT = "发送没成功，重试中…"
        /** 弱网重连提示 */
        const val LINK_LOST_TEXT = "信号不好，正在重连…"
    }

    /**
     * Every callback is posted through this handler, which is bound to the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set once by cancel(). post, status and postError check it again when their block runs on the
     * main thread.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Guards finishOnce; after it is set, status and postError stop posting.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Set by end, error, the final or end grace timers, a queued dispatch or the fallback
     * finishing. Every loop polls it to stop.
     */
    private val ended = AtomicBoolean(false)        // 收到 end（或超时）→ 真正收尾
    /**
     * Released by a hello frame or by cancel(), so run() never waits past its timeout.
     */
    private val helloLatch = CountDownLatch(1)
    /**
     * Any SSE event counts, so dispatch proceeds even when the hello itself was missed.
     */
    private val sawEvent = AtomicBoolean(false)
    /**
     * Makes handleEvent process only the first final and tells finishOnce whether a final text was
     * already posted.
     */
    private val finalSeen = AtomicBoolean(false)

    // delta 的来源："" / "poll"
    private val feeder = AtomicReference("")
    // seq 去重：两路补同一段时后者跳过。key = sessionId + "|" + seq
    private val seenSeq = ConcurrentHashMap.newKeySet<String>()
    /**
     * Only the first end frame starts the wrap-up.
     */
    private val endSeen = AtomicBoolean(false)
    @Volatile private var endSeenAt = 0L
    /**
     * The highest turn number seen so far, used by staleTurn to drop old final or end frames.
     */
    @Volatile private var knownTurn = 0
    @Volatile private var startedTurn = 0           // 本回合的流上见到 start 的那一轮
    /**
     * True only when the panel forces polling. It makes deltas mark the feeder as "poll".
     */
    @Volatile private var pollOnly = false
    @Volatile private var sseLastAt = 0L            // 最近一次收到 SSE 事件的时刻

    /**
     * The live SSE stream. readSse replaces it on reconnect so that cancel and adoptResolved close
     * the current one.
     */
    @Volatile private var stream: PetClient.Stream? = null
    @Volatile private var sessionId = ""
    // 会话隔离：非期望会话的帧一律忽略
    @Volatile private var expectedSession = ""
    /**
     * readSse reads this on each reconnect. Changing it and closing the stream moves the
     * subscription to another session.
     */
    @Volatile private var streamSession = ""        // 当前流实际订阅的会话
    @Volatile private var reportedSession = ""      // 已上报给调用方的会话（避免重复 post）
    private val foreignDropped = AtomicBoolean(false)
    private val droppedFrames = AtomicInteger(0)
    private val keptFrames = AtomicInteger(0)
    /**
     * -1 means unknown. recoverFromBuffer runs only when it is 0 or more.
     */
    @Volatile private var turnCursor = -1           // 轮询基线（兜底拉取用）

    /** 回合时延里程碑 */
    private val latency = TurnLatency()
    private val firstSentenceLogged = AtomicBoolean(false)

    private val firstPollSent = AtomicBoolean(false)
    private val firstPollReturned = AtomicBoolean(false)

    /**
     * Fixed for the life of this object, so retries, the 404 fallback and Outbox entries all carry
     * the same idempotency key.
     */
    private val requestId: String = requestIdOverride.ifBlank { UUID.randomUUID().toString() }

    fun start() {
        // A daemon thread, so an unfinished turn does not keep the process alive.
        Thread({ run() }, "").apply { isDaemon = true }.start()
    }

    /** 真正收尾过了（end 或超时）或已取消 */
    fun isDone(): Boolean = ended.get() || cancelled.get()

    fun cancel() {
        // The compare-and-set turns repeated calls into no-ops.
        if (!cancelled.compareAndSet(false, true)) return
        // The close runs on its own thread because cancel may be called from the main thread.
        Thread({ stream?.close() }, "pet-cancel").apply { isDaemon = true }.start()
        helloLatch.countDown()
        // finishOnce still posts onDone after a cancel, because that post is not guarded by
        // cancelled.
        finishOnce()
    }

    /** 整句泵：delta 累积 → 按标点封句 → onSentence */
    private val assistant = StringBuilder()
    /**
     * Holds only the text not yet emitted as a sentence.
     */
    private val sentenceBuf = StringBuilder()
    /**
     * Decides whether a final text is spoken whole or only the pending tail is flushed.
     */
    private val sentenceEmitted = AtomicBoolean(false)

    // ==== 主循环 ====
    private fun run() {
        // The user's own text is echoed before any network work starts.
        post { cb.onUser(text) }
        status("")

        // preflight 轮询：确认能通 + 拿基线 cursor + 拿会话 id
        val pf = preflight()
        // A failed preflight leaves cursor -1. The preflight session becomes the filter for
        // incoming frames.
        turnCursor = pf?.json?.optInt("cursor", -1) ?: -1
        val pfSessionId = pf?.json?.optString("sessionId").orEmpty()
        if (expectedSession.isBlank() && pfSessionId.isNotBlank()) expectedSession = pfSessionId
        latency.mark("preflight", "http=${pf?.code ?: 0} cursor=$turnCursor")
        dbg("preflight http=${pf?.code ?: 0} cursor=$turnCursor session=$expectedSession")

        // 面板锁定 poll：跳过 SSE 直接轮询
        val forcedTransport = pf?.json?.optString("transport").orEmpty()
        // The panel forced polling, so no stream is opened. pollTurn handles dispatch and the
        // whole reply.
        if (forcedTransport == "poll") {
            pollOnly = true
            latency.mark("transport", "panel=poll")
            dbg("transport forced poll by panel")
            post { cb.onStatus("") }
            pollTurn()
            finishOnce()
            return
        }

        // preflight 没通或走中转时不开流，直接轮询
        val linkSuspect = pf == null || !pf.ok
        // When preflight failed or the client is relayed, the stream is skipped and the turn polls
        // instead.
        val viaRelay = client.viaRelay()
        if (linkSuspect) { latency.mark("skipStream", ""); dbg("linkSuspect=true 跳开流") }
        if (viaRelay) { latency.mark("skipStream", "中转不支持流式，直接轮询"); dbg("relayed=true 跳开流") }

        // A requested session wins over the session reported by preflight.
        streamSession = if (requestedSession.isBlank()) expectedSession else requestedSession
        val s: PetClient.Stream? = try {
            // Throwing here lets both skip reasons share the catch used for real open failures,
            // and both produce null.
            if (linkSuspect || viaRelay) throw IllegalStateException("stream skipped")
            client.openStream(streamSession, latency)
        } catch (e: Exception) {
            // 只有直连 SSE 失败才需要提示用户
            if (!viaRelay) post { cb.onStatus("SSE 不可用，改用轮询") }
            null
        }
        if (s != null) {
            stream = s
            // The reader runs until the turn ends or is cancelled, reconnecting on its own.
            val reader = Thread({ readSse(s) }, "").apply { isDaemon = true }
            reader.start()

            // 等 hello：总预算扣掉已耗时，但至少等地板时长
            val wait = kotlin.math.max(SSE_FALLBACK_FLOOR_MS,
                SSE_FALLBACK_MS - latency.elapsedMs())
            // Example: if preflight took 200 ms, wait is max(300, 700) = 700 ms; if it took 800
            // ms, wait is max(300, 100) = 300 ms.
            val opened = try { helloLatch.await(wait, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) { false }
            if (!opened && !sawEvent.get()) {
                latency.mark("fallback", "sse hello 未到（wait=$wait")
            }

            // dispatchAndWait blocks until ended, cancel or its 360-second deadline, and then the
            // stream is closed.
            if (!cancelled.get() && (opened || sawEvent.get())) {
                dispatchAndWait()
                s.close()
            } else {
                s.close()
                // hello 超时且没到任何事件 → 轮询兜底
                if (!cancelled.get() && !ended.get()) pollTurn(linkSuspect)
            }
        } else if (!cancelled.get()) {
            // With no stream at all, the whole turn is polled.
            pollTurn()
        }
        // This runs on every path out of run(); the finished flag turns repeat calls into no-ops.
        finishOnce()
    }

    // ==== SSE ====
    private fun readSse(first: PetClient.Stream) {
        var current: PetClient.Stream? = first
        var backoff = 1000L
        var dropped = false
        while (!cancelled.get() && !ended.get()) {
            if (current == null) {
                // 退避重连（1→10s）
                try { Thread.sleep(backoff) } catch (e: InterruptedException) { return }
                // The reconnect delay doubles each time, giving 1, 2, 4, 8, 10, 10… seconds.
                backoff = (backoff * 2).coerceAtMost(10000L)
                // The stream reopens on the current streamSession, so a session change made by
                // adoptResolved takes effect here.
                current = try { NetLog.reconnect(); client.openStream(streamSession) } catch (e: Exception) { null }
                if (current != null) {
                    stream = current
                    if (dropped) { status(""); dropped = false }   // 重连上了就撤掉弱网提示
                    backoff = 1000L
                }
                continue
            }
            try {
                // A null event is treated as end of stream and goes down the same path as a read
                // error.
                val ev = current.nextEvent() ?: throw java.io.IOException("eof")
                sawEvent.set(true)
                sseLastAt = System.currentTimeMillis()
                handleEvent(ev.first, ev.second)
                backoff = 1000L
            } catch (e: Exception) {
                // A close made after the turn ended exits quietly. A close from adoptResolved
                // during the turn continues and triggers a reconnect.
                if (cancelled.get() || ended.get()) return
                if (!dropped) {
                    // Only the first drop shows the weak-signal status; later drops are just
                    // logged.
                    linkLost("SSE 断开，重连中")
                } else {
                    NetLog.record("GET /api/stream", 0, 0, "断开，重连中")
                }
                try { current.close() } catch (_: Throwable) {}
                current = null
                dropped = true
            }
        }
    }

    // ==== 文字派发（HTTP dispatch）====

    /** dispatch 发文本；钉住的会话 404 时回落投专属会话。 */
    private fun send(text: String): PetClient.Result {
        // A 404 triggers the retry only for a pinned session. The same requestId is reused and
        // fellBack is raised for the callers' baseline choice.
        var r = client.dispatch(text, requestedSession, requestId, attachments)
        if (r.code == 404 && requestedSession.isNotBlank()) {
            fellBack = true
            NetLog.record("POST /api/dispatch", 404, 0, "钉住的会话失效，改投专属会话")
            post { cb.onStatus("原会话不在了，换回专属会话") }
            r = client.dispatch(text, "", requestId, attachments)
        }
        return r
    }

    // ==== 通用小工具 ====

    /** 在主线程设置状态栏 */
    private fun status(text: String) {
        // Posts are skipped once the turn is cancelled or finished.
        main.post { if (!cancelled.get() && !finished.get()) cb.onStatus(text) }
    }

    private fun linkLost(why: String) {
        NetLog.reconnect()
        NetLog.record("GET /api/stream", 0, 0, why)
        status(LINK_LOST_TEXT)
    }

    private fun sleepQuietly(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }

    /**
     * preflight：不挂起地拿基线 cursor。
     * 失败递增退避重试，最多 PREFLIGHT_TRIES 次，总耗时受 PREFLIGHT_BUDGET_MS 限制。
     */
    private fun preflight(): PetClient.Result? {
        // At most three attempts, sleeping 400 ms and then 800 ms between them. The 8-second
        // budget is checked only before each sleep.
        val budget = System.currentTimeMillis() + PREFLIGHT_BUDGET_MS
        var last: PetClient.Result? = null
        for (attempt in 1..PREFLIGHT_TRIES) {
            if (cancelled.get()) break
            // An empty session, cursor -1 and a 0 wait ask for an immediate snapshot.
            last = try { client.poll("", -1, 0) } catch (e: Exception) { null }
            if (last != null && last.ok) return last
            NetLog.record("poll", last?.code ?: 0, latency.elapsedMs(), "$attempt")
            if (attempt >= PREFLIGHT_TRIES || System.currentTimeMillis() >= budget) break
            status(LINK_LOST_TEXT)
            sleepQuietly(attempt * 400L)
        }
        // Returns null when no attempt succeeded, including after a cancel.
        return if (last != null && last.ok) last else null
    }

    /** ≤ 3 次退避重试，只重试可重试的失败（网络/5xx/408/429）。 */
    private fun sendWithRetry(text: String): PetClient.Result? {
        // Returns as soon as the result is ok or not retryable. Retries sleep 800 ms and then 1600
        // ms, and the last result, possibly null, is returned.
        var last: PetClient.Result? = null
        for (attempt in 1..DISPATCH_TRIES) {
            if (cancelled.get()) return last
            last = try { send(text) }
            catch (e: Exception) { NetLog.record("POST /api/dispatch", 0, 0, "$attempt" + e.javaClass.simpleName); null }
            if (last != null && (last.ok || !retryable(last.code))) return last
            if (attempt >= DISPATCH_TRIES) break
            status(SEND_RETRY_TEXT)
            sleepQuietly(attempt * 800L)
        }
        return last
    }

    /** dispatch 成功后解出权威 sessionId。 */
    private fun resolvedOf(res: PetClient.Result): String {
        // usedSessionId is preferred, then sessionId; the result is "" when neither is present.
        val json = res.json ?: return ""
        return json.optString("usedSessionId").orEmpty().ifBlank { json.optString("sessionId").orEmpty() }
    }

    /** 本回合 dispatch 是否因 404 回落到了专属会话 */
    @Volatile private var fellBack = false

    /**
     * 采纳权威落点：更新 sessionId/expectedSession；与当前订阅不同则重拿 cursor 并关掉旧流，
     * readSse 重连时订阅新会话。相对基线变了且没报过 → 上报调用方。
     */
    private fun adoptResolved(resolved: String, baseline: String) {
        // A blank resolved id changes nothing.
        if (resolved.isBlank()) return
        val same = resolved == baseline
        sessionId = resolved
        expectedSession = resolved
        // When the subscription differs, the cursor is re-read for the new session and the old
        // stream is closed. If that poll fails, the old cursor is kept.
        if (streamSession != resolved) {
            streamSession = resolved
            try {
                client.poll(resolved, -1, 0).json?.let {
                    val c = it.optInt("cursor", -1)
                    if (c >= 0) turnCursor = c
                }
            } catch (_: Throwable) {}
            NetLog.record("GET /api/stream", 0, 0, "会话落点变了，重新订阅")
            dbg("resubscribe session=${resolved.take(8)}")
            try { stream?.close() } catch (_: Throwable) {}
        }
        // The caller hears about a session only when it differs from the baseline, and each
        // session is reported at most once.
        if (!same && reportedSession != resolved) {
            reportedSession = resolved
            dbg("session adopted ${baseline.take(8)} -> ${resolved.take(8)}")
            onSession?.let { main.post { it(resolved) } }
        }
    }

    /** 4xx 终态面向用户文案。 */
    private fun rejectedText(code: Int): String = when (code) {
        401, 403 -> "电脑那边没认出这台手机"
        409 -> "这个会话不能从手机发"
        else -> "没发出去，重试"
    }

    /**
     * dispatch 收敛失败且可恢复（网络错/401/408/429/5xx）时，原文按 requestId 落盘 Outbox。
     * 返回是否已入队。
     */
    private fun queueIfUndelivered(res: PetClient.Result?): Boolean {
        // Without a Context nothing is queued. For example, a 503 or a network failure (code 0) is
        // queued, but a 400 is not. A thrown exception counts as not queued.
        val ctx = appCtx ?: return false
        val code = res?.code ?: 0
        val queueable = code == 0 || code == 401 || code == 408 || code == 429 || code >= 500
        if (!queueable) return false
        return try {
            Outbox.add(ctx, text, requestId, requestedSession, attachments, "code=$code") > 0
        } catch (e: Exception) {
            false
        }
    }

    /** 回合未 delivered 时原文落盘 Outbox；已 delivered 返回 false。 */
    fun requeueIfLost(): Boolean {
        // Only undelivered text is stored, under the same requestId, with an empty reason string.
        if (delivered) return false
        val ctx = appCtx ?: return false
        val added = try {
            Outbox.add(ctx, text, requestId, requestedSession, attachments, "")
        } catch (e: Exception) {
            return false
        }
        if (added > 0) dbg("requeueIfLost 落盘 requestId=$requestId")
        return added > 0
    }

    /** SSE 已通：补拿基线 cursor → dispatch → 起轮询兜底，等到收尾或超时。 */
    private fun dispatchAndWait() {
        if (cancelled.get()) return
        // The cursor is re-read just before dispatch, so the poll fallback starts from frames
        // after this point. If this fails, the preflight cursor stays.
        try { client.poll(requestedSession, -1, 0).json?.let { turnCursor = it.optInt("cursor", -1) } }
        catch (_: Throwable) {}
        val res = sendWithRetry(text)
        if (res == null || !res.ok) {
            // The order matters: 404 comes first so it is never queued, and queueing comes before
            // the null check so an offline send with a Context is queued rather than only
            // reported.
            when {
                res?.code == 404 -> postError("会话已失效（404），下次自动回到专属会话")
                queueIfUndelivered(res) -> postError("已排队，联网后自动发出")
                res == null -> postError("连不上电脑，检查网络")
                else -> { val c = res.code; if (c != 408 && c != 429 && c in 400..499) permanent = true; postError(rejectedText(c)) }
            }
            return
        }
        delivered = true
        sessionId = resolvedOf(res)
        // The baseline for the change report is the pinned session after a 404 fallback; otherwise
        // it is the expected session, or the stream session if none is expected.
        adoptResolved(sessionId, if (fellBack && requestedSession.isNotBlank()) requestedSession else (if (expectedSession.isBlank()) streamSession else expectedSession))
        // 宿主上一轮还在跑：这句被排上了，后续回复另行接收
        if (res.json?.optBoolean("queued") == true) {
            hostQueued = true
            ended.set(true); stream?.close()   // 这句的回复另行接收：收流，不再接别的回合的帧
            NetLog.record("POST /api/dispatch", 200, 0, "")
            main.post { cb.onStatus(PET_QUEUED_TEXT) }
            return
        }
        // SSE 之外并行起轮询兜底，SSE 没送到的回复由它接住
        startPollFallback()
        status("")
        // The wait is capped at 360 seconds and checked every 120 ms.
        val deadline = System.currentTimeMillis() + 360000
        while (!cancelled.get() && !ended.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(120)
        }
        // Reaching the deadline without end, error or cancel posts the timeout text.
        if (!cancelled.get() && !ended.get()) postError(TIMEOUT_TEXT)
    }

    /** 纯轮询回合。fast：preflight 没通时只探测一次基线。 */
    private fun pollTurn(fast: Boolean = false) {
        if (firstPollSent.compareAndSet(false, true)) {
            latency.mark("pollSent", "baseline cursor=-1")
        }
        // fast allows one probe; otherwise three probes sleep 600 ms and then 1200 ms between
        // them.
        val attempts = if (fast) 1 else 3
        var baseline: PetClient.Result? = null
        for (a in 1..attempts) {
            baseline = try { client.poll("", -1, 0) } catch (e: Exception) { null }
            if (baseline != null && baseline.ok) break
            if (a < attempts) status(LINK_LOST_TEXT)
            if (a == attempts) break
            sleepQuietly(a * 600L)    // 0.6/1.2s 递增
        }
        // An offline failure with a Context is queued, and otherwise reported as unreachable.
        if (baseline == null || !baseline.ok) { if (queueIfUndelivered(baseline)) postError("已排队，联网后自动发出") else postError("连不上电脑，检查网络"); return }
        var cursor = baseline.json?.optInt("cursor", -1) ?: -1
        if (firstPollReturned.compareAndSet(false, true)) {
            latency.mark("pollReturned", "http=${baseline.code} cursor=$cursor")
        }

        // Dispatch happens after the baseline is taken, so frames after the cursor include this
        // turn.
        val res = sendWithRetry(text)
        if (res == null || !res.ok) {
            when {
                queueIfUndelivered(res) -> postError("已排队，联网后自动发出")
                res == null -> postError("连不上电脑，检查网络")
                else -> { val c = res.code; if (c != 408 && c != 429 && c in 400..499) permanent = true; postError(rejectedText(c)) }
            }
            return
        }
        delivered = true
        sessionId = resolvedOf(res)
        adoptResolved(sessionId, if (fellBack && requestedSession.isNotBlank()) requestedSession else (if (expectedSession.isBlank()) streamSession else expectedSession))
        // Same handling as in dispatchAndWait: ended and hostQueued stop frame handling for this
        // text.
        if (res.json?.optBoolean("queued") == true) {
            hostQueued = true
            ended.set(true)
            NetLog.record("POST /api/dispatch", 200, 0, "")
            main.post { cb.onStatus(PET_QUEUED_TEXT) }
            return
        }
        // Without a session there is nothing to long-poll.
        if (sessionId.isBlank()) { postError("没发出去，重试"); return }
        status("")
        val deadline = System.currentTimeMillis() + 185000
        var errRun = 0                    // 连续轮询失败次数
        var errSince = 0L                 // 连续失败的起始时刻，成功清零
        while (!cancelled.get() && !ended.get() && System.currentTimeMillis() < deadline) {
            val t0 = System.currentTimeMillis()
            // This is a long poll that may wait up to 20000 ms on the host.
            val pr = try { client.poll(sessionId, cursor, 20000) } catch (e: Exception) { null }
            if (pr == null || !pr.ok) {
                // A 404 ends the turn at once instead of being retried.
                if (pr?.code == 404) { postError("会话已失效（404），下次自动回到专属会话"); return }
                errRun++
                if (errSince == 0L) {
                    // The first failure records its start time and shows the weak-signal status
                    // once.
                    errSince = System.currentTimeMillis()
                    linkLost("轮询断开，重连中（第 $errRun")
                }
                NetLog.record("GET /api/poll", pr?.code ?: 0, 0, "$errRun")
                if (System.currentTimeMillis() - errSince > POLL_DOWN_MS) { postError(TIMEOUT_TEXT); return }
                // Failures sleep 1, 2, 3, 4, 4… seconds. The loop gives up once failures have
                // lasted more than 30 seconds without a success.
                sleepQuietly(minOf(errRun * 1000L, 4000L))
                continue
            }
            // A success clears the failure streak and the status.
            if (errRun > 0) { dbg("轮询恢复，断了 ${System.currentTimeMillis() - errSince}"); errRun = 0; errSince = 0L; status("") }
            // A body that is not JSON is skipped, and the loop polls again at once.
            val json = pr.json ?: continue
            // The cursor advances only when the response carries one.
            cursor = json.optInt("cursor", cursor)
            val frames = json.optJSONArray("frames")
            if (frames != null) {
                for (i in 0 until frames.length()) {
                    val o = frames.optJSONObject(i) ?: continue
                    handleEvent(o.optString("event"), o.optJSONObject("data") ?: JSONObject())
                    // Returns as soon as a frame ended the turn through end, error or the final
                    // timer.
                    if (ended.get()) return
                }
            }
            if (json.optBoolean("done", false)) return
            // When frames arrived, the loop polls again immediately.
            if (frames != null && frames.length() != 0) continue
            // 空返回：两次轮询之间至少隔 IDLE_POLL_FLOOR_MS
            val took = System.currentTimeMillis() - t0
            // For example, an empty response that took 150 ms is followed by a 250 ms sleep.
            if (took < IDLE_POLL_FLOOR_MS) sleepQuietly(IDLE_POLL_FLOOR_MS - took)
        }
        if (!cancelled.get() && !ended.get()) postError(TIMEOUT_TEXT)
    }

    /** 带 turn 号的 final/end 若旧于已见过的最大 turn 则丢弃；其余帧只更新最大 turn。 */
    private fun staleTurn(event: String, d: JSONObject): Boolean {
        // Example: with knownTurn 5, a final for turn 4 is dropped, a delta for turn 4 passes, and
        // any frame for turn 6 raises knownTurn to 6. A missing turn, or 0, is never stale.
        val turn = d.optInt("turn", 0)
        if (turn <= 0) return false
        if ((event != "final" && event != "end") || turn >= knownTurn) {
            if (turn > knownTurn) knownTurn = turn
            return false
        }
        Log.d("", "drop stale turn=$turn known=$knownTurn")
        return true
    }

    private fun handleEvent(event: String, d: JSONObject) {
        // This is called from the SSE reader and from pollTurn, and does nothing once cancelled or
        // queued.
        if (cancelled.get() || hostQueued) return

        // 带 origin 的帧（hello 除外）不属于本回合
        val origin = d.optString("origin")
        if (origin.isNotBlank() && origin != "" && event != "hello") {
            dbg("drop origin=$origin $event${d.optString("sessionId")}")
            return
        }

        if (event != "delta") dbg("event $event seq=${d.optInt("seq", -1)}${d.optString("sessionId")} want=$expectedSession feeder=${feeder.get()}")

        // 会话隔离：say/hello 不看 sessionId；其余帧身份不符就丢
        val sid = d.optString("sessionId")
        // say and hello pass without a session check. Other frames with a different sessionId are
        // dropped, but only after an expected session is known.
        if (event != "hello" && event != "say" && expectedSession.isNotBlank() && sid != expectedSession) {
            val n = droppedFrames.incrementAndGet()
            // The first drop is logged, then every twentieth.
            if (foreignDropped.compareAndSet(false, true) || n % 20 == 0) {   // 首次 + 每 20 帧记一次
                NetLog.record("GET /api/stream", 0, 0, "$n${sid.take(60)}${expectedSession.take(60)}")
                dbg("drop foreign session=$sid want=$expectedSession$n")
            }
            return
        }
        // dispatch 答复前，没见到 start 的回合是电脑上已在跑的那一轮，不是这句的
        val turnNo = d.optInt("turn", 0)
        // Before delivery, startedTurn stays 0 until a start frame arrives, so every numbered
        // frame is dropped until then. After start 8, frames for turn 7 are still dropped.
        if (event == "start") startedTurn = turnNo
        else if (!delivered && turnNo > 0 && turnNo != startedTurn) return
        keptFrames.incrementAndGet()

        // 期望会话未知时只处理 hello/delta
        if (expectedSession.isBlank() && event != "hello" && event != "delta") return

        // seq 去重：两路补同一段时后者跳过
        val seq = d.optInt("seq", -1)
        // Frames without a seq are never deduplicated. A frame without a sessionId is keyed under
        // the expected session.
        if (seq >= 0) {
            NetLog.seq(seq)
            val sk = (sid.ifBlank { expectedSession }) + "|" + seq
            if (!seenSeq.add(sk)) return
        }

        if (staleTurn(event, d)) return

        when (event) {
            "start" -> {
                // The start frame resets the kept and dropped counters that the end log reports.
                keptFrames.set(0); droppedFrames.set(0)
                post { cb.onStatus("") }
            }
            "say" -> {
                val t = d.optString("text")
                // say text is spoken directly as a sentence and does not touch the assistant
                // buffer.
                if (t.isNotBlank()) { emitSentence(t, "say"); return }
            }
            "message" -> {
                val t = d.optString("text")
                // A blank message keeps the accumulated text as the message.
                val txt = t.ifBlank { assistant.toString() }
                if (txt.isNotBlank()) {
                    assistant.setLength(0); assistant.append(txt)
                    post { cb.onAssistant(txt, false) }
                    flushSentences()           // message 后可能没有 final，句缓冲立即入流
                }
            }
            "delta" -> {
                val txt = d.optString("text")
                if (txt.isEmpty()) return
                // 轮询兜底已接手时，非纯轮询模式下忽略 SSE 的 delta
                if (feeder.get() == "poll" && !pollOnly) return
                feeder.set(if (pollOnly) "poll" else "")
                assistant.append(txt)
                feedSentences(txt)
                val full = assistant.toString()
                post { cb.onAssistant(full, false) }
            }
            "final" -> {
                // Only the first final is processed.
                if (!finalSeen.compareAndSet(false, true)) return
                val t = d.optString("text")
                val txt = if (t.isNotBlank()) t else assistant.toString()
                if (txt.isNotBlank()) {
                    assistant.setLength(0); assistant.append(txt)
                    post { cb.onAssistant(txt, true) }
                    // If sentences were already spoken or a tail is pending, only the tail is
                    // flushed; otherwise the whole final text is spoken as one sentence.
                    if (sentenceEmitted.get() || sentenceBuf.isNotEmpty()) flushSentences()
                    else if (txt.isNotBlank()) { sentenceEmitted.set(true); emitSentence(txt, "final") }
                } else {
                    flushSentences()
                }
                // final 后迟迟不来 end：按旧宿主行为收尾
                main.postDelayed({
                    // If no end arrives within 1500 ms after the final, the turn ends.
                    if (!cancelled.get() && !ended.get() && !endSeen.get()) {
                        dbg("final 后 ${FINAL_COMPAT_MS}ms 未收到 end，按旧宿主行为收尾")
                        ended.set(true)
                    }
                }, FINAL_COMPAT_MS)
            }
            "tool" -> post { cb.onStatus("${d.optString("name")}") }
            "queued" -> post { cb.onStatus(PET_QUEUED_TEXT) }
            "error" -> {
                // The host's message, or a default text, is posted and the turn ends.
                val m = d.optString("message", "宿主返回错误")
                postError(m); ended.set(true)
            }
            "end" -> {
                NetLog.record("GET /api/stream", 0, 0, "${keptFrames.get()}${droppedFrames.get()}")
                // With a final already seen, the tail is flushed and the turn ends at once;
                // otherwise a 1.5-second grace period starts.
                if (endSeen.compareAndSet(false, true)) {
                    endSeenAt = System.currentTimeMillis()
                    if (finalSeen.get()) { flushSentences(); ended.set(true) }
                    else {
                        // 没有 final：等 1.5s，仍没收尾就把已累积的文本当终稿
                        main.postDelayed({
                            // When the grace period runs out, the accumulated text is promoted to
                            // the final text.
                            if (!cancelled.get() && !ended.get()) {
                                finalSeen.set(true)
                                val full = assistant.toString()
                                if (full.isNotBlank()) { post { cb.onAssistant(full, true) }; flushSentences() }
                                ended.set(true)
                            }
                        }, 1500L)
                    }
                }
            }
            "hello" -> {
                // The old sessionId is kept if hello carries none.
                sessionId = d.optString("sessionId", sessionId)
                helloLatch.countDown()
            }
        }
    }

    // ==== 整句泵 ====

    /** delta 累积进 sentenceBuf，封句后交给 cb.onSentence。 */
    private fun feedSentences(delta: String) {
        // Emits every complete sentence and keeps the rest. For example, "你好。今天" emits "你好。" and
        // leaves "今天".
        sentenceBuf.append(delta)
        while (true) {
            val cut = sentenceBoundary(sentenceBuf)
            if (cut <= 0) break
            val piece = sentenceBuf.substring(0, cut)
            val trimmed = piece.trim()
            sentenceBuf.delete(0, cut)
            // Whitespace-only pieces are removed from the buffer but not emitted.
            if (trimmed.isNotBlank()) { sentenceEmitted.set(true); emitSentence(trimmed, "delta") }
        }
    }

    /** 把当前 sentenceBuf 整段入队（兜底不丢字）。 */
    private fun flushSentences() {
        // Whatever remains is emitted as one sentence, however short.
        val tail = sentenceBuf.toString().trim()
        sentenceBuf.setLength(0)
        if (tail.isNotBlank()) { sentenceEmitted.set(true); emitSentence(tail, "flush") }
    }

    /** 整句切分：句末标点处断（至少 2 字）；过长时找软断点，超过 90 字硬切。 */
    private fun sentenceBoundary(buf: StringBuilder): Int {
        // The first terminator at index 1 or later cuts the buffer, so a lone "。" at index 0 is
        // not cut. The ASCII '.' is not a terminator.
        for (i in buf.indices) {
            val c = buf[i]
            if (c == '\n' || c == '!' || c == ';' || c == '?' || c == '。' || c == '！' || c == '；' || c == '？') {
                if (i + 1 >= 2) return i + 1
            }
        }
        // With no terminator and more than 24 characters, the buffer is cut after the last soft
        // break if that break lies past index 12. For example, 30 characters with '，' at 15 cut at
        // 16.
        if (buf.length > 24) {
            val i = buf.lastIndexOfAny(charArrayOf('，', ',', '、', '：', ':'))
            if (i > 12) return i + 1
        }
        if (buf.length > 90) {
            val i = buf.lastIndexOfAny(charArrayOf('，', ',', '、', '：', ':'))
            if (i > 20) return i + 1
            // A 100-character buffer that reaches here with no usable break is cut at 90, leaving
            // 10.
            return 90
        }
        return -1
    }

    /** 整句入队；首句记一次时延里程碑。 */
    private fun emitSentence(clean: String, source: String) {
        // Only the very first sentence records the latency milestone.
        if (firstSentenceLogged.compareAndSet(false, true)) {
            latency.mark("sentence", "src=$source chars=${clean.length}")
        }
        post { cb.onSentence(clean) }
    }

    private fun dbg(msg: String) { Log.i("", msg) }

    private fun post(block: () -> Unit) { main.post { if (!cancelled.get()) block() } }
    /**
     * Skipped once finished; the cancel check runs when the block reaches the main thread.
     */
    private fun postError(message: String) {
        if (!finished.get()) main.post { if (!cancelled.get()) cb.onError(message) }
    }

    /**
     * dispatch 成功后起的轮询兜底：与 SSE 并行按 cursor 拉帧，SSE 没送到的回复由这路接住。
     * 收到 end（或 final/空 end 后 3s）即收尾。
     */
    private fun startPollFallback() {
        Thread(fallback@{
            try {
                // After 400 ms, the fallback polls the expected session, or sessionId when none is
                // expected.
                Thread.sleep(400)
                val sid = if (expectedSession.isBlank()) sessionId else expectedSession
                if (sid.isBlank()) return@fallback
                // It starts from the cursor captured just before dispatch.
                var cur = turnCursor
                val deadline = System.currentTimeMillis() + 360000
                var lostShown = false             // 已显示弱网提示
                var fails = 0
                var failSince = 0L
                var settleSince = 0L              // 见到 final 或空 end 的时刻，3s 后收尾
                while (!cancelled.get() && !ended.get() && System.currentTimeMillis() < deadline) {
                    val r = try { client.poll(sid, cur, 20000) } catch (_: Throwable) { null }
                    if (r == null || !r.ok) {
                        fails++
                        if (failSince == 0L) {
                            failSince = System.currentTimeMillis()
                            linkLost("轮询兜底断开，重连中")
                            lostShown = true
                        }
                        // It gives up after at least three failures spanning more than 20 seconds.
                        // The first two failures sleep 1 second, later ones 2 seconds.
                        if (fails >= 3 && System.currentTimeMillis() - failSince > 20000) { postError("没收到回复，重试"); break }
                        Thread.sleep(if (fails <= 2) 1000L else 2000L)
                        continue
                    }
                    if (lostShown) { status(""); lostShown = false }
                    // A body that is not JSON ends this thread without setting ended, leaving the
                    // turn to SSE or the deadline.
                    val json = r.json ?: return@fallback
                    val frames = json.optJSONArray("frames")
                    if (frames != null && frames.length() != 0) {
                        var done = false
                        for (i in 0 until frames.length()) {
                            val o = frames.optJSONObject(i) ?: continue
                            val d = o.optJSONObject("data") ?: continue
                            // These frames skip handleEvent's origin, session and seq filters.
                            // Only the stale-turn check applies here.
                            if (staleTurn(o.optString("event"), d)) continue
                            when (o.optString("event")) {
                                "end" -> {
                                    // 两路都还没给正文：先别收，等一会儿
                                    if (feeder.get() != "poll" && assistant.isBlank()) {
                                        // If end arrives before either path has given any text, a
                                        // 3-second settle timer starts instead of finishing.
                                        if (settleSince == 0L) settleSince = System.currentTimeMillis()
                                    } else {
                                        done = true
                                    }
                                }
                                "delta" -> {
                                    val t = d.optString("text")
                                    // SSE 在喂时不抢，SSE 静默 8s 后才接手
                                    if (t.isNotEmpty() && (feeder.get() != "" || System.currentTimeMillis() - sseLastAt >= 8000L)) {
                                        feeder.set("poll")
                                        assistant.append(t)
                                        feedSentences(t)
                                        post { cb.onAssistant(assistant.toString(), false) }
                                    }
                                }
                                "final" -> {
                                    val t = d.optString("text")
                                    val txt = if (t.isNotBlank()) t else assistant.toString()
                                    if (txt.isNotBlank()) {
                                        feeder.set("poll")
                                        assistant.setLength(0); assistant.append(txt)
                                        post { cb.onAssistant(txt, true) }
                                        if (!sentenceEmitted.get()) { sentenceEmitted.set(true); emitSentence(txt, "final") }
                                        else flushSentences()
                                    }
                                    // A final also starts the 3-second settle timer, so a missing
                                    // end still closes the turn.
                                    if (settleSince == 0L) settleSince = System.currentTimeMillis()
                                }
                                "message" -> {
                                    val t = d.optString("text")
                                    val txt = if (t.isNotBlank()) t else assistant.toString()
                                    if (txt.isNotBlank()) {
                                        feeder.set("poll")
                                        assistant.setLength(0); assistant.append(txt)
                                        post { cb.onAssistant(txt, false) }
                                        flushSentences()
                                    }
                                }
                            }
                        }
                        cur = json.optInt("cursor", cur)
                        // The settle timer is checked only after a non-empty batch. For example, a
                        // final seen at 0 s closes on the first batch after 3 s.
                        if (!done && settleSince > 0L && System.currentTimeMillis() - settleSince > 3000L) done = true
                        if (done) break
                        Thread.sleep(150)
                    } else if (json.optBoolean("done")) {
                        break
                    }
                    // Any success resets the failure count and its start time.
                    failSince = 0L
                    fails = 0
                }
                // run() also calls finishOnce after dispatchAndWait returns; the compare-and-set
                // makes only one call take effect.
                if (!cancelled.get()) { ended.set(true); finishOnce() }
            } catch (_: Exception) {}
        }, "pet-poll-fallback").apply { isDaemon = true }.start()
    }

    private fun finishOnce() {
        // Only the first call continues, whether it comes from run(), cancel() or the fallback
        // thread.
        if (!finished.compareAndSet(false, true)) return
        // 排上的这句没有自己的回复；一个字都没收到但有基线 cursor：按 cursor 把回复捞回来
        if (hostQueued) assistant.setLength(0)
        else if (!cancelled.get() && assistant.isEmpty() && turnCursor >= 0) recoverFromBuffer()
        // The recovered or accumulated text becomes the candidate final text.
        val text = assistant.toString()
        // 没收到 final 的降级路径：把已有文本补成终稿
        if (!cancelled.get() && text.isNotBlank() && !finalSeen.get()) {
            // If no final was handled, the text is posted as final, and spoken whole if no
            // sentence was emitted yet.
            finalSeen.set(true)
            main.post { cb.onAssistant(text, true) }
            if (!sentenceEmitted.get()) { sentenceEmitted.set(true); emitSentence(text, "recover") }
        }
        dbg("finishOnce delivered=$delivered text=${text.length}")
        // onDone is posted even after a cancel, exactly once per turn.
        main.post { cb.onDone() }
    }

    /** 按基线 cursor 取回对话帧文本（final/message 全文覆盖，delta 拼接）。 */
    private fun recoverFromBuffer() {
        val sid = if (sessionId.isNotBlank()) sessionId else expectedSession
        if (sid.isBlank()) return
        // A short poll with a 900 ms wait reads frames after the baseline cursor.
        val frames = try { client.poll(sid, turnCursor, 900).json?.optJSONArray("frames") } catch (_: Throwable) { null }
        frames ?: return
        for (i in 0 until frames.length()) {
            val o = frames.optJSONObject(i) ?: continue
            val d = o.optJSONObject("data") ?: continue
            if (staleTurn(o.optString("event"), d)) continue
            // final and message frames replace the text, and delta frames append to it and feed
            // the sentence splitter.
            when (o.optString("event")) {
                "final", "message" -> d.optString("text").takeIf { it.isNotEmpty() }?.let { assistant.setLength(0); assistant.append(it) }
                "delta" -> d.optString("text").takeIf { it.isNotEmpty() }?.let { assistant.append(it); feedSentences(it) }
            }
        }
    }

    /** 值得重试：传输层异常(code=0)、超时、限流、5xx（其余 4xx 不重试）。 */
    private fun retryable(code: Int): Boolean = code == 0 || code == 408 || code == 429 || code >= 500
}
