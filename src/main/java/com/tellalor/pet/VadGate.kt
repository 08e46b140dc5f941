/*
 * Decides for each audio frame whether recording should stop, from its RMS level and duration.
 * feed adds up elapsed time, voiced time and silence after speech; the checks run in order, so the
 * length cap wins over the other stop reasons.
 */
package com.tellalor.pet

/**
 * 录音门控状态机（纯逻辑）：决定**何时停录**。
 * 3 类停录：
 *  - MAX_LEN：时长保险 —— 总时长 ≥ maxMs
 *  - TAIL_SILENCE：说完停顿 —— 静音累计 ≥ tailSilenceMs
 *  - NO_SPEECH：起头静音太久（录了没听见人声）立刻停
 * 只判"静音"、不判说话人；长停顿里其他人声使 RMS 过阈会重置静音。
 */
class VadGate(
    private val tailSilenceMs: Int = 700,   // 说完静音多久停
    private val minVoicedMs: Int = 300,     // 至少说了多久才算"用户说过"（防起头单点噪声）
    private val maxMs: Int = 12_000,        // 时长保险
    private val noSpeechMs: Int = 4_000,    // 起头多久没人声就停
) {
    enum class Stop { NONE, TAIL_SILENCE, MAX_LEN, NO_SPEECH }

    var elapsedMs = 0; private set
    var voicedMs = 0; private set
    var silenceMs = 0; private set
    var heardSpeech = false; private set

    fun feed(rms: Double, frameMs: Int): Stop {
        elapsedMs += frameMs
        if (rms > VOICED_RMS) {
            voicedMs += frameMs; silenceMs = 0
            // voicedMs is never reset, so scattered voiced frames also count; for example, 15
            // frames of 20 ms each reach 300 ms.
            if (voicedMs >= minVoicedMs) heardSpeech = true
        } else if (heardSpeech) {
            // Silence is counted only after speech is confirmed; after that, 35 quiet frames of 20
            // ms add up to 700 ms and give TAIL_SILENCE.
            silenceMs += frameMs
        }
        return when {
            elapsedMs >= maxMs -> Stop.MAX_LEN
            heardSpeech && silenceMs >= tailSilenceMs -> Stop.TAIL_SILENCE
            !heardSpeech && elapsedMs >= noSpeechMs -> Stop.NO_SPEECH
            else -> Stop.NONE
        }
    }

    companion object { const val VOICED_RMS = 0.02 }  // 有声判定的 RMS 阈值
}
