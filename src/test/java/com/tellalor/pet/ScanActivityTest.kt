package com.tellalor.pet

import android.app.Activity
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import android.content.DialogInterface

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    @get:Rule val net = TestHost(paired = false)

    private fun paste(activity: Activity, text: String) {
        findText(activity.window.decorView, "粘贴链接")!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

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
    fun wrongTokenShows401AndSavesNothing() {
        val activity = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        paste(activity, net.host.baseUrl() + "?k=wrongtoken999")
        waitUntil { findText(activity.window.decorView, "✗ 验证失败：HTTP 401（令牌不对）") != null }
        assertFalse(PetSettings.load(RuntimeEnvironment.getApplication()).ready)
        assertNotNull(findText(activity.window.decorView, "没有写入配置，重新扫码或粘贴链接就好"))
    }
}
