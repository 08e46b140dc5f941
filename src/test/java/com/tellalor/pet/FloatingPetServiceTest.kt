/*
 * Drives the floating pet service end to end under Robolectric against the TestHost rule's host.
 * Each test starts the service with the START intent and reads its overlay from the shadow window
 * manager: the bubble text and sprite views, the history rows and the rule's played list. Helpers
 * feed the microphone a tone followed by silence, register a speech recognizer and fire its
 * results, post host lines, and wait until a turn's reply is both shown and fully played. Tests
 * that need time to pass advance the main looper explicitly. The @After hook destroys whatever
 * service controller is still held and clears the audio source.
 */
package com.tellalor.pet

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingPetServiceTest {
    /**
     * The host rule is shared by every test; its played list and playedWhole check are what the
     * assertions compare spoken text against.
     */
    @get:Rule val net = TestHost()
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ServiceController<FloatingPetService>? = null

    @After fun stop() {
        // Destroying the service removes its overlay window and resets FloatingPetService.alive
        // for the next test. Clearing the audio source keeps a later test from being fed this
        // test's speech.
        controller?.destroy()
        ShadowAudioRecord.clearSource()
    }

    private fun start(): FloatingPetService {
        // Creates the service and delivers the START action with flags 0 and startId 1, as the
        // system would on a first start.
        controller = Robolectric.buildService(FloatingPetService::class.java,
            Intent().setAction("com.tellalor.pet.action.START")).create().startCommand(0, 1)
        return controller!!.get()
    }

    /**
     * Every view the service has added through the window manager; the pet's root is assumed to be
     * the first.
     */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(
        RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * The bubble TextView is child 0 of the pet root and the sprite is child 1.
     */
    private fun petRoot() = windows()[0] as ViewGroup
    private fun bubble() = petRoot().getChildAt(0) as TextView
    private fun sprite() = petRoot().getChildAt(1)
    /**
     * Moves the main looper's clock forward by ms and runs the delayed tasks that fall due, such
     * as timers and debounces.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** 每开一次麦克风：1.2 秒的声音，然后一直静音。 */
    private fun speech() {
        // Samples already handed out, counted per AudioRecord, so every new recorder starts again
        // at sample 0.
        val heard = HashMap<Any, Int>()
        ShadowAudioRecord.setSourceProvider { rec ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    // n is this recorder's position before the read, and the map is advanced by
                    // size for the next read.
                    val n = heard.getOrDefault(rec, 0).also { heard[rec] = it + size }
                    // Samples 0 to 19 199 carry a sine wave of amplitude 9000, and every later
                    // sample is 0. At the 16 000 Hz the recording reports, 19 200 samples is 1.2
                    // s. For example, a 1600-sample read that starts at n = 18 400 fills 800 tone
                    // samples and then 800 zeros.
                    for (i in 0 until size) a[off + i] = if (n + i < 19_200) (sin((n + i) * 0.19) * 9000).toInt().toShort() else 0
                    return size
                }
            }
        }
    }

    /** 有一个系统识别服务，唤醒开关开着。 */
    private fun wakeOn() {
        // Registering a service for the RecognitionService intent is what lets the app find a
        // system recognizer. The setting is then saved with wakeEnabled set, keeping all other
        // fields.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.asr"; name = "Asr" } })
        PetSettings.save(app, PetSettings.load(app).copy(wakeEnabled = true))
    }

    /** 系统识别器这一轮听到了 text。 */
    private fun recognizerHears(text: String) {
        // The short idle lets the service create its recognizer. The assertion that it is not
        // destroyed confirms it is actually listening before results are fired at it.
        idle(50)
        val sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertFalse(shadowOf(sr).isDestroyed)
        // Results arrive as a one-item RESULTS_RECOGNITION list, the way a recognizer reports its
        // best guess.
        shadowOf(sr).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
    }

    /**
     * Posts text to host/say through the app's own client and returns the seq the host assigned.
     * The !! fails the test outright if the host answers without JSON.
     */
    private fun hostSay(text: String): Long =
        PetClient { PetSettings.load(app) }.postJson("host/say", JSONObject().put("text", text)).json!!.getLong("seq")

    /** 一轮收尾后的回复（PetHistory 里最后一条 pet）。 */
    private fun awaitReply(svc: FloatingPetService, turns: Int = 1): String {
        // Waits until exactly turns pet rows exist. The last row is then taken as the reply, and
        // the second wait requires the bubble to show it and the host to have played all of it.
        waitUntil(20_000) { PetHistory.all(svc).count { it.role == PetHistory.ROLE_PET } == turns }
        val reply = PetHistory.all(svc).last().text
        waitUntil { bubble().text.toString() == reply && net.playedWhole(reply) }
        return reply
    }

    @Test
    fun startShowsThePetWindowAndStopRemovesIt() {
        val svc = start()
        assertTrue(FloatingPetService.alive)
        assertEquals(1, windows().size)
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        // The STOP action is delivered straight to the running service. The service should stop
        // itself, but its window is only removed on destroy.
        svc.onStartCommand(Intent().setAction("com.tellalor.pet.action.STOP"), 0, 2)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        // Controller is cleared so @After does not destroy the service a second time.
        controller!!.destroy(); controller = null
        assertFalse(FloatingPetService.alive)
        assertEquals(0, windows().size)
    }

    @Test
    fun tapRecordsAndTheHostsReplyIsShownSpokenAndKept() {
        // A session the device chatted on before, so the reply streams in pieces and is spoken sentence by sentence.
        PetSettings.saveChatSession(app, PetClient { PetSettings.load(app) }.newSession(true).json!!.getString("sessionId"))
        wakeOn()
        speech()
        val svc = start()
        sprite().performClick()
        val reply = awaitReply(svc)
        // At least three played pieces each lie inside the reply, which shows the reply was spoken
        // in parts rather than as one clip.
        assertTrue(net.played.toString(), net.played.count { it in reply } >= 3)
        // The wake word listens again once the reply is spoken.
        waitUntil { !svc.tts!!.busy && !shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed }
        val heard = PetHistory.all(svc).first { it.isMe }.text
        // The tap's recording was sent as a description of the audio, which the host echoed back
        // as what it heard.
        assertTrue(heard, heard.startsWith("听到一段 1.90 秒的录音（16000 Hz，1 声道，16 位"))
        // The host's reply quotes the turn text and numbers the round, here round 1.
        assertTrue(reply, reply.startsWith("收到第 1 轮：「$heard」"))
        // The last history row is stamped with the chat session the settings hold.
        assertEquals(PetSettings.chatSession(svc), PetHistory.all(svc).last().sid)
    }

    @Test
    fun wakeWordSendsTheWordsAfterItAndABareHitRecords() {
        wakeOn()
        speech()
        val svc = start()
        // The wake name comes first; only the words after it become the turn.
        recognizerHears("大肥鱼，讲个笑话")
        // The 4 characters of the text after the wake name are counted in the reply.
        assertEquals("收到第 1 轮：「讲个笑话」，共 4 个字。", awaitReply(svc))
        waitUntil { !svc.tts!!.busy }
        // A wake hit that comes just after speech stops is treated as an echo (see the echo test),
        // so a second passes first.
        idle(1000)
        // The wake name alone starts a tap-style recording, which speech() fills.
        recognizerHears("大肥鱼")
        val second = awaitReply(svc, turns = 2)
        assertTrue(second, second.startsWith("收到第 2 轮：「听到一段 1.90 秒的录音"))
    }

    @Test
    fun wakeEngineYieldsTheMicWhileSpeakingAndStopsWhenTheHostSwitchesWakeOff() {
        wakeOn()
        val svc = start()
        idle(50)
        val listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        FloatingPetService.deliverWatched("这句念的时候不听唤醒", queued = false)
        // While speaking, the wake recognizer has been destroyed so it does not hear the pet's own
        // voice.
        waitUntil { svc.tts!!.speaking }
        assertTrue(shadowOf(listening).isDestroyed)
        waitUntil { !svc.tts!!.busy }
        idle(50)
        // A fresh recognizer is listening again once speaking ends.
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
        // The panel's next probe stores the host's switch and sends the pet a REFRESH.
        net.host.setFeature("wake", false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var refresh: Intent? = null
        waitUntil {
            // Drains the started-service queue on each poll. The ?: keeps the REFRESH intent once
            // found, because the queue is consumed as it is read.
            refresh = refresh ?: generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == "com.tellalor.pet.action.REFRESH" }
            refresh != null
        }
        // Robolectric only records startService calls, so the REFRESH is handed to the running
        // service by hand.
        svc.onStartCommand(refresh, 0, 2)
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
    }

    @Test
    fun aTurnWithTheHostDownShowsItsErrorOnTheBubble() {
        wakeOn()
        val svc = start()
        // With the host down, the turn cannot be sent right away.
        net.host.stop()
        recognizerHears("大肥鱼，明天几点出发")
        waitUntil { bubble().text.toString() == "已排队，联网后自动发出" && PetHistory.all(svc).isNotEmpty() }
        // Only the user's words, with the wake name removed, are kept; no pet row is added while
        // the turn is queued.
        assertEquals(listOf(PetHistory.ROLE_ME to "明天几点出发"), PetHistory.all(svc).map { it.role to it.text })
    }

    @Test
    fun echoesOwnLinesSnapCommandsAndMicFaultsAreNotSentAsTurns() {
        wakeOn()
        val svc = start()
        // queued = false makes the pet speak this line at once.
        FloatingPetService.deliverWatched("今天的天气，真不错呀", queued = false)
        waitUntil { "今天的天气，真不错呀" in net.played && !svc.tts!!.busy }
        recognizerHears("大肥鱼，你好呀")
        // A wake heard right after the pet stops speaking is dropped as an echo, so the bubble
        // still shows the spoken line.
        assertEquals("声音刚停时的唤醒当回声", "今天的天气，真不错呀", bubble().text.toString())
        idle(1000)
        // After the echo window, text that matches the pet's last line once punctuation is ignored
        // is still dropped.
        recognizerHears("大肥鱼今天的天气真不错呀")
        assertEquals("自己刚念过的话", "今天的天气，真不错呀", bubble().text.toString())
        idle(1000)
        recognizerHears("大肥鱼，帮我截屏")
        // A screenshot command is not sent as a turn. It shows its hint and opens the chat page
        // with SnapCommand.SCREEN as the extra.
        assertEquals(SnapCommand.hint(SnapCommand.SCREEN), bubble().text.toString())
        val page = shadowOf(app).nextStartedActivity
        assertEquals(HistoryActivity::class.java.name, page.component?.className)
        assertEquals(SnapCommand.SCREEN, page.getStringExtra(SnapCommand.EXTRA))
        sprite().performClick()
        // No audio source is set at this point, so the tap's recording reports no signal on the
        // bubble.
        waitUntil { bubble().text.toString() == VoiceRecorder.MSG_NO_SIGNAL }
        idle(1500)
        // Its own line heard back on a tap: the recording is dropped and "我在听…" taken away.
        FloatingPetService.deliverWatched("听到一段 1.90 秒的录音", queued = false)
        waitUntil { "听到一段 1.90 秒的录音" in net.played && !svc.tts!!.busy }
        // The tone is supplied again, so this tap records real audio.
        speech()
        sprite().performClick()
        waitUntil { bubble().text.toString() == "我在听…" }
        waitUntil { bubble().visibility == View.GONE }
        // No history row was written for the echoes, the command, the mic fault or the dropped
        // recording.
        assertTrue(PetHistory.all(svc).isEmpty())
    }

    @Test
    fun sayCursorSkipsWhatWasSaidAndDropsAFutureValue() {
        val first = hostSay("早先说过的那一句")
        hostSay("之后的新一句话")
        PetSettings.saveSayCursor(app, System.currentTimeMillis() + 3_600_000)
        // A cursor an hour ahead of now is rejected and reads back as -1.
        assertEquals(-1L, PetSettings.sayCursor(app))
        // A cursor at the first line's seq means only lines after it are played on start.
        PetSettings.saveSayCursor(app, first)
        val svc = start()
        waitUntil { bubble().text.toString() == "之后的新一句话" }
        waitUntil { "之后的新一句话" in net.played }
        assertFalse("早先说过的那一句" in net.played)
    }

    @Test
    fun remoteSayIsSpokenAndShownInOrder() {
        val svc = start()
        val lines = listOf("电脑端的第一句话", "电脑端的第二句话", "电脑端的第三句话", "电脑端的第四句话")
        val last = lines.map { hostSay(it) }.last()
        waitUntil { bubble().text.toString() == lines.last() }
        // The say cursor advances to the seq of the last line shown.
        assertEquals(last, PetSettings.sayCursor(svc))
        waitUntil { net.played.size == lines.size && !svc.tts!!.busy }
        // Four posts give four played lines, in the order they were posted.
        assertEquals(lines, net.played)
    }

    @Test
    fun homeModeShowsThePetOnlyWhileTheLauncherIsInFront() {
        // Registers a launcher activity for the HOME intent, so the service can tell which package
        // is the launcher.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.launcher"; name = "Home" } })
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // Logs an ACTIVITY_RESUMED usage event that marks pkg as the app in front.
        fun front(pkg: String) = usage.addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        PetSettings.save(app, PetSettings.load(app).copy(displayMode = "home"))
        // Without usage access the front app cannot be read, so home mode falls back to always
        // showing the pet.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        front("com.example.other")
        start()
        idle(2000)
        assertEquals("没有用量授权：一直显示", View.VISIBLE, petRoot().visibility)
        // Once access is granted, another app in front hides the pet.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        waitUntil { petRoot().visibility == View.GONE }
        front("com.example.launcher")
        waitUntil { petRoot().visibility == View.VISIBLE }
        front("com.example.other")
        waitUntil { petRoot().visibility == View.GONE }
    }

    @Test
    fun theSpriteMovesWhileSpeakingAndRestsAfter() {
        val svc = start()
        var moved = false
        FloatingPetService.deliverWatched("这一句念出来的时候嘴会动", queued = false)
        // Records whether the sprite was ever stretched above scale 1 while speaking, then waits
        // for speech to end.
        waitUntil { moved = moved || sprite().scaleY > 1f; moved && !svc.tts!!.busy }
        assertEquals(1f, sprite().scaleY)
    }

    @Test
    fun unauthorizedAsksOnTheBubbleToPairAgain() {
        // A token the host rejects, so the first request fails authorization.
        PetSettings.save(app, PetSettings.load(app).copy(token = "wrongtoken999"))
        start()
        waitUntil { bubble().text.toString() == FloatingPetService.AUTH_TEXT }
        // AuthWatch marks that re-pairing is needed, which the panel reads for its status line.
        assertTrue(AuthWatch.pending(app))
        // 面板的状态行也提示重新配对
        val panel = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { panel.findViewById<TextView>(R.id.statusTitle).text.endsWith("未连接") }
        assertEquals("电脑端不认这台手机了 · 点这里重新扫码", panel.findViewById<TextView>(R.id.statusHost).text.toString())
    }
}
