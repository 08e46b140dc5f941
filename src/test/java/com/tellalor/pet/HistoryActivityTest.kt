/*
 * Exercises the chat page, HistoryActivity, against the TestHost rule's host, using the app's own
 * PetClient to act as the computer side. Tests type into chatInput and press chatSend, then wait
 * on PetHistory rows, the adapter's live text, the queue and run views, and the rule's played
 * list. They cover streamed and polled replies, a queued second send, offline sends counted in the
 * Outbox, paging older host rows on scroll, recovery of an interrupted PendingSend, stopping a
 * turn, handing speech to the floating pet when the page leaves, and HTML rendering of pet rows.
 * Several tests shorten or lengthen the host's piece delay to control how a turn overlaps with
 * later actions.
 */
package com.tellalor.pet

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The chat page's first half, each job from the page against the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    @get:Rule val net = TestHost()

    /**
     * A getter, so each use reads the current application rather than one captured when the test
     * class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /** The computer's side (and the same device's other callers) through the app's own client. */
    private val host by lazy { PetClient { PetSettings.load(app) } }

    /**
     * setup() runs create, start and resume, so the page is in front when returned.
     */
    private fun open(): ActivityController<HistoryActivity> = Robolectric.buildActivity(HistoryActivity::class.java).setup()

    private fun send(page: HistoryActivity, text: String) {
        page.findViewById<EditText>(R.id.chatInput).setText(text)
        page.findViewById<View>(R.id.chatSend).performClick()
    }

    /**
     * Role and text pairs, which most assertions compare against.
     */
    private fun rows(page: HistoryActivity) = PetHistory.all(page).map { it.role to it.text }
    /**
     * A pet row that quotes the sent text inside 「」 is the host's reply to that text.
     */
    private fun replied(page: HistoryActivity, to: String) = PetHistory.all(page).any { it.role == PetHistory.ROLE_PET && "「$to」" in it.text }

    /** A session of the host bound to this device and chatted on by the page. */
    private fun hostSession(): String = host.newSession(true).json!!.getString("sessionId").also { PetSettings.saveChatSession(app, it) }
    /**
     * True once polling the session reports done; optBoolean gives false when the flag is absent.
     */
    private fun idle(sid: String) = host.poll(sid, -1, 0).json!!.optBoolean("done")

    private fun sendAndCheckBothRowsKept(text: String) {
        val page = open().get()
        send(page, text)
        // A longer wait bound (20_000) covers a full host turn.
        waitUntil(20_000) { replied(page, text) }
        // Both rows carry the session the host gave and its seq once the host's page is merged.
        waitUntil { PetHistory.all(page).size == 2 && PetHistory.all(page).all { it.seq > 0 } }
        assertEquals(PetHistory.ROLE_ME to text, rows(page)[0])
        assertTrue(PetSettings.chatSession(page).isNotBlank())
    }

    @Test
    fun sendKeepsTheHostsReplyOverTheStream() = sendAndCheckBothRowsKept("你好，大肥鱼")

    @Test
    fun sendKeepsTheHostsReplyOverPoll() {
        // Makes the host answer only through polling, so the reply has to arrive without the
        // stream.
        net.host.setPollOnly(true)
        sendAndCheckBothRowsKept("轮询也要到")
    }

    @Test
    fun aSecondQuickSendIsQueuedByTheHostAndShowsNothingOfTheFirstReply() {
        // Slower pieces keep the first turn running when the second send arrives.
        net.host.setPieceMs(300)
        hostSession()
        val page = open().get()
        send(page, "先说的这一句")
        waitUntil { page.adapter.live.isNotBlank() }
        send(page, "排队的这句")
        // The live row keeps what the first turn had shown, until the second turn ends with the queued note.
        val left = page.adapter.live
        val shown = HashSet<String>()
        // Collects every live value seen until both sends have replies. Only the text left from
        // the first turn and the empty string may appear.
        waitUntil(20_000) { shown += page.adapter.live; replied(page, "排队的这句") && replied(page, "先说的这一句") }
        assertEquals(setOf(left, ""), shown)
        // Apart from pet rows, the history holds both user rows in order, followed by the host's
        // queued note.
        assertEquals(listOf(PetHistory.ROLE_ME to "先说的这一句", PetHistory.ROLE_ME to "排队的这句", PetHistory.ROLE_NOTE to PET_QUEUED_TEXT),
            rows(page).filter { it.first != PetHistory.ROLE_PET })
        assertEquals(2, rows(page).count { it.first == PetHistory.ROLE_PET })
        // Nothing was spoken by the page during this exchange.
        assertTrue(page.tts?.recentSpokenSnapshot().orEmpty().isEmpty())
    }

    @Test
    fun aSendWithTheHostDownNotesItAndCountsItQueued() {
        net.host.stop()
        val page = open().get()
        send(page, "明天几点出发")
        // The run row hides once the send has given up on the live turn.
        waitUntil { page.findViewById<View>(R.id.chatRun).visibility == View.GONE }
        assertEquals(listOf(PetHistory.ROLE_ME to "明天几点出发", PetHistory.ROLE_NOTE to "已排队，联网后自动发出"), rows(page))
        // The failed send is counted once in the queue label.
        assertEquals("待发 1", page.findViewById<TextView>(R.id.chatQueue).text.toString())
    }

    @Test
    fun hostPagesMergeOlderOnesOnScrollToTopAndLeaveInjectedTurnsOut() {
        // Twelve texts give 24 host messages. Dropping the injected reminder turn leaves 23 rows:
        // the reply to it, the stripped "看这个" row and its reply, then 10 numbered pairs.
        val texts = listOf("<system-reminder>上下文</system-reminder>", "看这个[视觉辅助观察]一只猫[/视觉辅助观察]") +
            (1..10).map { "第 $it 句" }
        val sid = hostSession()
        texts.forEach { host.dispatch(it, sid) }
        waitUntil(30_000) { idle(sid) }
        val page = open().get()
        // The first page holds the newest 20 rows, which is why row 0 is "第 1 句".
        waitUntil { PetHistory.all(page).size == 20 }
        assertEquals(PetHistory.ROLE_ME to "第 1 句", rows(page)[0])
        val list = page.findViewById<ListView>(R.id.historyList)
        waitUntil { list.lastVisiblePosition == 19 }
        // 24 messages: the injected user turn is left out, the plugin block stripped. Scrolled to the top
        // again while the page's own scroll to the bottom may still be pending.
        waitUntil { if (list.firstVisiblePosition > 0 && PetHistory.all(page).size == 20) list.setSelection(0); PetHistory.all(page).size == 23 }
        val all = PetHistory.all(page)
        assertEquals(listOf("看这个"), all.filter { it.isMe && "第" !in it.text }.map { it.text })
        // After the merge, the top row is the reply to round 1, the injected turn.
        assertTrue(all[0].role == PetHistory.ROLE_PET && all[0].text.startsWith("收到第 1 轮"))
        // Merged rows stay ordered by seq.
        assertEquals(all.map { it.seq }.sorted(), all.map { it.seq })
        val time = (list.getChildAt(0) as ViewGroup).findViewById<TextView>(R.id.itemTime).text.toString()
        // The time label of the first visible row matches that row's timestamp.
        assertEquals(PetHistory.timeLabel(all[list.firstVisiblePosition].ts), time)
    }

    @Test
    fun killedSendIsRecoveredQueuedAndDeliveredAndARejectedOneNoted() {
        val sid = hostSession()
        // Recreates what an interrupted send leaves behind: the user row and a PendingSend record
        // under request id rid-killed.
        PetHistory.append(app, PetHistory.ROLE_ME, "上回没发完的话")
        PendingSend.begin(app, "rid-killed", "上回没发完的话", sid, emptyList())
        // A token the host refuses (401): the recovered send stays queued for a retry.
        PetSettings.save(app, PetConfig(baseUrl = net.host.baseUrl(), token = "wrongtoken99"))
        val controller = open()
        val page = controller.get()
        val queue = page.findViewById<TextView>(R.id.chatQueue)
        // The recovered send is counted in the queue when the page opens.
        assertEquals("待发 1", queue.text.toString())
        assertEquals(View.VISIBLE, queue.visibility)
        // One failed attempt is recorded against the 401.
        waitUntil { Outbox.items(app).single().attempts == 1 }
        PetSettings.save(app, PetConfig(baseUrl = net.host.baseUrl(), token = net.host.token()))
        // After the correct token is restored, kickNow retries without waiting for the next
        // scheduled attempt.
        Outbox.kickNow(app)
        waitUntil(30_000) { replied(page, "上回没发完的话") }
        assertEquals(View.GONE, queue.visibility)
        // A queued send to a session id the host does not know ends in a note carrying the text.
        Outbox.add(app, "发到不在的会话", sessionId = "session-gone")
        waitUntil { PetHistory.all(page).any { it.isNote && it.text == "这个会话不在了：发到不在的会话" } }
        controller.pause().stop().destroy()
        // Destroying the page removes its queue-count listener from Outbox.
        assertNull(Outbox.onCountChanged)
        // A send recovered on opening the page, to a session the host no longer has.
        PendingSend.begin(app, "rid-gone", "发到不在的会话", "session-gone", emptyList())
        val again = open().get()
        // The recovered send to the missing session adds a second identical note.
        waitUntil { PetHistory.all(again).count { it.isNote && it.text == "这个会话不在了：发到不在的会话" } == 2 }
    }

    @Test
    fun outboxSendsAnAttachmentOnlyMessageAfterItsWorkerDiedAndKeepsOnlyItsReply() {
        net.host.setPieceMs(300)
        val sid = hostSession()
        // A turn started from the computer, which ends as round 1 with a reply of its own.
        host.dispatch("电脑上先问的", sid)
        waitUntil(20_000) { idle(sid) }
        Outbox.start(app)
        // Ends the Outbox worker so the queued item has to be picked up again.
        net.endOutboxWorker()
        // Empty text with one attachment is still sent.
        Outbox.add(app, "", sessionId = sid, attachments = listOf("uploads/cat.png"))
        // The reply fetched after the send is the one to it, not the earlier one to the computer.
        waitUntil(20_000) { PetHistory.all(app).any { it.role == PetHistory.ROLE_PET } }
        // Only one pet row is kept, and it answers round 2, so the computer's earlier reply is not
        // taken as this send's answer.
        val kept = PetHistory.all(app).single { it.role == PetHistory.ROLE_PET }.text
        assertTrue(kept, kept.startsWith("收到第 2"))
    }

    @Test
    fun runRowStopsTheTurnOnThePageAndTheHost() {
        val page = open().get()
        send(page, "说一段长一点的话，好让它来得及停")
        // Stopping only makes sense once the turn has started to stream.
        waitUntil { page.adapter.live.isNotBlank() }
        page.findViewById<View>(R.id.chatRun).performClick()
        assertEquals(View.GONE, page.findViewById<View>(R.id.chatRun).visibility)
        // Stopping hides the run row right away and appends a stop note.
        assertTrue(PetHistory.all(page).last().let { it.isNote && it.text == "已停止" })
        val sid = PetSettings.chatSession(page)
        waitUntil { PetHistory.all(page).any { it.role == PetHistory.ROLE_PET && it.seq > 0 } }
        // The host's turn ended too, not only the page's view of it.
        assertTrue(idle(sid))
        val kept = PetHistory.all(page).single { it.role == PetHistory.ROLE_PET }.text
        // A complete reply ends with its character count, so a stopped reply must not.
        assertFalse(kept, kept.endsWith("个字。"))
    }

    /**
     * Counts cached mp3 clips; returns 0 when the cache directory does not exist.
     */
    private fun ttsFiles() = File(app.cacheDir, "tts-cache").listFiles()?.count { it.name.endsWith(".mp3") } ?: 0

    @Test
    fun pageSpeaksWhileInFrontAndHandsAnUnfinishedTurnToThePet() {
        hostSession()
        val page = open().get()
        send(page, "在前面念，一句接着一句，念完整段话才算念完")
        waitUntil(20_000) { PetHistory.all(page).any { it.role == PetHistory.ROLE_PET && net.playedWhole(it.text) } }
        // Two or more played pieces show the page spoke the reply in parts.
        assertTrue(net.played.toString(), net.played.size >= 2)
        page.finish()

        // Left mid-turn on a session with an earlier reply: ChatWatch hands the whole new reply to the pet.
        File(app.cacheDir, "tts-cache").deleteRecursively()
        // The pet must already be running to take over speaking.
        val pet = Robolectric.buildService(FloatingPetService::class.java, Intent().setAction("com.tellalor.pet.action.START")).create().startCommand(0, 1)
        val text = "离开以后桌宠接着念，这一句比上一句长很多很多"
        val second = open()
        send(second.get(), text)
        // Pausing mid-turn is what hands the reply to the pet.
        second.pause()
        // Picks the pet's overlay by its root id rather than by position.
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.first { it.id == R.id.petRoot }
        val bubble = (overlay as ViewGroup).getChildAt(0) as TextView
        waitUntil(20_000) { "「$text」" in bubble.text && ttsFiles() > 0 }
        // The paused page has released its own speaker.
        assertNull(second.get().tts)
        // Coming back stops the watch long before it would end by itself.
        second.resume()
        // The watch runs on a thread named pet-chatwatch, and it must be gone within 3_000 of
        // resuming.
        waitUntil(3_000) { Thread.getAllStackTraces().keys.none { it.name == "pet-chatwatch" } }
        // The whole reply reached the pet (not only what went past the earlier reply's length), kept once.
        val reply = PetHistory.all(app).single { it.role == PetHistory.ROLE_PET && "「$text」" in it.text }.text
        assertEquals(reply, bubble.text.toString())
        pet.destroy()
    }

    @Test
    fun petRowsShowTheHostsHtmlPanelAndPlainTextUnderIt() {
        val controller = open()
        val page = controller.get()
        // Markdown in the sent text comes back in the host's reply.
        send(page, "要 **加粗** 的字")
        val list = page.findViewById<ListView>(R.id.historyList)
        // A pet row's rendered panel is a WebView at child 1 of its itemBubble; this returns the
        // first one found.
        fun panel() = (0 until list.childCount).mapNotNull { (list.getChildAt(it).findViewById<ViewGroup>(R.id.itemBubble)).getChildAt(1) as? WebView }.firstOrNull()
        waitUntil(20_000) { panel() != null }
        val web = panel()!!
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<strong>加粗</strong>"))
        val plain = (web.parent as ViewGroup).findViewById<TextView>(R.id.itemText)
        // While the panel shows, the plain TextView under it is hidden but still holds the reply
        // with the markup stripped.
        assertEquals(View.GONE, plain.visibility)
        assertTrue(plain.text.toString().contains("「要 加粗 的字」"))
        controller.pause().stop().destroy()
        // Destroying the page detaches the WebView from its row.
        assertNull(web.parent)
    }
}
