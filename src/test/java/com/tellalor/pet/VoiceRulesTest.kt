/*
 * Unit checks of three rules: where wake words may sit in recognized text, when VadGate ends a
 * recording, and how TtsQueue continues after a segment fails to play.
 */
package com.tellalor.pet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceRulesTest {
    /**
     * These tests do not call the host; the rule still resets the shared static state before each
     * one.
     */
    @get:Rule val net = TestHost()

    @Test
    fun wakeWordsMatchNearTheStartOrInAShortLine() {
        val words = listOf("大肥鱼", "肥鱼")
        // These cases expect a hit only near the start or in a short line, with spaces and
        // punctuation ignored and the text after the word returned with it.
        assertEquals(WakeHit("大肥鱼", "今天"), NativeSpeechWakeWordEngine.matchText("嗯，大肥鱼今天", words))
        assertEquals(WakeHit("肥鱼", "你好"), NativeSpeechWakeWordEngine.matchText("小肥鱼你好", words))
        assertEquals(WakeHit("大肥鱼", ""), NativeSpeechWakeWordEngine.matchText("大 肥 鱼！", words))
        assertEquals(WakeHit("大肥鱼", "在吗"), NativeSpeechWakeWordEngine.matchText("我说大肥鱼在吗", words))
        assertNull(NativeSpeechWakeWordEngine.matchText("今天下午我们一起去看看大肥鱼吧好不好", words))
        assertNull(NativeSpeechWakeWordEngine.matchText("，。！", words))
        // Full-width letters and digits become ASCII and letters lowercase; spaces, punctuation
        // and the newline drop out.
        assertEquals("abc12你好", NativeSpeechWakeWordEngine.normalize("ＡＢｃ　1２，你好？\n"))
    }

    @Test
    fun vadGateStopsAfterTailSilenceWithoutSpeechOrAtMaxLength() {
        fun run(gate: VadGate, frames: List<Double>) = frames.map { gate.feed(it, 20) }.last()
        val speech = List(15) { 0.5 }
        // Each frame is 20 ms, so 15 loud frames are 300 ms of speech. 34 quiet frames (680 ms) do
        // not yet make a tail; 35 (700 ms) do.
        assertEquals(VadGate.Stop.NONE, run(VadGate(), speech + List(34) { 0.0 }))
        assertEquals(VadGate.Stop.TAIL_SILENCE, run(VadGate(), speech + List(35) { 0.0 }))
        // 人声不到 300ms 不算说过：只能等 NO_SPEECH
        assertEquals(VadGate.Stop.NONE, run(VadGate(), List(14) { 0.5 } + List(100) { 0.0 }))
        // 200 frames at 0.02 are 4 s in which nothing is expected to count as speech.
        assertEquals(VadGate.Stop.NO_SPEECH, run(VadGate(), List(200) { 0.02 }))
        // 50 loud frames reach exactly maxMs = 1000.
        assertEquals(VadGate.Stop.MAX_LEN, run(VadGate(maxMs = 1000), List(50) { 0.5 }))
    }

    @Test
    fun ttsQueueReportsASegmentThatFailsWhilePlayingAndMovesOn() {
        val spoken = mutableListOf<Long>(); val failed = mutableListOf<Long>()
        val queue = TtsQueue().apply {
            listener = object : TtsQueue.Listener {
                override fun onDownload(seq: Long, text: String, preset: String, tempTag: Long) {}
                override fun onSpeak(seq: Long, text: String, preset: String, enqueuedAt: Long) { spoken += seq }
                override fun onIdle() {}
                override fun onFailed(seq: Long, reason: String) { failed += seq }
            }
        }
        val first = queue.enqueue("第一句。", "whale", 0, cached = true)
        val second = queue.enqueue("第二句。", "whale", 0, cached = true)
        queue.onPlayFailed(first, "播放失败")
        assertEquals(listOf(first), failed)
        // The failed first segment is reported once, and the second is still spoken.
        assertEquals(listOf(first, second), spoken)
    }
}
