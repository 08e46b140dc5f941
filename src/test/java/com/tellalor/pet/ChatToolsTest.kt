/*
 * Drives HistoryActivity end to end under Robolectric, with the TestHost rule and a PetClient that
 * reads current settings. Helpers type and send text, click list rows once laid out, answer the
 * file picker with a ClipData, and wait for toasts or pet rows. Tests cover attachments and the
 * image viewer, the session picker's paging, the goal bar's revision conflict, ask chips, mic
 * recognition, slash commands, and camera and screen snaps.
 */
package com.tellalor.pet

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** The chat page's second half, each job from the page against the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class ChatToolsTest {
    @get:Rule val net = TestHost()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the client is built on first use inside a test, after the rule has been applied.
     */
    private val host by lazy { PetClient { PetSettings.load(app) } }

    /**
     * setup() runs the activity through create, start and resume so its views are live.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
    private fun send(page: HistoryActivity, text: String) {
        page.findViewById<EditText>(R.id.chatInput).setText(text)
        page.findViewById<View>(R.id.chatSend).performClick()
    }
    /**
     * Also saves the new session as the chat session, so a page opened next shows it.
     */
    private fun hostSession(): String = host.newSession(true).json!!.getString("sessionId").also { PetSettings.saveChatSession(app, it) }
    private fun petSaid(page: HistoryActivity, part: String) = PetHistory.all(page).any { it.role == PetHistory.ROLE_PET && part in it.text }
    private fun toast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /** Clicks the laid-out row of [list] that shows [title]. */
    private fun clickRow(list: ListView, title: String) {
        // List rows are laid out asynchronously, so wait until one shows the title. Then click
        // with the adapter's id for that position, as a tap would.
        waitUntil { (0 until list.childCount).any { findText(list.getChildAt(it), title) != null } }
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { findText(it, title) != null }
        val pos = list.getPositionForView(row)
        list.performItemClick(row, pos, list.adapter.getItemId(pos))
    }

    private fun pickResult(page: HistoryActivity, vararg files: File) {
        page.findViewById<View>(R.id.chatAttach).performClick()
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The first file becomes the clip's first item and the rest are added after it, matching a
        // multi-select result.
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    @Test
    fun pickedImageAndVideoGoThroughTheTrayAsAttachmentsAndOpenInTheViewer() {
        // Registers the extensions so the page can tell image from video by file name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val dir = Files.createTempDirectory("pick").toFile()
        val png = File(dir, "cat.png").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val mp4 = File(dir, "clip.mp4").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
        val page = open()
        val tray = page.findViewById<LinearLayout>(R.id.chatTray)
        pickResult(page, png, mp4)
        waitUntil { tray.childCount == 2 }
        pickResult(page, File(dir, "drop.png").apply { writeBytes(ByteArray(100) { 1 }) })
        waitUntil { tray.childCount == 3 }
        // Tapping the third tray chip removes it, leaving the two files that are sent.
        tray.getChildAt(2).performClick()
        assertEquals(2, tray.childCount)
        send(page, "看看这两个")
        // The row written before the host gave its session shows once the host's page is merged.
        waitUntil(20_000) { petSaid(page, "附件 2 个") && PetHistory.all(page).any { it.isMe } }
        val me = PetHistory.all(page).first { it.isMe }
        assertEquals(setOf("cat.png", "clip.mp4"), me.atts.map { File(it.host).name }.toSet())
        // Each attachment has a local copy on disk, and it counts as video exactly when its host
        // name ends in .mp4.
        assertTrue(me.atts.all { File(it.local).isFile && it.isVideo() == it.host.endsWith(".mp4") })
        assertTrue(petSaid(page, "cat.png") && petSaid(page, "clip.mp4"))
        // A tap on the row's image opens the viewer on that row's images.
        val list = page.findViewById<ListView>(R.id.historyList)
        // Finds the row showing two thumbnails, which is the sent message.
        val thumbs = (0 until list.childCount).map { list.getChildAt(it).findViewById<LinearLayout>(R.id.itemThumbs) }.first { it.childCount == 2 }
        (0 until 2).map { thumbs.getChildAt(it) }.first { it.contentDescription == "图片" }.performClick()
        val viewer = shadowOf(page).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, viewer.component!!.className)
        // The viewer gets only the row's image paths; the video is left out.
        assertEquals(listOf(me.atts.first { !it.isVideo() }.local), viewer.getStringArrayListExtra("paths"))
        // The host's page brings the row back with its attachments once the device has lost it.
        PetHistory.clear(app)
        val again = open()
        waitUntil { PetHistory.all(again).any { it.isMe } }
        // After local history is cleared, reopening restores the row's attachments from the host,
        // with the same host paths and kinds.
        assertEquals(me.atts.map { it.host to it.kind }.toSet(), PetHistory.all(again).first { it.isMe }.atts.map { it.host to it.kind }.toSet())
    }

    @Test
    fun pickerSwitchesToAnOlderSessionAndNewSessionStartsEmpty() {
        val page = open()
        send(page, "第一个会话里的话")
        waitUntil(20_000) { petSaid(page, "第一个会话里的话") }
        val first = PetSettings.chatSession(page)
        // Twenty more sessions, plus the one historyNew creates, give 22 in all. The first session
        // is therefore the oldest, past a first page of 20.
        repeat(20) { host.newSession(true) }
        page.findViewById<View>(R.id.historyNew).performClick()
        waitUntil { PetSettings.chatSession(page) != first && PetHistory.all(page).isEmpty() }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.historyEmpty).visibility)

        page.findViewById<View>(R.id.historySessions).performClick()
        val list = page.findViewById<ListView>(R.id.pickerList)
        val project = host.projects().json!!.getJSONArray("projects").getJSONObject(0).getString("title")
        // The picker goes from workspace to project to that project's sessions.
        clickRow(list, "workspace")
        clickRow(list, project)
        waitUntil { list.adapter.count == 20 }
        // The oldest session is on the second page, fetched when the list reaches its end.
        list.setSelection(19)
        waitUntil { list.adapter.count == 22 }
        list.setSelection(21)
        clickRow(list, "第一个会话里的话")
        waitUntil { PetSettings.chatSession(page) == first && petSaid(page, "第一个会话里的话") }
        assertEquals(View.GONE, page.findViewById<View>(R.id.pickerSheet).visibility)
        assertEquals(project, page.findViewById<TextView>(R.id.historyProject).text.toString())
        waitUntil { page.findViewById<TextView>(R.id.historySession).text.toString() == "第一个会话里的话" }
    }

    @Test
    fun goalBarActsWithTheGoalsRevisionAndReloadsWhenItIsStale() {
        val sid = hostSession()
        host.postJson("host/goal", JSONObject().put("sessionId", sid).put("objective", "把测试写完"))
        val page = open()
        val text = page.findViewById<TextView>(R.id.goalText)
        val state = page.findViewById<TextView>(R.id.goalState)
        waitUntil { text.text.toString() == "把测试写完" && state.text.toString() == "进行中" }
        page.findViewById<View>(R.id.goalAction).performClick()
        waitUntil { state.text.toString() == "已暂停" }
        // The computer resumes it meanwhile: the page's revision is stale (409).
        val g = host.goals(sid).json!!.getJSONArray("goals").getJSONObject(0)
        // Resuming on the host bumps the revision, so the page's next action carries a stale one.
        assertTrue(host.goalAction(sid, "resume", g.getString("id"), g.getInt("revision")).ok)
        page.findViewById<View>(R.id.goalAction).performClick()
        toast("目标在电脑上改过了，已刷新")
        // After the conflict toast, the page reloads and shows the host's running state.
        waitUntil { state.text.toString() == "进行中" }
        text.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        (shadowOf(dialog).view as EditText).setText("改过的目标")
        // Tapping the goal text opens an edit dialog; its positive button saves the new objective.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { text.text.toString() == "改过的目标" }
    }

    @Test
    fun askChipsAnswerTheHostAndTheAskGoes() {
        val sid = hostSession()
        host.postJson("host/ask", JSONObject().put("sessionId", sid).put("text", "要继续吗？").put("actions", JSONArray(listOf("继续", "停下"))))
        val page = open()
        val asks = page.findViewById<LinearLayout>(R.id.chatAsks)
        waitUntil { findText(asks, "停下") != null && findText(asks, "要继续吗？") != null }
        findText(asks, "继续")!!.performClick()
        waitUntil { page.findViewById<View>(R.id.chatAsksScroll).visibility == View.GONE }
        // Answering a chip consumes the ask, leaving the host's inbox for the session empty.
        assertEquals(0, host.inbox(sid).json!!.getJSONArray("items").length())
    }

    @Test
    fun micRecordingIsRecognizedIntoTheInputAndASilentMicIsTold() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Half a second of a loud tone, then silence: the recorder stops by itself after the tail.
        var n = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // 8000 loud samples, half a second at 16 kHz, then zeros. The silence lets the
                // recorder end the take itself.
                for (i in 0 until size) a[off + i] = if (n++ < 8000) (sin(n * 0.2) * 12000).toInt().toShort() else 0
                return size
            }
        })
        try {
            val page = open()
            val input = page.findViewById<EditText>(R.id.chatInput)
            page.findViewById<View>(R.id.chatMic).performClick()
            // The recognized text is placed in the input rather than sent.
            waitUntil { input.text.startsWith("听到一段") }
            // Nothing but zeros from every source: the recorder's own fault text is shown.
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean) = size
            })
            page.findViewById<View>(R.id.chatMic).performClick()
            toast(VoiceRecorder.MSG_NO_SIGNAL)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun slashCommandsAnswerAsNotes() {
        val page = open()
        send(page, "/help")
        // A slash command yields a note row that repeats the command on its first line, followed
        // by its output or error.
        waitUntil { PetHistory.all(page).any { it.isNote && it.text.startsWith("/help\n可用命令：") } }
        send(page, "/nope")
        waitUntil { PetHistory.all(page).any { it.isNote && it.text == "/nope\n命令没成功：unknown command /nope (see /help)" } }
    }

    @Test
    fun cameraSnapIsUploadedAndSentWithAShortText() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The snap extra makes the page launch the camera as soon as it opens.
        val page = open(Intent().putExtra(SnapCommand.EXTRA, SnapCommand.CAMERA))
        val shot = shadowOf(page).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // The thumbnail bitmap in the "data" extra is what ACTION_IMAGE_CAPTURE returns when no
        // output file is given.
        shadowOf(page).receiveResult(shot.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)))
        waitUntil(20_000) { petSaid(page, "附件 1 个：camera-") && PetHistory.all(page).any { it.isMe } }
        // The photo is sent with fixed short text and a single .jpg attachment.
        assertTrue(PetHistory.all(page).first { it.isMe }.let { it.text == "我拍了张照片" && it.atts.single().host.endsWith(".jpg") })
    }

    @Test
    fun screenSnapAsksForConsentAndRunsTheCaptureService() {
        val page = open(Intent().putExtra(SnapCommand.EXTRA, SnapCommand.SCREEN))
        val consent = shadowOf(page).nextStartedActivityForResult
        // A cancelled consent only shows a toast, and no service is started.
        shadowOf(page).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        toast("没给截屏授权")
        // A grant the system cannot turn into a projection: the service stops and the page says so.
        shadowOf(page).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        val start = shadowOf(page).nextStartedService
        assertEquals(SnapService::class.java.name, start.component!!.className)
        // A grant with an empty Intent cannot yield a projection, so the service stops itself and
        // the page shows the failure toast.
        val service = Robolectric.buildService(SnapService::class.java, start).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        toast("截屏没成功")
    }
}
