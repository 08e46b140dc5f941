/*
 * Moves text segments through three stages: a FIFO of pending work, at most maxAhead downloads at
 * once, and playback of one segment at a time in seq order. Every public callback changes the
 * shared collections and then calls pump to start downloads and speakIfTurn to start playback, so
 * the listener gets onDownload and onSpeak synchronously inside those calls. A segment whose
 * (preset, text) key is already downloading waits in waiters and becomes ready or fails together
 * with that download. stopAll bumps epoch, so later download callbacks for older tasks are
 * dropped.
 */
package com.tellalor.pet

import java.util.TreeMap

/**
 * n 段合成流水线（纯逻辑，无 Android 依赖；播放由外部驱动）。
 *
 * 三级：队列(FIFO) → 合成(≤maxAhead 路下载) → 播放(严格按 seq 顺序、一次一路)。
 * 乱序下完也按入队序播放；缓存命中免下载直接就绪；同 (text,preset) 在途去重。
 * 不自维护线程，全部在调用线程执行。
 *
 * 事件：
 * - onDownload(seq,text,preset,tempTag)：轮到合成，由外部驱动下载
 * - onSpeak(seq,text,preset,enqueuedAt)：轮到播放，由外部放音
 * - onIdle：由忙转为全清空
 */
class TtsQueue(private val maxAhead: Int = 2) {

    interface Listener {
        fun onDownload(seq: Long, text: String, preset: String, tempTag: Long)
        fun onSpeak(seq: Long, text: String, preset: String, enqueuedAt: Long)
        fun onIdle()

        /** 有段下载完成并进入就绪（待播）时派发。 */
        fun onReady() {}

        /** 某段失败（下载/播放），告知外部置 FAIL */
        fun onFailed(seq: Long, reason: String)
    }

    /** 就绪段（下载完待播）的只读视图 */
    class Ready(val seq: Long, val text: String, val preset: String)

    private class Task(
        val seq: Long,
        val text: String,
        val preset: String,
        val enqueuedAt: Long,
        val key: String,            // preset+"\u0000"+text 去重键
        val epoch: Int,
    )

    var listener: Listener? = null

    private var seqGen = 0L
    private var epoch = 0
    private val pending = ArrayDeque<Task>()           // 严格 FIFO 未开下
    private val ready = TreeMap<Long, Task>()          // seq 全局序，小号优先
    private val inflight = LinkedHashMap<Long, Task>() // 在途（占 maxAhead 题）
    private val waiters = HashMap<String, MutableList<Task>>() // 同 key 等在途
    private var playing = -1L
    private var wasBusy = false

    /** 入队。cached=true 直接进就绪（不下载）。返回 seq。 */
    fun enqueue(text: String, preset: String, enqueuedAt: Long, cached: Boolean): Long {
        // seq only grows and doubles as playback order; a cached segment goes straight to ready
        // but plays only once every smaller seq has played or been removed.
        val seq = seqGen++
        val t = Task(seq, text, preset, enqueuedAt, keyOf(text, preset), epoch)
        NetLog.record("TTS", 0, 0, "入队 seq=$seq 「${text.take(12)}」")
        if (cached) {
            ready[seq] = t
        } else {
            pending.addLast(t)
        }
        pump()
        speakIfTurn()
        return seq
    }

    /** 下载完成回调（seq=该 task 自身 seq）。返回该段是否属于当前 epoch。 */
    fun onDownloadDone(seq: Long, ok: Boolean, reason: String = ""): Boolean {
        // An unknown seq (already adopted, removed or never issued) changes no state and returns
        // false, but pumping and speaking are still retried.
        val t = inflight.remove(seq) ?: run { pump(); speakIfTurn(); return false }
        val staleEpoch = t.epoch != epoch
        if (!staleEpoch && ok) {
            ready[t.seq] = t
            // Example: seq 0 and seq 1 share a key, so 1 waited in waiters; a successful 0 also
            // makes 1 ready without a second download, while waiters from an older epoch are
            // dropped silently.
            waiters.remove(t.key)?.forEach { w -> if (w.epoch == epoch) ready[w.seq] = w }
        } else {
            // 失败/过期：同 key 等待者一并失败；过期段本身静默丢弃，未过期才报失败
            waiters.remove(t.key)?.forEach { w -> if (w.epoch == epoch) fail(w, reason.ifBlank { "语音合成失败" }) }
            if (!staleEpoch) fail(t, reason.ifBlank { "语音合成失败" })
        }
        // onReady is sent only after a successful download from the current epoch.
        val hasReady = !staleEpoch && ok && ready.isNotEmpty()
        if (hasReady) {
            listener?.onReady()
        }
        pump()
        speakIfTurn()
        notifyIdle()
        return !staleEpoch
    }

    /**
     * 流式接管在途段：把它从 inflight 移出并直接记为正在播放，
     * 同 key 的等待者转入就绪。返回是否已接管。
     */
    fun adoptStream(seq: Long): Boolean {
        val t = inflight[seq] ?: return false
        if (t.epoch != epoch) return false
        inflight.remove(seq)
        waiters.remove(t.key)?.forEach { w -> if (w.epoch == epoch) ready[w.seq] = w }
        // Marking the segment as playing blocks speakIfTurn, so later ready segments wait for
        // onPlayDone or onPlayFailed with this seq.
        playing = seq
        pump()  // inflight 让位后释放 maxAhead 槽，后续 pending 可被拉起单段合成
        return true
    }

