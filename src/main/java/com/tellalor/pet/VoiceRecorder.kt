/*
 * Captures 16 kHz mono 16-bit microphone audio on a background thread and returns it as WAV bytes.
 * start() opens the first working source in SOURCE_CHAIN and launches loop(), which runs
 * readCycle() once per source. readCycle() appends each 20 ms frame to pcm, reports its level
 * through onLevel, and feeds it to a fresh VadGate that can end the session. If the first second
 * of a source gives too few frames or only zero samples, the buffer is cleared and the next source
 * is opened. stop() clears the shared volatile flags and waits for the thread, then either wraps
 * the bytes in a WAV header or returns null with a fault text left for takeFaultText().
 */
package com.tellalor.pet

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import kotlin.math.sqrt

/**
 * 麦克风录音：16kHz / 16bit / 单声道 PCM。
 *
 * 录音在后台专用 [Thread] 里跑，每帧喂给 [VadGate]，由它判定何时自停。
 * 开头 [PROBE_MS] 内某个录音源拿不到声音时，按 [SOURCE_CHAIN] 换下一个源重跑。
 * stop() 让录音线程收口并拿 WAV 字节。
 */
class VoiceRecorder {

    /** 音量条用的 0..1 电平。在录音线程调用，App 自己 post 到主线程。 */
    @Volatile var onLevel: ((Float) -> Unit)? = null

    /** 录音线程自己结束时调用（在录音线程）。 */
    @Volatile var onAutoStop: (() -> Unit)? = null

    @Volatile private var recording = false
    val isRecording: Boolean get() = recording

    // 给用户的提示文案（没声音 / 太短 / 麦克风没声音），takeFaultText() 取走即清。
    @Volatile private var faultText: String? = null
    /**
     * Reads and clears in one call, so each message is handed out at most once.
     */
    fun takeFaultText(): String? { val t = faultText; faultText = null; return t }

    private var record: AudioRecord? = null
    private var thread: Thread? = null
    // 当前录音源（MediaRecorder.AudioSource 值）
    @Volatile var activeSource: Int = 0
        private set
    @Volatile var noSignal = false  // 各源都拿不到声音
        private set
    /**
     * Filled only on the recorder thread; stop() reads it after joining that thread, and start()
     * and a source switch reset it.
     */
    private val pcm = ByteArrayOutputStream(64 * 1024)   // 收的 16bit PCM 累积在这

    @Volatile var lastVoicedMs = 0
    @Volatile var lastEndSilenceMs = 0
        private set
    @Volatile var stopReason: VadGate.Stop = VadGate.Stop.NONE
        private set
    /** 本段是否听到过人声。 */
    @Volatile var heardSpeech = false
        private set
    /**
     * Differs from heardSpeech: it is true once the gate has counted any voiced milliseconds, and
     * stop() uses this value to reject recordings with no speech.
     */
    fun heardVoice(): Boolean = lastVoicedMs > 0

    /**
     * 开录。已在录返回 true；麦克风还在交接中或各录音源都打不开时返回 false。
     */
    fun start(): Boolean {
        // A second start() while running is a no-op success and does not restart the thread.
        if (recording) return true
        // 唤醒引擎刚让出麦克风，先别开录。
        val remain = MicHandover.pendingMs()
        if (remain > 0L) {
            android.util.Log.i(TAG, "唤醒引擎刚让出麦克风，等 ${remain}ms 再开录音")
            return false
        }
        // Per-session state is reset before any source is opened, so values left by the previous
        // recording never leak into this one.
        pcm.reset()
        heardSpeech = false; lastVoicedMs = 0; lastEndSilenceMs = 0
        stopReason = VadGate.Stop.NONE
        noSignal = false; faultText = null
        val opened = openFrom(0) ?: run {
            android.util.Log.w(TAG, "AudioRecord 各录音源都打不开")
            return false
        }
        val (rec, idx) = opened
        // stop() leaves stopping true, so it must be cleared before the thread starts, or
        // readCycle() would exit on its first check.
        stopping = false
        record = rec
        activeSource = SOURCE_CHAIN[idx]
        recording = true
        thread = Thread({ loop(rec, idx) }, "pet-recorder").apply {
            priority = Thread.NORM_PRIORITY + 1
            start()
        }
        return true
    }

