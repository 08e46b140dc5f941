/*
 * Runs a loop of short speech-recognition sessions on the main-looper handler. start() sets
 * running and opens the first session. Each session ends through exactly one callback: a partial
 * hit, a final result, an error, or an end. That callback schedules the next listenOnce. stop()
 * clears running, drops pending posts, cancels recognition and notifies MicHandover. Matching is
 * the pure companion function matchText, which compares normalized text so punctuation, spacing
 * and case don't block a hit.
 */
package com.tellalor.pet

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer

// 基于系统语音识别的唤醒词引擎：反复开短听写会话，在识别文本里查找唤醒词，只匹"唤醒词 + 紧随其后"的内容。
class NativeSpeechWakeWordEngine(
        context: Context,
        initialWords: List<String> = listOf("大肥鱼", "肥鱼")
) : WakeWordEngine {

    override val id: String = "native-speech"
    override val displayName: String = "系统语音识别（在线）"

    private val asr = NativeAsr(context)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Blank and duplicate words are removed. setWords may replace the list, and every partial and
     * final text is matched against it.
     */
    @Volatile private var words: List<String> = initialWords.filter { it.isNotBlank() }.distinct()
    override fun isAvailable(): Boolean = asr.isAvailable()

    private var listener: ((WakeHit) -> Unit)? = null
    private var running = false
    private var consecutiveErrors = 0

    override fun setListener(listener: ((WakeHit) -> Unit)?) {
        this.listener = listener
    }

    override fun setWords(words: List<String>) {
        val cleaned = words.filter { it.isNotBlank() }.distinct()
        // An empty or unchanged list is ignored, so the engine keeps its previous words rather
        // than matching nothing.
        if (cleaned.isNotEmpty() && cleaned != this.words) this.words = cleaned
    }

    override fun start() {
        // Calling start while running does nothing. A fresh start resets the error backoff.
        if (running || !isAvailable()) return
        running = true
        consecutiveErrors = 0
        listenOnce()
    }

    override fun stop() {
        // 先记下原状态：只有确实从运行中停下时才通知麦克风交接
        val was = running
        running = false
        // Removes any pending listenOnce post, so no new session opens after stop.
        main.removeCallbacksAndMessages(null)
        asr.cancel()
        if (was) MicHandover.engineStopped()
    }

    private fun listenOnce() {
        if (!running) return
        // 每轮结束（含出结果）都 schedule 重启。
        // settled 守卫保证每轮只处理一个结局，绝不双重重启。
        var settled = false
        asr.start(object : NativeAsr.Listener {
            override fun onReady() {}
            override fun onPartial(text: String) {
                if (!running || settled) return
                val hit = match(text)
                if (hit != null) {
                    settled = true
                    consecutiveErrors = 0
                    // The session is cancelled as soon as a partial hit arrives. settled already
                    // drops any later final, error or end callback from it.
                    asr.cancel()
                    listener?.invoke(hit)
                    schedule(400)
                }
            }
            override fun onFinal(text: String) {
                if (!running || settled) return
                settled = true
                consecutiveErrors = 0
                val hit = match(text)
                if (hit != null) listener?.invoke(hit)
                schedule(if (hit != null) 500 else 220)
            }
            override fun onError(message: String, code: Int) {
                if (!running || settled) return
                settled = true
                // 缺录音权限：低频重试
                if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    schedule(5000)
                    return
                }
                // 说话超时/无匹配快速重开；客户端错/识别器忙稍等；其余错误按连错次数退避
                consecutiveErrors = (consecutiveErrors + 1).coerceAtMost(10)
                val delayMs = when (code) {
                    SpeechRecognizer.ERROR_CLIENT,
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> 1500L
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                    SpeechRecognizer.ERROR_NO_MATCH -> 180L
                    else -> 800L + consecutiveErrors * 200L
                }
                schedule(delayMs)
            }
            override fun onEnd() {
                // 没等到结果或错误就结束的轮，也要重开
                if (!running || settled) return
                settled = true
                // An end callback does not touch consecutiveErrors.
                schedule(500)
            }
        })
    }

    private fun schedule(delayMs: Long) {
        // Nothing is posted after stop, which ends the loop.
        if (!running) return
        main.postDelayed({ listenOnce() }, delayMs)
    }

    internal fun match(raw: String): WakeHit? = matchText(raw, words)

    companion object {
        /** 取最靠前的唤醒词：须在开头附近（前面至多 LEAD_SLACK 个字符），
         *  或整段只比唤醒词多至多 MAX_EXTRA_CHARS 个字符。 */
        const val LEAD_SLACK = 2
        const val MAX_EXTRA_CHARS = 10

        // The earliest occurrence wins, and on equal index the word listed first is kept. For
        // example, "大肥鱼，今天" normalizes to "大肥鱼今天". "大肥鱼" is found at 0, giving rest "今天". "肥鱼" is
        // found at 1, which is not earlier, so it is skipped. The hit keeps the caller's word as
        // given, but the rest is taken from the normalized text.
        fun matchText(raw: String, words: List<String>): WakeHit? {
            val s = normalize(raw)
            if (s.isEmpty()) return null
            var bestIdx = Int.MAX_VALUE
            var bestHit: WakeHit? = null
            for (w in words) {
                val wn = normalize(w)
                if (wn.isEmpty()) continue
                val i = s.indexOf(wn)
                if (i < 0 || i >= bestIdx) continue
                // Index 3 is past LEAD_SLACK but is still accepted when the whole text is short.
                // For example, "我想说大肥鱼" has length 6, which is at most 3+10. In a long sentence, a
                // word found late is rejected.
                if (i <= LEAD_SLACK || s.length <= wn.length + MAX_EXTRA_CHARS) {
                    bestIdx = i
                    bestHit = WakeHit(w, s.substring(i + wn.length))
                }
            }
            return bestHit
        }

        internal fun normalize(raw: String): String = buildString(raw.length) {
            for (ch0 in raw) {
                // 全角 ！～（FF01..FF5E）降成半角
                val ch = if (ch0.code in 0xFF01..0xFF5E) (ch0.code - 0xFEE0).toChar() else ch0
                when {
                        ch == ' ' ||
                        ch == '　' ||
                        ch == '\t' ||
                        ch == '\n' ||
                        ch == '\r' ||
                        ch in PUNCT ||
                        ch.isWhitespace() -> Unit
                    else -> append(ch.lowercaseChar())
                }
            }
        }

        // This is a set, so each character check is a membership lookup.
        private val PUNCT = "，。！？、；：“”‘’（）《》【】…—～·,.;:!?\"'()<>[]{}".toSet()
    }
}
