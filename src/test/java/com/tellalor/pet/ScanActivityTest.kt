package com.tellalor.pet

import android.app.Activity
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import android.content.DialogInterface

/** The scan page's paste way out: types [text] into its dialog and confirms. */
fun paste(activity: Activity, text: String) {
    // findText compares a TextView's whole text, so the label must match exactly; the !! fails the
    // test when no such view is shown.
    findText(activity.window.decorView, "粘贴链接")!!.performClick()
    // The click is expected to show an AlertDialog whose content view is the EditText filled on
    // the next line.
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
    (shadowOf(dialog).view as EditText).setText(text)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
}

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    /**
     * paired = false keeps TestHost from saving the host's address and token, so each test begins
     * with nothing configured.
     */
    @get:Rule val net = TestHost(paired = false)

    @Test
    fun pastedPairLinkIsVerifiedAndSaved() {
        val activity = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        paste(activity, net.host.pairLink())
        waitUntil { shadowOf(activity).resultCode == Activity.RESULT_OK }
        val cfg = PetSettings.load(activity)
        assertEquals(net.host.baseUrl(), cfg.baseUrl)
        assertEquals(net.host.token(), cfg.token)
    }

    @Test
    fun wrongTokenUnparseableOrUnreachableSavesNothing() {
        val activity = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        val root = activity.window.decorView
        paste(activity, net.host.baseUrl() + "?k=wrongtoken999")
        // The pasted link reaches the live host but carries a token the host rejects, so the 401
        // path is taken.
        waitUntil { findText(root, "✗ 验证失败：HTTP 401（令牌不对）") != null }
        assertNotNull(findText(root, "没有写入配置，重新扫码或粘贴链接就好"))
        paste(activity, "随便一句话")
        waitUntil { findText(root, "✗ 验证失败：二维码内容认不出（既不是配对链接也不是令牌）") != null }
        // Stopping the host makes the valid pair link pasted next unreachable.
        net.host.stop()
        paste(activity, net.host.pairLink())
        waitUntil { findText(root, "确认电脑端在运行，再重新扫码或粘贴链接") != null }
        // After three failed pastes the saved settings must still not be ready.
        assertFalse(PetSettings.load(RuntimeEnvironment.getApplication()).ready)
    }

    @Test
    fun pairPayloadForms() {
        // 链接（k= 或 token=）、JSON、只有令牌（沿用已存地址）；中转前缀留在地址里
        assertEquals("http://192.168.1.5:8787/pet-voice/" to "tok12345",
            PetConfig.parsePairPayload("http://192.168.1.5:8787/pet-voice/?k=tok12345"))
        assertEquals("https://desk.example/relay/r1/pet-voice/" to "tok12345",
            PetConfig.parsePairPayload("https://desk.example/relay/r1/pet-voice/?token=tok12345"))
        assertTrue(PetClient { PetConfig("https://desk.example/relay/r1/pet-voice/", "t") }.viaRelay())
        assertFalse(PetClient { PetConfig(net.host.baseUrl(), "t") }.viaRelay())
        // The JSON form is expected to gain https and the /pet-voice/ mount around the bare host
        // and port.
        assertEquals("https://10.0.0.2:8787/pet-voice/" to "abc",
            PetConfig.parsePairPayload("""{"host":"10.0.0.2:8787","k":"abc"}"""))
        assertEquals(net.host.baseUrl() to "tok12345", PetConfig.parsePairPayload("tok12345", net.host.baseUrl()))
        assertNull(PetConfig.parsePairPayload("tok12345"))
        // A bare token is refused when it is the five-letter short, even with a saved address,
        // while the eight-character tok12345 passes.
        assertNull(PetConfig.parsePairPayload("short", net.host.baseUrl()))
        assertNull(PetConfig.parsePairPayload("""{"host":"10.0.0.2"}"""))
    }
}
