/*
 * Turns text into spoken audio. enqueue filters out repeats and hands each sentence to a bounded
 * TtsQueue, whose listener drives download on a two-thread pool and speakNow on the main thread.
 * Audio comes from a disk cache keyed by text and preset, or from a live stream: when the player
 * is idle and the sentence is at the queue head, StreamBuf feeds MediaPlayer while the bytes also
 * go to a temp file. While one sentence plays, armNext prepares the next cached one and chains it
 * behind the current player. An epoch counter, bumped only by doStop, voids every pending result,
 * and each queued seq must get onPlayDone or onPlayFailed.
 */
package com.tellalor.pet

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.OutputStream
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.sin

/**
 * TtsPlayer —— 把文本合成并播出来。
 *
 * 设计要点：
 *   - 后台线程池下载，回主线程播；切歌/打断靠 epoch 失效；
 *   - 有界队列：同时最多 2 路合成；
 *   - SHA-1 命中缓存直接播，不走网络；
 *   - mouth() 给口型动画用：播放中按进度 + 正弦返回 0.18~1，句尾渐收，播完归 0。
 */
class TtsPlayer(
    private val context: Context,
    private val client: PetClient,
    private val config: () -> PetConfig,
    /** 说话态变化回调（给口型动画；true=开口）。 */
    private val onSpeaking: (Boolean) -> Unit,
    /** 出错时的提示回调。 */
    private val onError: (String) -> Unit,
    /** 队列里的音频全部播完时回调。 */
    private val onDrained: () -> Unit = {},
) {

    // Background threads reach the queue and player state only by posting through this handler.
    private val main = Handler(Looper.getMainLooper())
    // Two daemon threads, so at most two downloads run at once and the pool never keeps the
    // process alive.
    private val io = Executors.newFixedThreadPool(2) { r -> Thread(r, "pet-tts").apply { isDaemon = true } }
    private val queue = TtsQueue(2)
    /** 流式已整句播完的 seq：播放阶段不重播。 */
    private val streamedPlayed = HashSet<Long>()
    /** 本实例在跨实例去重里的身份。 */
    private val ownerId: Int = synchronized(voiceLock) { ++ownerGen }

    /** 嘴巴动画的说话态源：只有这里"真的在出声"时为 true（见 speaking 的 setter）。 */
    @Volatile var speaking = false
        // Repeated values are ignored, so onSpeaking fires only on real transitions, and each
        // true-to-false change stamps lastAudioEndAt.
        private set(v) {
            if (field == v) return
            field = v
            // 每句真话结束都记一次时刻
            if (!v) lastAudioEndAt = SystemClock.elapsedRealtime()
            onSpeaking(v)
        }

    // The player holding the audio slot, whether preparing, playing, a filler or a chained
    // successor; play, attachStream and speakCached refuse to start while it is non-null.
    private var current: MediaPlayer? = null
    // Every async path captures this at its start and drops its result if it has changed, so
    // stopping needs no cancellation of work already in flight.
    @Volatile private var epoch = 0
    /** 当前填充句的 player。 */
    private var fillerRef: MediaPlayer? = null
    /** 跨句预接的下一个 player：挂在当前句之后，当前句播完即无缝接上。 */
    private var gaplessNext: MediaPlayer? = null
    // Queue seq of gaplessNext, or -1 when nothing is chained; armNext compares against it to
    // avoid chaining the same sentence twice.
    private var gaplessNextSeq: Long = -1L
    // Seqs that started through a chain rather than through speakNow; when the queue later calls
    // speakNow for one, the seq is removed and nothing is replayed.
    private val gaplessStarted = HashSet<Long>()
    // 防重说：最近播过的一截（归一化，≤4条）+ 上一句入队去抖。
    private val recentSpoken = ArrayDeque<String>()
    // Text and time of the last accepted enqueue, used for the 10-second repeat filter.
    private var lastQueued = ""
    private var lastQueuedAt = 0L
    /** 上一句播完的时刻，用来统计句间空档。 */
    private var lastEndAt = 0L

    /** 最近一次停止出声的时刻（elapsedRealtime；从没说过就 0）。 */
    @Volatile var lastAudioEndAt = 0L
        private set

    // True while audible, while any player exists (even one still preparing), or while the queue
    // reports pending work.
    val busy: Boolean
        get() = speaking || current != null || queue.busy()

    // Returns a copy, so callers cannot alter the history.
    fun recentSpokenSnapshot(): List<String> = recentSpoken.toList()

    // Only normalized text of at least four characters is kept, as a first-in-first-out list of at
    // most four; a fifth entry evicts the oldest.
    private fun rememberSpoken(text: String) {
        val k = SpeechNoise.normalize(text)
        if (k.length >= 4) {
            recentSpoken.addLast(k)
            while (recentSpoken.size > 4) recentSpoken.removeFirst()
        }
    }

    /** 多个播放器实例间去重：别的实例 1.5 秒内刚认领过同一句，这里就不再播。 */
    private fun claimVoice(text: String): Boolean = synchronized(voiceLock) {
        val now = SystemClock.elapsedRealtime()
        // A duplicate needs the same text, a different instance and under 1500 ms; an instance may
        // reclaim its own text, since its own repeats are caught by the 10-second filter in
        // enqueue.
        val dup = text == lastClaimText && ownerId != lastClaimOwner && now - lastClaimAt < 1500
        // Only a successful claim updates the shared record, so a rejected duplicate does not
        // extend the window. Example: A claims "hi" at 0 ms; B's "hi" at 1000 ms is refused; B's
        // at 1600 ms succeeds and B becomes owner.
        if (!dup) {
            lastClaimText = text
            lastClaimAt = now
            lastClaimOwner = ownerId
        }
        !dup
    }

    init {
        // The queue decides when each seq is downloaded and spoken; these callbacks route those
        // decisions into download, speakNow and gapless chaining.
        queue.listener = object : TtsQueue.Listener {
            override fun onDownload(seq: Long, text: String, preset: String, tempTag: Long) {
                download(seq, text, preset, tempTag)
            }
            override fun onSpeak(seq: Long, text: String, preset: String, enqueuedAt: Long) {
                NetLog.record("TTS", 0, 0, "轮到 seq=$seq「${text.take(10)}」")
                speakNow(seq, text, preset, enqueuedAt)
            }
            override fun onFailed(seq: Long, reason: String) {
                NetLog.record("TTS", 0, 0, "跳过 seq=$seq：${reason.take(40)}")
                // 记下一句没出声的原因，日志里才能解释"没听见"
                Log.w("PetTts", "跳过一句（seq=$seq）：$reason")
                onError("语音合成失败：$reason")
            }
            override fun onReady() {
                // Chaining needs a current player to attach to; with nothing active, the queue's
                // own onSpeak path starts the next sentence.
                if (!speaking && current == null) return
                armNext(epoch)
            }
            override fun onIdle() {
                onDrained()
            }
        }
    }

    /**
     * 入队待播（可能现在就播）。
     */
    fun enqueue(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return

        // 防重说二级去抖：同一句 10 秒内不连说两遍
        val now = SystemClock.elapsedRealtime()
        // Same trimmed text within 10 000 ms of the last accepted one is dropped; at 9 s it is
        // skipped, at 11 s it plays.
        if (t == lastQueued && now - lastQueuedAt < 10_000) {
            NetLog.record("TTS", 0, 0, "同一句连着来两遍，跳过「${t.take(12)}」")
            return
        }
        // A refused claim leaves lastQueued untouched, so the local debounce is not restarted.
        if (!claimVoice(t)) {
            NetLog.record("TTS", 0, 0, "这句已由别的播放器播过，跳过「${t.take(12)}」")
            return
        }
        lastQueued = t; lastQueuedAt = now
        // Cache lookup, history and the queue call happen on the main thread, like the other queue
        // calls here.
        main.post {
            rememberSpoken(t)
            val p = config().preset
            // Files of 512 bytes or less are treated as missing.
            val cached = cacheFile(t, p).let { it.exists() && it.length() > 512 }
            if (cached) Log.i("PetLatency", "TTS 缓存命中「${t.take(10)}」")
            queue.enqueue(t, p, SystemClock.elapsedRealtime(), cached)
        }
    }

    /** 预热：把句子提前合成、下载进缓存。*/
    fun prewarm(items: List<String>) {
        // The preset is read once for the whole batch.
        val p = config().preset
        for (raw in items) {
            val t = raw.trim()
            if (t.isEmpty()) continue
            val cache = cacheFile(t, p)
            if (cache.exists() && cache.length() > 512) continue
            // Captured per item: a stop before this download finishes makes its result be
            // discarded.
            val e = epoch
            runIo {
                // The nanoTime suffix keeps concurrent warm-ups and queue downloads of the same
                // sentence from writing one part file.
                val tmp = File(cache.parentFile, "${cache.name}.warm-${System.nanoTime()}.part")
                try {
                    client.downloadTts(t, p, tmp, false)
                    // Moved into the cache only if large enough and no stop happened meanwhile;
                    // otherwise the part file is deleted.
                    if (tmp.length() > 512 && e == epoch) {
                        moveInto(tmp, cache)
                        pruneCache()
                    } else tmp.delete()
                } catch (_: Exception) { runCatching { tmp.delete() } }
            }
        }
    }

    /** 填充句专用：只播已缓存的；未命中直接跳过。 */
    fun speakCached(text: String): Boolean {
        val t = text.trim()
        // Never interrupts: returns false while anything is audible or a player exists.
        if (t.isEmpty() || speaking || current != null) return false
        val f = cacheFile(t, config().preset)
        if (!f.exists() || f.length() < 512) {
            Log.i("PetLatency", "填充句未命中缓存，跳过（不为它等合成）")
            return false
        }
        Log.i("PetLatency", "填充句命中缓存 ${f.length()}B，立刻出声")
        // seq -1 with filler=true keeps the queue out of this playback entirely; cancelFiller
        // stops it when a real sentence is ready.
        play(f, seq = -1, enqueuedAt = 0, filler = true)
        return true
    }

    /**
     * 停：打断当前播放，丢弃现存待播 —— 在途的下载不硬杀，结果按 epoch 作废。
     */
    fun stopAll() {
        // From another thread the stop is posted, so it takes effect asynchronously rather than
        // before this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) doStop() else main.post { doStop() }
    }

    /** 口型强度 0..1：有声播时 0.18~1 节律，句尾渐收，静默 0。 */
    fun mouth(): Float {
        if (!speaking) return 0f
        val p = current ?: return 0f
        return try {
            val pos = p.currentPosition
            val total = p.duration
            // If the player reports no duration, the mouth stays closed.
            if (total <= 0) return 0f
            val prog = pos.toFloat() / total
            // Full strength until 93 % progress, then a linear fade to zero; at 96.5 % the taper
            // is 0.035 / 0.07 = 0.5.
            val taper = if (prog > 0.93f) ((1f - prog) / 0.07f).coerceIn(0f, 1f) else 1f
            // |sin(pos/140)| repeats every π·140 ≈ 440 ms of audio, mapped into 0.18..1; at pos
            // 220 ms sin ≈ 1, giving 1.0.
            val wob = (0.18f + 0.82f * abs(sin(pos / 140.0))).toFloat()
            wob * taper
        } catch (_: Exception) { 0f }
    }

    /** 停播并关闭线程池。*/
    fun release() {
        stopAll()
        // Posted after stopAll, so the stop runs first even when release is called off the main
        // thread; shutdownNow interrupts running downloads.
        main.post { io.shutdownNow() }
    }

    // ============================================================
    //  流式（边合成边播，首字出声）
    // ============================================================

    /** 流式合成：边读边写缓存文件，同时把数据交给播放器边播。 */
    private fun streamDownload(seq: Long, text: String, preset: String, tempTag: Long, myEpoch: Int) {
        // One buffer per stream; liveStream lets doStop abort the most recent one.
        val sb = StreamBuf()
        liveStream = sb
        NetLog.record("TTS", 0, 0, "开流 seq=$seq「${text.take(10)}」")
        val t0 = SystemClock.elapsedRealtime()

        // 下载结果只报一次；流已被播放器接住时，由播放器那边回报队列，这里不再报
        val reported = AtomicBoolean(false)
        val attached = AtomicBoolean(false)
        // Only the first call counts; once a player has taken the stream, its callbacks report to
        // the queue, so onDownloadDone is skipped.
        fun report(ok: Boolean, why: String) {
            if (!reported.compareAndSet(false, true)) return
            if (attached.get()) return
            main.post { queue.onDownloadDone(seq, ok, why) }
        }

        // If the pool rejects the task, failure is still reported so the queue does not wait for
        // this seq forever.
        runIo({ report(false, "已停止") }) {
            val cache = cacheFile(text, preset)
            val tmp = File(cache.parentFile, "${cache.name}.$tempTag.part")
            var done = false
            var why = ""
            var out: OutputStream? = null
            var conn: PetClient.TtsStream? = null
            var wrote = 0L
            try {
                val sc = client.openTtsStream(text, preset).also { conn = it }
                Log.i("PetLatency", "tts 流已连上 ${sc.headersMs}ms chars=${text.length}")
                val o = tmp.outputStream()
                out = o
                // Attachment happens on the main thread while reading continues here; if a stop
                // intervened or the stream already ended, the buffer is aborted and the queue
                // later plays the cached file through speakNow.
                main.post {
                    if (epoch == myEpoch && !sb.isDone) {
                        attached.set(attachStream(seq, sb, myEpoch, t0))
                    } else sb.abort("已打断")
                }
                val buf = ByteArray(8 * 1024)
                while (true) {
                    // The epoch is rechecked per 8 KB chunk; a stop ends reading without setting
                    // done.
                    if (myEpoch != epoch) { why = "已打断"; break }
                    val n = sc.input.read(buf)
                    if (n < 0) { done = true; break }
                    if (n == 0) continue
                    wrote += n
                    sb.write(buf, 0, n)
                    // Disk write errors are ignored so playback from memory continues.
                    runCatching { o.write(buf, 0, n) }
                }
                // Wakes any reader blocked in readAt so it sees the end of data.
                sb.finish()
                sc.close()
                // Cached only after a complete read of more than 512 bytes with no stop in
                // between.
                if (done && wrote > 512 && myEpoch == epoch) {
                    o.flush(); o.close(); out = null
                    moveInto(tmp, cache)
                    pruneCache()
                }
            } catch (e: Exception) {
                why = e.message ?: e.javaClass.simpleName
                sb.abort(why)
                NetLog.record("TTS", 0, 0, "开流出错 seq=$seq：$why")
                Log.w("PetTts", "流式 TTS 失败 seq=$seq：$why")
            } finally {
                try { out?.close() } catch (_: Exception) {}
                // Closed here too, so a read that throws mid-stream doesn't keep the connection.
                conn?.close()
                // A read that never reached end of stream leaves its part file deleted here.
                if (!done) runCatching { tmp.delete() }
                Log.i("PetLatency", "tts 流结束 bytes=$wrote ok=$done 用时=${SystemClock.elapsedRealtime() - t0}ms")
                // Success needs a complete read above 512 bytes; otherwise the recorded reason
                // goes to the queue.
                report(done && wrote > 512, why)
            }
        }
    }

    /**
     * 把正在灌数据的 StreamBuf 接上播放器（主线程）。
     * 返回 true 表示这句已由播放器这边负责回报队列。
     */
    private fun attachStream(seq: Long, sb: StreamBuf, myEpoch: Int, t0: Long): Boolean {
        // Returning false leaves reporting to the download thread.
        if (epoch != myEpoch || current != null || speaking) {
            return false
        }
        try {
            val p = MediaPlayer()
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // MediaPlayer pulls bytes through StreamBuf.readAt, which blocks until the downloader
            // supplies them.
            p.setDataSource(sb)
            p.setOnPreparedListener { mp ->
                if (epoch != myEpoch) {
                    releaseQuietly(mp)
                    if (current === mp) current = null
                    speaking = false
                    // 已 adoptStream 占了播放位：被打断也要回报播完，否则队列卡住
                    main.post { queue.onPlayDone(seq) }
                    return@setOnPreparedListener
                }
                Log.i("PetLatency", "流式首声 ${SystemClock.elapsedRealtime() - t0}ms（连上→出声）")
                NetLog.record("TTS", 0, SystemClock.elapsedRealtime() - t0, "流式首声 seq=$seq")
                speaking = true
                val prevEndAt = lastEndAt
                if (prevEndAt > 0) {
                    val gap = SystemClock.elapsedRealtime() - prevEndAt
                    // Only gaps of 1 to 5000 ms are logged.
                    if (gap in 1..5000) NetLog.record("TTS", 0, gap, "句间空档（流式）")
                }
                try {
                    mp.start()
                } catch (e: Exception) {
                    releaseQuietly(mp)
                    if (current === mp) current = null
                    speaking = false
                    queue.onPlayFailed(seq, e.message ?: e.javaClass.simpleName)
                }
            }
            // 句间空档：播完才记时刻
            p.setOnCompletionListener { mp ->
                lastEndAt = SystemClock.elapsedRealtime()
                releaseQuietly(mp)
                if (current === mp) current = null
                // If a successor was chained it takes over current; otherwise speaking drops to
                // false.
                handOff(myEpoch)
                NetLog.record("TTS", 0, 0, "播完 seq=$seq（流式）")
                main.post { queue.onPlayDone(seq) }
            }
            p.setOnErrorListener { mp, what, extra ->
                releaseQuietly(mp)
                if (current === mp) current = null
                speaking = false
                Log.w("PetTts", "流式播放失败 seq=$seq what=$what extra=$extra ${sb.reason}")
                onError("播放失败（what=$what extra=$extra）")
                queue.onPlayFailed(seq, "播放失败")
                // Returning true marks the error handled, so MediaPlayer does not also fire the
                // completion listener.
                true
            }
            // The queue must accept this stream before the player becomes current; a refusal
            // releases the configured player.
            if (!queue.adoptStream(seq)) {
                // 队列不收这一路：丢弃
                releaseQuietly(p)
                return false
            }
            // Set before prepareAsync, so no other playback can start during preparation.
            current = p
            p.prepareAsync()
            return true
        } catch (e: Exception) {
            current = null
            queue.onPlayFailed(seq, e.message ?: e.javaClass.simpleName)
            onError("播放失败：${e.message ?: e.javaClass.simpleName}")
            // True even on failure, because onPlayFailed has already been sent from here.
            return true
        }
    }

    // Only the latest stream buffer is tracked.
    @Volatile private var liveStream: StreamBuf? = null

    private fun download(seq: Long, text: String, preset: String, tempTag: Long) {
        val e = epoch
        // 播放器空闲且这句排在队首才走流式（边下边播）；否则下整文件
        if (current == null && !speaking && queue.isHead(seq)) {
            streamDownload(seq, text, preset, tempTag, e); return
        }
        NetLog.record("TTS", 0, 0, "下文件 seq=$seq「${text.take(10)}」")
        // If the pool rejects the task, the queue still gets a failure.
        runIo({ main.post { queue.onDownloadDone(seq, false, "已停止") } }) {
            val cache = cacheFile(text, preset)
            val tmp = File(cache.parentFile, "${cache.name}.$tempTag.part")
            var ok = false; var why = ""
            try {
                client.downloadTts(text, preset, tmp, false)
                when {
                    // Size is checked before the epoch, so an empty result reports as empty even
                    // after a stop.
                    tmp.length() <= 512 -> why = "合成结果为空"
                    e != epoch -> why = "已打断"
                    else -> { moveInto(tmp, cache); ok = true; pruneCache() }
                }
            } catch (ex: Exception) { why = ex.message ?: ex.javaClass.simpleName; Log.w("PetTts", "TTS 下载失败 seq=$seq：$why") }
            finally { if (!ok) runCatching { tmp.delete() } }   // finally 兜底：不漏临时文件
            // Every path, including exceptions, reaches this single report.
            main.post { queue.onDownloadDone(seq, ok, why) }
        }
    }

    /** 换入缓存：改名不行就拷+删。*/
    private fun moveInto(tmp: File, cache: File) {
        // If renaming fails, the file is copied over any existing entry and the temp copy is
        // removed.
        if (tmp.renameTo(cache)) return
        tmp.copyTo(cache, overwrite = true)
        tmp.delete()
    }

    /** 缓存淘汰：只留最近 60 份（按 lastModified 删最旧）。*/
    private fun pruneCache() {
        try {
            val files = cacheDir().listFiles() ?: return
            // Counts every file in the directory; with 63 files, the 3 oldest by modification time
            // are deleted.
            if (files.size <= cacheMax) return
            files.sortedBy { it.lastModified() }.take(files.size - cacheMax).forEach { it.delete() }
        } catch (_: Exception) {}
    }

    private val cacheMax = 60

    // ============================================================
    //  内部工具
    // ============================================================

    /** 投到 io 线程池；投不进（池已关闭等）时走 fallback。 */
    private fun runIo(fallback: () -> Unit = {}, block: () -> Unit) {
        // Any rejection runs fallback instead, and exceptions from fallback are swallowed.
        try { io.execute(block) } catch (_: Exception) { try { fallback() } catch (_: Exception) {} }
    }

    // mkdirs on each call recreates the directory if it was cleared.
    private fun cacheDir(): File = File(context.cacheDir, "tts-cache").also { it.mkdirs() }
    private fun cacheFile(text: String, preset: String): File = File(cacheDir(), cacheKey(text, preset))

    // ============================================================
    //  播放
    // ============================================================

    /** 主线程：轮到讲这一句了，播它的缓存；丢了就跳过，不堵队列。*/
    private fun speakNow(seq: Long, text: String, preset: String, enqueuedAt: Long) {
        // 流式已整句播过 → 不重播
        if (streamedPlayed.remove(seq)) { queue.onPlayDone(seq); return }
        // A seq already playing through a chain is skipped without a report; the chained player's
        // completion listener reports it.
        if (seq in gaplessStarted) { gaplessStarted.remove(seq); return }   // 已无缝起播
        val f = cacheFile(text, preset)
        // A queued sentence always preempts a filler.
        if (f.exists() && f.length() >= 512) { cancelFiller(); play(f, seq, enqueuedAt, false) }
        else queue.onPlayFailed(seq, "缓存文件已失效")
    }

    /** 安静释放一个 player（吞掉 stop/release 本身的异常：对端可能已死）。 */
    private fun releaseQuietly(p: MediaPlayer?) {
        if (p == null) return
        // Listeners are cleared first so no late callback from this player reaches the handlers.
        try { p.setOnPreparedListener(null); p.setOnCompletionListener(null); p.setOnErrorListener(null) } catch (_: Exception) {}
        try { p.stop() } catch (_: Exception) {}
        try { p.release() } catch (_: Exception) {}
    }

    /** 正文到 → 立刻顶掉填充句（它无记账，停就停）。 */
    private fun cancelFiller() {
        val fp = fillerRef ?: return
        fillerRef = null
        // The filler is torn down only while it still holds the slot; if it already finished, the
        // reference is just dropped.
        if (current === fp) {
            releaseQuietly(fp)
            current = null
            speaking = false
            Log.i("PetLatency", "正文就绪，掐掉填充句")
        }
    }

    /**
     * 本句播着时，把【下一句】的缓存解出来 prepare 并挂到当前句之后，当前句一放完即无缝接上。
     * 只在缓存命中时预接。
     */
    private fun armNext(myEpoch: Int) {
        // An exception or no ready sentence ends chaining quietly.
        val r = runCatching { queue.peekNextReady() }.getOrNull() ?: return
        if (r.seq == gaplessNextSeq) return
        var made: MediaPlayer? = null
        try {
            val f = cacheFile(r.text, r.preset)
            // Only a cached sentence is chained; anything else waits for its turn in the queue.
            if (!f.exists() || f.length() < 512) return
            val np = MediaPlayer().also { made = it }
            np.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            np.setDataSource(f.absolutePath)
            np.setOnPreparedListener { nmp ->
                try {
                    // Attached only if no stop happened and the current player is actually
                    // playing; otherwise the prepared player is discarded.
                    if (epoch != myEpoch || current?.isPlaying != true) { releaseQuietly(nmp); return@setOnPreparedListener }
                    // The platform starts nmp the moment current completes, with no gap.
                    current?.setNextMediaPlayer(nmp)
                    gaplessNext = nmp; gaplessNextSeq = r.seq
                    // 200ms 后若下一句已接上并在播，再给它预接后一句
                    main.postDelayed({
                        try {
                            // This fires only if nmp has already become current; otherwise the
                            // later handOff or play completion path arms the next one.
                            if (epoch == myEpoch && current === nmp && nmp.isPlaying) armNext(myEpoch)
                        } catch (_: Exception) {}
                    }, 200)
                } catch (_: Exception) {
                    releaseQuietly(nmp)
                    if (gaplessNext === nmp) { gaplessNext = null; gaplessNextSeq = -1L }
                }
            }
            // 链上句子播完：记时刻、释放、回报队列
            np.setOnCompletionListener { nmp ->
                lastEndAt = SystemClock.elapsedRealtime()
                releaseQuietly(nmp)
                if (current === nmp) current = null
                if (gaplessNext === nmp) { gaplessNext = null; gaplessNextSeq = -1L }
                handOff(myEpoch)
                // This completion belongs to the chained seq, so it is reported under r.seq.
                queue.onPlayDone(r.seq)
            }
            np.setOnErrorListener { nmp, _, _ ->
                releaseQuietly(nmp)
                if (current === nmp) current = null
                if (gaplessNext === nmp) { gaplessNext = null; gaplessNextSeq = -1L }
                speaking = false
                // Speech stops and the chained seq is reported failed rather than done.
                queue.onPlayFailed(r.seq, "预接播放失败")
                true
            }
            np.prepareAsync()
        } catch (_: Exception) { releaseQuietly(made) /* 预接失败不影响当前句 */ }
    }

    /** 一句播完：挂在它后面的那句平台已起播，交给它（speaking 不变，队列轮到它时不重播）；没挂就停。 */
    private fun handOff(myEpoch: Int) {
        val nx = gaplessNext; val nseq = gaplessNextSeq
        gaplessNext = null; gaplessNextSeq = -1L
        // With no successor, speaking goes false, which stamps lastAudioEndAt.
        if (nx == null || nseq < 0) { speaking = false; return }
        current = nx
        // Marks the seq so the queue's later speakNow call does not play it again.
        gaplessStarted.add(nseq)
        main.postDelayed({ if (epoch == myEpoch && current === nx) armNext(myEpoch) }, 150)
    }

    private fun play(file: File, seq: Long, enqueuedAt: Long, filler: Boolean) {
        // Filler failures never reach the queue, since fillers have no seq.
        if (!file.exists()) { if (!filler) queue.onPlayFailed(seq, "音频文件不存在"); return }
        // 兜底：正在说话就不抢
        if (speaking || current != null) { if (!filler) queue.onPlayFailed(seq, "播放器被占用"); return }

        // Captured so the callbacks below can tell whether a stop happened after this call.
        val e = epoch
        var made: MediaPlayer? = null
        try {
            val p = MediaPlayer().also { made = it }
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            p.setDataSource(file.absolutePath)
            p.setOnPreparedListener { mp ->
                if (epoch != e) {
                    releaseQuietly(mp)
                    if (current === mp) current = null
                    if (fillerRef === mp) fillerRef = null
                    speaking = false
                    // prepare 期间被打断：回报播完，免得队列卡住
                    if (!filler) queue.onPlayDone(seq)
                    return@setOnPreparedListener
                }
                // Fillers pass 0, so no queue latency is logged for them.
                if (enqueuedAt > 0) Log.i("PetLatency", "TTS 可播 ${SystemClock.elapsedRealtime() - enqueuedAt}ms（入队→出声，含排队）")
                speaking = true
                val prevEndAt = lastEndAt
                // Gaps before fillers are not logged.
                if (!filler && prevEndAt > 0) {
                    val gap = SystemClock.elapsedRealtime() - prevEndAt
                    if (gap in 1..5000) NetLog.record("TTS", 0, gap, "句间空档（串行 seq=$seq）")
                }
                try { mp.start() } catch (ex: Exception) {
                    releaseQuietly(mp)
                    if (current === mp) current = null
                    speaking = false
                    // 起播失败：回报队列
                    if (!filler) queue.onPlayFailed(seq, ex.message ?: ex.javaClass.simpleName)
                    return@setOnPreparedListener
                }
                // 本句已开播：预接下一句（零句间空档）
                if (!filler) armNext(e)
            }
            // 句间空档：播完才记时刻
            p.setOnCompletionListener { mp ->
                lastEndAt = SystemClock.elapsedRealtime()
                releaseQuietly(mp)
                if (current === mp) current = null
                if (fillerRef === mp) fillerRef = null
                val nx = gaplessNext; val nseq = gaplessNextSeq
                gaplessNext = null; gaplessNextSeq = -1L
                // Only a real sentence hands over to a chained player; the successor is already
                // playing when this runs.
                if (!filler && nx != null && nseq >= 0) {
                    // 无缝接下一句：0ms 句间空档；它早已 start()
                    current = nx
                    gaplessStarted.add(nseq)
                    NetLog.record("TTS", 0, 0, "句间空档 0ms（预接）")
                    // 150ms 后再给它预接下一句
                    main.postDelayed({
                        if (epoch == e && current === nx) armNext(e)
                    }, 150)
                } else {
                    // A chained player left over after a filler is released rather than adopted.
                    if (nx != null) releaseQuietly(nx)
                    speaking = false
                }
                // Reports the sentence that just ended, even when a chained one continues.
                if (!filler) queue.onPlayDone(seq)
            }
            p.setOnErrorListener { mp, what, extra ->
                releaseQuietly(mp)
                if (current === mp) current = null
                if (fillerRef === mp) fillerRef = null
                // The chained successor can no longer be triggered, so it is released too.
                if (gaplessNext != null) { releaseQuietly(gaplessNext); gaplessNext = null; gaplessNextSeq = -1L }
                speaking = false
                onError("播放失败（what=$what extra=$extra）")
                if (!filler) queue.onPlayFailed(seq, "播放失败")
                true
            }
            // Set before prepareAsync, so other playback is blocked during preparation.
            current = p
            if (filler) fillerRef = p
            p.prepareAsync()
        } catch (e: Exception) {
            // A failure after construction releases the half-built player and frees the slot.
            releaseQuietly(made)
            current = null
            if (filler) fillerRef = null
            onError("播放失败：${e.message ?: e.javaClass.simpleName}")
            if (!filler) queue.onPlayFailed(seq, e.message ?: e.javaClass.simpleName)
        }
    }

    // ============================================================
    //  停
    // ============================================================

    private fun doStop() {
        epoch++ // 废掉所有后台回调的播放意图
        liveStream?.abort("已停止")
        queue.stopAll()   // 清队列
        // The player is released before the fields are cleared, so no handle is lost.
        releaseQuietly(current)
        current = null
        fillerRef = null
        if (gaplessNext != null) { releaseQuietly(gaplessNext); gaplessNext = null; gaplessNextSeq = -1L }
        // Cleared so stale seqs cannot make a later speakNow skip a new sentence.
        gaplessStarted.clear()
        speaking = false
    }

    companion object {
        private fun sha1(s: String): String =
            MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        /**
         * The first 32 hex characters of SHA-1 over "text|preset", plus .mp3; the same text under
         * another preset maps to another file.
         */
        internal fun cacheKey(text: String, preset: String): String = sha1("$text|$preset").take(32) + ".mp3"
        /**
         * Claim state is shared by all instances in the process and guarded by this lock.
         */
        private val voiceLock = Any()
        /**
         * Incremented before use, so the first instance gets 1 and the initial owner 0 matches no
         * instance.
         */
        private var ownerGen = 0
        private var lastClaimText = ""
        private var lastClaimAt = 0L
        private var lastClaimOwner = 0
    }

    /** 流式播放用的生产者消费者缓冲：边下边播同一条 mp3，不必整包落盘才能开口。*/
    private class StreamBuf : MediaDataSource() {
        private val lock = Object()
        /**
         * Starts at 96 KB and grows by doubling.
         */
        private var data = ByteArray(96 * 1024)
        private var len = 0
        @Volatile private var finished = false
        @Volatile private var aborted = false
        @Volatile var reason = ""

        val isDone get() = finished

        /**
         * Writes after finish or abort are ignored.
         */
        fun write(b: ByteArray, off: Int, n: Int) {
            synchronized(lock) {
                if (aborted || finished) return
                if (len + n > data.size) {
                    // Example: with 96 KB full and an 8 KB chunk, capacity doubles once to 192 KB.
                    var cap = data.size; while (cap < len + n) cap *= 2
                    data = data.copyOf(cap)
                }
                System.arraycopy(b, off, data, len, n)
                len += n
                // Wakes readers waiting for this position.
                lock.notifyAll()
            }
        }
        fun finish() { synchronized(lock) { finished = true; lock.notifyAll() } }
        /**
         * The first abort's reason is kept; abort also counts as finished, so isDone turns true.
         */
        fun abort(why: String) { synchronized(lock) { if (!aborted) { aborted = true; reason = why }; finished = true; lock.notifyAll() } }

        /**
         * -1 declares the total size unknown to MediaPlayer.
         */
        override fun getSize(): Long = -1
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            if (size <= 0) return 0
            synchronized(lock) {
                // Waits in 120 ms slices until the requested byte arrives, the stream finishes, or
                // it is aborted.
                while (!aborted && position >= len && !finished) {
                    // An interrupted wait is treated as end of data.
                    try { lock.wait(120) } catch (_: InterruptedException) { return -1 }
                }
                if (aborted) return -1
                // After finish, a position past the buffered bytes means end of stream.
                if (position >= len) return -1
                // Returns at most what is buffered, which can be less than size.
                val n = minOf(size.toLong(), len - position).toInt()
                System.arraycopy(data, position.toInt(), buffer, offset, n)
                return n
            }
        }
        /**
         * When MediaPlayer closes the source, the buffer is aborted and further writes are
         * dropped.
         */
        override fun close() { abort("已关闭") }
    }
}