    /**
     * Set only by stop() and cleared by start(); readCycle() and loop() test it together with
     * recording.
     */
    @Volatile private var stopping = false

    /** 从给定源槽位起逐源试开：创建 + 初始化 + startRecording 全过 → (rec, 槽位)；全败 → null。 */
    private fun openFrom(startIdx: Int): Pair<AudioRecord, Int>? {
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) {
            android.util.Log.w(TAG, "AudioRecord 不支持 16k 单声道（minBuffer=$minBuf）")
            return null
        }
        // 翻倍给足余量，下限 6400 字节（200ms）
        val bufSize = maxOf(minBuf * 2, SAMPLE_RATE / 5 * 2)
        // A startIdx past the last slot gives an empty list, so the method returns null.
        val sources = SOURCE_CHAIN.drop(startIdx)
        for (src in sources) {
            val r = try {
                AudioRecord(src, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "AudioRecord 创建失败（${sourceName(src)}）：${e.javaClass.simpleName}")
                continue  // 创建失败 → 试下一个源
            }
            if (r.state == AudioRecord.STATE_INITIALIZED) {
                return try {
                    r.startRecording()
                    android.util.Log.i(TAG, "录音源 ${sourceName(src)} 已开")
                    // Converts the position in the trimmed list back to a SOURCE_CHAIN slot: with
                    // startIdx 1 and sources [VOICE_COMMUNICATION, MIC], MIC gives 1 + 1 = 2.
                    r to (startIdx + sources.indexOf(src))
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "startRecording 失败（${sourceName(src)}）：${e.javaClass.simpleName}")
                    try { r.release() } catch (_: Exception) {}
                    continue  // 起录失败 → 释放后试下一个源
                }
            }
            android.util.Log.w(TAG, "AudioRecord 未初始化（${sourceName(src)}），退下一个源")
            try { r.release() } catch (_: Exception) {}
        }
        return null
    }

    /**
     * 录音线程：采集循环；某个源拿不到声音（[Cycle.SILENT]）时换下一个源重跑，
     * 各源都试过仍没声音则记下 [MSG_NO_SIGNAL] 并结束。
     */
    private fun loop(startRec: AudioRecord, startIdx: Int) {
        var rec: AudioRecord = startRec
        var idx = startIdx
        while (true) {
            // A new gate is built for each source, so voiced and silence counters restart when the
            // source changes.
            val gate = VadGate(TAIL_SILENCE_MS, MIN_VOICED_MS, MAX_MS, NO_SPEECH_MS)
            val cycle = readCycle(rec, gate)
            heardSpeech = gate.heardSpeech
            lastVoicedMs = gate.voicedMs; lastEndSilenceMs = gate.silenceMs
            releaseQuietly(rec)
            // Clears the shared field only if it still points at this instance, because stop()
            // reads record to stop a blocking read.
            if (record === rec) record = null
            // Only a SILENT result without an outside stop moves on to the next source; DONE and
            // STOPPED end the thread.
            if (cycle != Cycle.SILENT || stopping || !recording) break
            // 新源从头录，清掉上一个源的数据
            pcm.reset(); heardSpeech = false; lastVoicedMs = 0; lastEndSilenceMs = 0
            val next = openFrom(idx + 1)
            if (next == null) {
                noSignal = true
                faultText = MSG_NO_SIGNAL
                android.util.Log.w(TAG, "录音源都试过了，还是拿不到声音：$MSG_NO_SIGNAL")
                break
            }
            rec = next.first; idx = next.second
            record = next.first; activeSource = SOURCE_CHAIN[idx]
        }
        // Runs on every exit from the loop, including after stop(), so onAutoStop also fires on
        // the recorder thread then.
        recording = false
        onAutoStop?.invoke()
    }

    /** 一轮读流的结果：DONE 由 [VadGate] 判停 / STOPPED 被外部停 / SILENT 这个源拿不到声音。 */
    private enum class Cycle { DONE, STOPPED, SILENT }

    /** 读音频流直到 [VadGate] 判停 / 被外部停 / 开头验活不过。 */
    private fun readCycle(rec: AudioRecord, gate: VadGate): Cycle {
        // 320 samples at 16000 Hz is 20 ms, and each sample takes two bytes in the byte buffer.
        val frame = ShortArray(320)   // 20ms @ 16kHz
        val bytes = ByteArray(640)
        // 开头 [PROBE_MS] 内的验活：读到数据的帧数与峰值振幅
        var probeMs = 0
        var probeFrames = 0
        var probePeak = 0
        var verdictPending = true
        while (recording && !stopping) {
            val n = rec.read(frame, 0, frame.size)
            if (n > 0) {
                // PCM 16-bit little-endian → 字节数组（RIFF 要小端）
                for (i in 0 until n) {
                    val s = frame[i].toInt()
                    // Taken as Int so that -32768 becomes 32768 without overflowing a Short.
                    val a = if (s < 0) -s else s
                    if (a > probePeak) probePeak = a
                    // Low byte first: s = -2 (0xFFFE) is written as 0xFE, 0xFF.
                    bytes[i * 2] = (s and 0xFF).toByte()
                    bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
                }
                pcm.write(bytes, 0, n * 2)
                probeFrames++
            }
            if (verdictPending) {
                // A failed or empty read still advances the window by 20 ms, so a source that
                // returns nothing reaches a verdict after about 50 attempts.
                probeMs += if (n > 0) n * 1000 / SAMPLE_RATE else 20
                if (probeMs >= PROBE_MS) {
                    // 每帧 20ms：帧数不到应有的 PROBE_MIN_RATIO 或峰值为 0，视为这个源没声音
                    if (probeFrames < PROBE_MS / 20 * PROBE_MIN_RATIO || probePeak == 0) {
                        android.util.Log.w(TAG,
                            "源 ${sourceName(activeSource)} 拿不到声音：${probeMs}ms 内 $probeFrames 帧（应 ≥30），峰值 $probePeak")
                        return Cycle.SILENT
                    }
                    android.util.Log.i(TAG, "源 ${sourceName(activeSource)} 有数据：${probeFrames} 帧，峰值 $probePeak")
                    verdictPending = false
                }
            }
            // Failed reads count toward the probe window but produce no level or gate input.
            if (n <= 0) continue
            // 归一化电平：供音量条与 VadGate
            val rms = sqrt(sumOfSquares(frame, n) / n) / 32768.0
            onLevel?.invoke(minOf(1.0, rms * 8).toFloat())
            // VAD_GAIN scales raw RMS so that a level of VAD_GATE_RMS reaches the gate as
            // VadGate.VOICED_RMS.
            val stop = gate.feed(rms * VAD_GAIN, n * 1000 / SAMPLE_RATE)
            heardSpeech = gate.heardSpeech
            lastVoicedMs = gate.voicedMs; lastEndSilenceMs = gate.silenceMs
            if (stop != VadGate.Stop.NONE) { stopReason = stop; return Cycle.DONE }
        }
        // Reached only when stop() or the end of a cycle cleared recording or set stopping.
        return Cycle.STOPPED
    }

    private fun sumOfSquares(frame: ShortArray, n: Int): Double {
        var sumSq = 0.0
        // s*s is at most 32768² = 1073741824, which fits in Int before the conversion.
        for (i in 0 until n) { val s = frame[i].toInt(); sumSq += (s * s).toDouble() }
        return sumSq
    }

    private fun releaseQuietly(rec: AudioRecord) {
        // stop() is attempted only while recording, and each step swallows its own exception, so
        // release still runs if stop throws.
        try { if (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) rec.stop() } catch (_: Exception) {}
        try { rec.release() } catch (_: Exception) {}
    }

    /**
     * 停止并拿录音 WAV 字节。时长不够 / 没听到人声 → null（提示文案见 [takeFaultText]）。
     * @param minMs 最短录音时长，不够当误触。
     */
    fun stop(minMs: Int = MIN_RECORD_MS): ByteArray? {
        // Nothing was started, so there is no audio to return.
        if (thread == null && !recording) return null
        recording = false
        stopping = true
        // 直接停掉录音流，让阻塞的 read() 立刻返回，线程收尾。
        try { if (record?.recordingState == AudioRecord.RECORDSTATE_RECORDING) record?.stop() } catch (_: Exception) {}
        // Waits at most 1200 ms for the recorder thread to finish.
        try { thread?.join(1200) } catch (_: InterruptedException) {}
        thread = null

        val data = pcm.toByteArray(); pcm.reset()
        // Two bytes per sample: 25600 bytes * 1000 / 32000 = 800 ms, which just meets
        // MIN_RECORD_MS.
        val durationMs = data.size * 1000 / (SAMPLE_RATE * 2)

        // This check is skipped when noSignal is set, so the microphone message written by loop()
        // is kept. The pcm buffer was also reset before that failure, which makes the duration 0
        // and leads to the null below.
        if (durationMs >= minMs && lastVoicedMs <= 0 && !noSignal) {
            faultText = MSG_NO_SPEECH
            android.util.Log.i(TAG, "录音 ${durationMs}ms 没有人声，不送识别")
            return null
        }
        if (durationMs < minMs) {
            if (!noSignal) {
                faultText = MSG_TOO_SHORT
                android.util.Log.i(TAG, "录音只有 ${durationMs}ms，当误触，不生成一轮")
            }
            return null
        }
        return wav(data)
    }

    /** PCM16 原始字节 → 带 WAV 头的字节数组。 */
    private fun wav(pcmBytes: ByteArray): ByteArray {
        val out = ByteArray(44 + pcmBytes.size)
        "RIFF".toByteArray().copyInto(out, 0)
        // The RIFF size counts everything after its own field: for 32000 data bytes it is 32036,
        // and the file is 32044 bytes.
        putInt(out, 4, 36 + pcmBytes.size)
        "WAVE".toByteArray().copyInto(out, 8)
        "fmt ".toByteArray().copyInto(out, 12)
        putInt(out, 16, 16)        // fmt chunk 长
        putShort(out, 20, 1)       // PCM
        putShort(out, 22, 1)       // 单声道
        putInt(out, 24, SAMPLE_RATE)
        // 16000 samples per second * 2 bytes = 32000 bytes per second.
        putInt(out, 28, SAMPLE_RATE * 2)  // byteRate
        putShort(out, 32, 2)       // blockAlign
        putShort(out, 34, 16)      // bitsPerSample
        "data".toByteArray().copyInto(out, 36)
        putInt(out, 40, pcmBytes.size)
        pcmBytes.copyInto(out, 44)
        return out
    }

    /**
     * Little-endian: 16000 (0x3E80) is written as 0x80, 0x3E, 0x00, 0x00.
     */
    private fun putInt(o: ByteArray, off: Int, v: Int) {
        o[off] = (v and 0xff).toByte(); o[off + 1] = ((v shr 8) and 0xff).toByte()
        o[off + 2] = ((v shr 16) and 0xff).toByte(); o[off + 3] = ((v shr 24) and 0xff).toByte()
    }
    private fun putShort(o: ByteArray, off: Int, v: Int) {
        o[off] = (v and 0xff).toByte(); o[off + 1] = ((v shr 8) and 0xff).toByte()
    }

    companion object {
        private const val TAG = "PetVoice"
        const val SAMPLE_RATE = 16000
        private const val VAD_GATE_RMS = 0.009
        /** 送进 [VadGate] 前的电平放大倍数。 */
        private val VAD_GAIN = VadGate.VOICED_RMS / VAD_GATE_RMS

        // 说完后拖尾多长静音就停
        private const val TAIL_SILENCE_MS = 700
        // 单次录音封顶 12 秒
        private const val MAX_MS = 12_000
        // 开头验活窗长
        private const val PROBE_MS = 1000
        // 验活窗内读到数据的帧数至少占应有帧数的比例
        private const val PROBE_MIN_RATIO = 0.6
        private const val NO_SPEECH_MS = 4000
        // 短于此当误触，不生成一轮
        const val MIN_RECORD_MS = 800
        private const val MIN_VOICED_MS = 300

        // 没听清时给用户的提示文案，由 App 播报。
        const val MSG_NO_SPEECH = "没听到声音，再说一次"
        const val MSG_TOO_SHORT = "说得太短了，再说一次"
        const val MSG_NO_SIGNAL = "麦克风没声音，检查是否被别的应用占着"
        // 录音源按顺序试
        private val SOURCE_CHAIN = intArrayOf(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,   // 6
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, // 7
            MediaRecorder.AudioSource.MIC                  // 1
        )
        /**
         * Used only for log text; values outside the chain are shown as "src" plus the number.
         */
        fun sourceName(src: Int): String = when (src) {
            MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
            MediaRecorder.AudioSource.MIC -> "MIC"
            else -> "src$src"
        }
    }
}
