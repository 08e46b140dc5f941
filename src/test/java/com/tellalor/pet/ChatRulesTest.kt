/*
 * Unit-level checks of the rules behind the chat page. They cover merging host history pages into
 * local history, spotting injected or plugin text, recovering a send interrupted by a kill,
 * parsing snap commands, and splitting a spoken reply. They also cover the WAV output and fault
 * texts of VoiceRecorder. Audio is fed through ShadowAudioRecord sources that each test clears
 * afterwards.
 */
package com.tellalor.pet

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord

/** The rules the chat page's jobs rest on, grouped. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    @get:Rule val net = TestHost()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a host row with timestamp 0 and the given seq.
     */
    private fun item(role: String, text: String, seq: Long) = PetHistory.Item(role, text, 0L, seq = seq)

    @Test
    fun mergeHostMatchesLocalRowsDropsDuplicatesAndOrdersBySeq() {
        PetHistory.append(app, PetHistory.ROLE_ME, "问一句")                   // written before the session was known
        PetSettings.saveChatSession(app, "s1")
        PetHistory.append(app, PetHistory.ROLE_ME, "带图", listOf(PetHistory.Att("/h/a.jpg", "")))
        PetHistory.append(app, PetHistory.ROLE_NOTE, "本机提示")
        val page = listOf(item("me", "问一句", 11), item("pet", "答", 12), item("pet", "答", 12), item("pet", "无序号", 0),
            item("me", "带图", 13))
        // Only "答" at seq 12 is new. "问一句" and "带图" match existing local rows, the second 12 is a
        // duplicate, and the seq-0 row never appears in the final rows.
        assertEquals(1, PetHistory.mergeHost(app, "s1", page, older = false))
        // Same seq again: host text replaces a row's text unless that row has attachments.
        assertEquals(0, PetHistory.mergeHost(app, "s1", listOf(item("pet", "答完了", 12), item("me", "改过", 13)), older = false))
        assertEquals(2, PetHistory.mergeHost(app, "s1", listOf(item("me", "更早", 3), item("pet", "更早的答", 4)), older = true))
        val rows = PetHistory.all(app)
        // Rows order by seq (3, 4, 11, 12, 13), and the local note with seq 0 comes last.
        assertEquals(listOf("更早", "更早的答", "问一句", "答完了", "带图", "本机提示"), rows.map { it.text })
        assertEquals(listOf(3L, 4L, 11L, 12L, 13L, 0L), rows.map { it.seq })
        // The row appended before the session was saved also ends up tagged s1.
        assertTrue(rows.all { it.sid == "s1" })
        assertEquals(3L, PetHistory.oldestSeq(app))
    }

    @Test
    fun injectedUserTurnsAndPluginBlocks() {
        listOf("<system-reminder>x</system-reminder>", "Current runtime context. now", "前文\n## 关键上下文\n…", "</handoff> 继续",
            "[视觉辅助观察]画面里有猫[/视觉辅助观察]", "You are a helpful assistant", "", "a".repeat(700) + "\n- `a`\n- `b`\n- `c`\n- `d`",
        ).forEach { assertTrue(it, InjectedText.isInjected(it)) }
        // A plugin block after the user's own words does not make the turn injected, unlike the
        // same block standing alone above.
        listOf("今天天气怎么样", "看这个[视觉辅助观察]画面里有猫[/视觉辅助观察]", "你好 <b>粗</b>").forEach { assertFalse(it, InjectedText.isInjected(it)) }
        assertEquals("看这个 和那个", InjectedText.stripPluginBlocks("看这个[视觉辅助观察]猫[/视觉辅助观察] 和那个"))
        // Both the tagged note block and the trailing "IntelliF:" line are removed, and the rest
        // is trimmed.
        assertEquals("正文", InjectedText.stripPluginBlocks("<intellif-note>看到\n画面</intellif-note>正文\nIntelliF: 旁注"))
        assertEquals("没有标记", InjectedText.stripPluginBlocks("  没有标记 "))
    }

    @Test
    fun pendingSendRecoverQueuesAKilledSendOnce() {
        PetSettings.save(app, PetConfig())   // unpaired: the outbox keeps what it gets
        PendingSend.begin(app, "r1", "被杀那句", "s9", listOf("/h/p.jpg"))
        // clear with another request id must not touch r1.
        PendingSend.clear(app, "other")       // another round's clear leaves it
        PendingSend.recover(app)
        // recover moves the pending send into the outbox with its text, session and attachment.
        val queued = Outbox.items(app).single { it.requestId == "r1" }
        assertEquals(listOf("被杀那句", "s9", "/h/p.jpg"), listOf(queued.text, queued.sessionId, queued.attachments.single()))
        PendingSend.begin(app, "r1", "被杀那句", "s9", emptyList())
        PendingSend.recover(app)              // already queued: cleared, not added twice
        PendingSend.begin(app, "r2", " ", "s9", emptyList())
        PendingSend.recover(app)              // nothing to send: cleared
        PendingSend.recover(app)
        // After r1 is re-begun, the blank r2 and the repeated recover, the outbox still holds r1
        // exactly once.
        assertEquals(listOf("r1"), Outbox.items(app).map { it.requestId })
    }

    @Test
    fun snapCommandParse() {
        // Short direct requests map to a kind. Questions about the feature, "send me", long
        // sentences and empty input all give null.
        mapOf("截屏" to SnapCommand.SCREEN, "帮我截个图。" to SnapCommand.SCREEN, "帮我直接截一下屏吧" to SnapCommand.SCREEN,
            "拍张照片" to SnapCommand.CAMERA, "请自拍一下！" to SnapCommand.CAMERA,
            "截图发我" to null, "截屏怎么用" to null, "拍照功能在哪" to null, "今天我们去公园拍照然后截图给朋友看好不好" to null, "" to null,
        ).forEach { (said, kind) -> assertEquals(said, kind, SnapCommand.parse(said)) }
    }

    @Test
    fun petTurnSpeaksALongReplyInClauses() {
        val said = ArrayList<String>()
        var done = false
        val cb = object : PetTurn.Callback {
            override fun onSentence(sentence: String) { said += sentence }
            override fun onAssistant(fullText: String, isFinal: Boolean) {}
            override fun onStatus(text: String) {}
            override fun onUser(text: String) {}
            override fun onDone() { done = true }
            override fun onError(message: String) {}
        }
        val client = PetClient { PetSettings.load(app) }
        val sid = client.newSession(true).json!!.getString("sessionId")
        PetTurn(client, "一句很长的话，中间有逗号，让回复超过二十四个字", cb, requestedSession = sid).start()
        waitUntil(20_000) { done }
        // Expects the reply to be spoken in at least two pieces, the first ending at a full-width
        // comma.
        assertTrue(said.toString(), said.size >= 2 && said[0].endsWith("，"))
    }

    /** Feeds the recorder: [tone] samples of a loud tone, then [quiet] (a faint hiss or zeros); [pace] ms per read. */
    private fun source(tone: Int, quiet: Int, pace: Long = 0) {
        var n = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                if (pace > 0) Thread.sleep(pace)
                // n is shared across reads, so the tone spans read boundaries. The tone's
                // amplitude is 12000. After it, n % 2 * 2 - 1 alternates +1/-1, giving samples of
                // ±quiet; quiet 0 gives pure zeros.
                for (i in 0 until size) a[off + i] = if (n++ < tone) (sin(n * 0.2) * 12000).toInt().toShort() else (quiet * (n % 2 * 2 - 1)).toShort()
                return size
            }
        })
    }

    private fun record(): Pair<ByteArray?, String?> {
        val r = VoiceRecorder()
        assertTrue(r.start())
        // The recorder is expected to stop by itself; the wait gives up after 20 s.
        waitUntil(20_000) { !r.isRecording }
        return r.stop() to r.takeFaultText()
    }

    @Test
    fun voiceRecorderWavAndFaultTexts() {
        try {
            // 8000 tone samples at 16 kHz is half a second of sound before silence.
            source(8000, 0)
            val (wav, fault) = record()
            val b = ByteBuffer.wrap(wav!!).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals("RIFF", String(wav, 0, 4)); assertEquals("WAVE", String(wav, 8, 4)); assertEquals("data", String(wav, 36, 4))
            // These header fields must match a 44-byte PCM header: RIFF size = total - 8, data
            // size = total - 44, one channel, 16000 Hz.
            assertEquals(wav.size - 8, b.getInt(4)); assertEquals(16000, b.getInt(24)); assertEquals(1, b.getShort(22).toInt())
            assertEquals(16, b.getShort(34).toInt()); assertEquals(wav.size - 44, b.getInt(40)); assertNull(fault)
            // A ±100 hiss is signal but not speech. All zeros is no signal at all.
            source(0, 100)
            assertEquals(null to VoiceRecorder.MSG_NO_SPEECH, record())
            source(0, 0)
            assertEquals(null to VoiceRecorder.MSG_NO_SIGNAL, record())
            // At 20 ms per read, the 200 ms of tone before stop is too short, so stop returns null
            // and the fault text says so.
            source(100_000, 0, pace = 20)
            val r = VoiceRecorder()
            assertTrue(r.start())
            Thread.sleep(200)
            assertNull(r.stop())
            assertEquals(VoiceRecorder.MSG_TOO_SHORT, r.takeFaultText())
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }
}