    /** 播放完成回调 */
    fun onPlayDone(seq: Long) {
        // A seq other than the playing one leaves playing unchanged but still triggers the next
        // playback attempt.
        if (playing == seq) playing = -1L
        speakIfTurn()
        notifyIdle()
    }

    /** 播放失败回调（从各级移除该段，告知 FAIL） */
    fun onPlayFailed(seq: Long, reason: String) {
        // The segment that was playing is in no collection any more, but it is reported too.
        val wasPlaying = playing == seq
        if (wasPlaying) playing = -1L
        val t = removeEverywhere(seq)
        if (t != null || wasPlaying) listener?.onFailed(seq, reason.ifBlank { "播放失败" })
        speakIfTurn()
        notifyIdle()
    }

    /** 清空队列（cancel），在途段保留。后续回调带旧 epoch，过期丢弃。 */
    fun stopAll() {
        // Incrementing epoch makes onDownloadDone treat every task still inflight as stale; busy
        // keeps counting those tasks until their callbacks arrive.
        epoch++
        pending.clear(); ready.clear(); waiters.clear()
        playing = -1L
        // Because wasBusy is refreshed first, the notifyIdle below never fires onIdle from stopAll
        // itself; onIdle comes later, when the last inflight callback empties everything.
        wasBusy = busy()
        notifyIdle()
    }

    fun busy(): Boolean =
        playing >= 0 || pending.isNotEmpty() || ready.isNotEmpty() || inflight.isNotEmpty() || waiters.isNotEmpty()

    /** 在途（正在下载）路数 */
    fun downloading(): Int = inflight.size

    /** 该段是否正好轮到播放 */
    fun isHead(seq: Long): Boolean {
        // This minimum looks at pending, ready and inflight but not at waiters, and it counts the
        // playing seq as the head.
        val head = listOfNotNull(pending.firstOrNull()?.seq, ready.keys.firstOrNull(), inflight.keys.minOrNull()).minOrNull() ?: Long.MAX_VALUE
        val cur = if (playing >= 0) minOf(head, playing) else head
        return seq == cur
    }

    /** 取就绪队首（下一段待播）只读视图，无则 null。 */
    fun peekNextReady(): Ready? = ready.keys.firstOrNull()?.let { k -> ready[k]?.let { Ready(it.seq, it.text, it.preset) } }

    private fun keyOf(text: String, preset: String) = "$preset\u0000$text"

    // ---- 内部 ----

    private fun pump() {
        // Example with maxAhead=2 and pending [A,B,C]: A and B go inflight and get onDownload, and
        // C stays pending until a slot frees. A task whose key is already inflight moves to
        // waiters without using a slot.
        while (inflight.size < maxAhead && pending.isNotEmpty()) {
            val t = pending.first()
            val dup = inflight.values.any { it.key == t.key }
            if (dup) {
                pending.removeFirst()
                waiters.getOrPut(t.key) { mutableListOf() }.add(t)
                continue
            }
            pending.removeFirst()
            inflight[t.seq] = t
            // The tempTag argument is the task's own seq.
            listener?.onDownload(t.seq, t.text, t.preset, t.seq)
        }
    }

    /** playing 空闲时取全局最小 seq，仅当其已就绪才播放；反复尝试直到无可播 */
    private fun speakIfTurn() {
        // Playback waits for the smallest seq in any stage: if seq 0 is still downloading while
        // seq 1 is ready, nothing plays until 0 is ready or removed.
        while (playing < 0) {
            val head = headSeq() ?: break
            val t = ready[head] ?: break
            ready.remove(head)
            playing = t.seq
            listener?.onSpeak(t.seq, t.text, t.preset, t.enqueuedAt)
        }
        notifyIdle()
    }

    private fun headSeq(): Long? {
        var minSeq = Long.MAX_VALUE
        ready.keys.forEach { minSeq = minOf(minSeq, it) }
        inflight.keys.forEach { minSeq = minOf(minSeq, it) }
        waiters.values.forEach { ws -> ws.forEach { minSeq = minOf(minSeq, it.seq) } }
        pending.forEach { minSeq = minOf(minSeq, it.seq) }
        return if (minSeq == Long.MAX_VALUE) null else minSeq
    }

    private fun fail(t: Task, reason: String) {
        // Clearing playing lets speakIfTurn pick the next segment when the failed one was playing.
        if (playing == t.seq) playing = -1L
        removeEverywhere(t.seq)
        listener?.onFailed(t.seq, reason)
    }

    private fun removeEverywhere(seq: Long): Task? {
        ready.remove(seq)?.let { return it }
        inflight.remove(seq)?.let { return it }
        pending.firstOrNull { it.seq == seq }?.let { pending.remove(it); return it }
        // 在 waiters 里
        for (ws in waiters.values) {
            val w = ws.firstOrNull { it.seq == seq }
            if (w != null) {
                // The seq is removed from every waiter list, and keys whose lists become empty are
                // dropped, so busy is not held true by an empty list.
                waiters.values.forEach { list -> list.removeAll { it.seq == seq } }
                waiters.entries.removeAll { it.value.isEmpty() }
                return w
            }
        }
        return null
    }

    /**
     * onIdle fires only on a busy-to-idle transition, so repeated calls while idle send nothing.
     */
    private fun notifyIdle() {
        val nowBusy = busy()
        if (wasBusy && !nowBusy) listener?.onIdle()
        wasBusy = nowBusy
    }
}
