/*
 * Tests the control panel, MainActivity, and the pairing and settings rules it depends on, against
 * a TestHost built unpaired. panel() saves an optional PetConfig before setup so the activity
 * reads it on create, and helpers drain the application's started-service and started-activity
 * queues so assertions see only the intents issued since the last drain. Tests cover scanning and
 * pasting a pair link, validating and saving settings, probing the host for status and feature
 * switches, usage access for home mode, hiding the pet while the panel is in front, launch
 * permissions, quitting, and the PetSettings address and feature rules.
 */
package com.tellalor.pet

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * With paired = false, a test starts with nothing saved unless it passes a config to panel or
     * saves one itself.
     */
    @get:Rule val net = TestHost(paired = false)
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The config is saved before setup, so onCreate already finds it; null leaves settings as they
     * are.
     */
    private fun panel(cfg: PetConfig? = PetConfig(net.host.baseUrl(), net.host.token())) =
        Robolectric.buildActivity(MainActivity::class.java).also { if (cfg != null) PetSettings.save(app, cfg) }.setup()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reading consumes the queue, so a call also clears intents from earlier steps.
     */
    private fun services() = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Starts the floating pet with the START action, as the panel's launch does.
     */
    private fun startPet() = Robolectric.buildService(FloatingPetService::class.java,
        Intent().setAction("com.tellalor.pet.action.START")).create().startCommand(0, 1)

    @Test
    fun unpairedPanelShowsWakeNameAndScanButton() {
        val activity = panel(null).get()
        assertEquals("大肥鱼 · 未绑定", activity.findViewById<TextView>(R.id.statusTitle).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scanBtn).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.launchBtn).visibility)
    }

    @Test
    fun scanButtonPairsAndThePanelProbesTheHost() {
        val main = panel(null).get()
        main.click(R.id.scanBtn)
        val req = shadowOf(main).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(ScanActivity::class.java, req.intent).setup().get()
        // With no camera, the scan page falls back to pasting a link.
        assertNotNull(findText(scan.window.decorView, "这台设备没有可用相机 · 用下面的粘贴链接"))
        paste(scan, net.host.pairLink())
        waitUntil { shadowOf(scan).resultCode == Activity.RESULT_OK }
        // The scan result is fed back to the panel by hand.
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, null)
        assertEquals("已绑定", toast())
        assertEquals(net.host.baseUrl(), main.text(R.id.hostInput))
        waitUntil { main.text(R.id.statusTitle) == "大肥鱼 · 已连接" }
    }

    @Test
    fun saveStoresSettingsAndRefusesPublicHttpOrMissingToken() {
        val main = panel(null).get()
        val host = main.findViewById<EditText>(R.id.hostInput)
        // A loopback address passes the address rule, so the missing token is the error reported.
        host.setText("http://127.0.0.1:${net.host.port()}")
        main.click(R.id.saveBtn)
        assertEquals("请填访问令牌", toast())
        // Plain http to a public name is refused and nothing is saved.
        host.setText("http://desk.example:8787/")
        main.click(R.id.saveBtn)
        assertEquals("地址无效：公网必须 https://，只有本机/局域网可用 http://", toast())
        assertFalse(PetSettings.load(app).ready)
        // A pair link carries both the address and the token.
        host.setText(net.host.pairLink())
        main.findViewById<Spinner>(R.id.presetSpinner).setSelection(1)
        main.findViewById<CheckBox>(R.id.wakeCheck).isChecked = true
        main.findViewById<CheckBox>(R.id.autoStartCheck).isChecked = true
        main.findViewById<EditText>(R.id.wakeNameInput).setText(" 小 鲸 ")
        main.findViewById<Spinner>(R.id.spriteSpinner).setSelection(0)
        main.click(R.id.saveBtn)
        // Preset index 1 is stored as "genki", the inner and outer spaces of the wake name are
        // removed, and sprite index 0 is stored as size 120.
        assertEquals(PetConfig(net.host.baseUrl(), net.host.token(), "genki", true, true, wakeName = "小鲸", spriteSize = 120),
            PetSettings.load(app))
        // 只改地址：令牌沿用
        host.setText("http://localhost:${net.host.port()}")
        main.click(R.id.saveBtn)
        // A bare address gets the /pet-voice/ path appended, and the saved token is kept.
        assertEquals("http://localhost:${net.host.port()}/pet-voice/" to net.host.token(),
            PetSettings.load(app).let { it.baseUrl to it.token })
        // 装扮选了就存，并告诉在跑的桌宠
        val pet = startPet()
        // Drains the START intent so only the outfit refresh is checked.
        services()
        main.findViewById<Spinner>(R.id.outfitSpinner).setSelection(2)
        waitUntil { PetSettings.load(app).outfit == "maid" }
        assertTrue("com.tellalor.pet.REFRESH_OUTFIT" in services())
        pet.destroy()
    }

    @Test
    fun probeShowsConnectedProjectTitleAndHostFeatures() {
        PetSettings.save(app, PetConfig(net.host.baseUrl(), net.host.token()))
        PetSettings.saveChatSession(app, PetClient { PetSettings.load(app) }.newSession(true).json!!.getString("sessionId"))
        net.host.setFeature("wake", false)
        net.host.setFeature("bubble", false)
        val c = panel(null)
        val main = c.get()
        // The project line shows the name of the host's data directory.
        waitUntil { main.text(R.id.statusTitle) == "大肥鱼 · 已连接" && main.text(R.id.statusProject) == net.host.dataDir().name }
        assertFalse(main.findViewById<CheckBox>(R.id.wakeCheck).isEnabled)
        // With the host's wake switch off, the checkbox is disabled and a hint says it will follow
        // the computer panel.
        assertEquals("电脑端已关 · 在电脑面板打开后跟随", main.text(R.id.wakeHint))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.wakeHint).visibility)
        assertFalse(main.findViewById<CheckBox>(R.id.bubbleCheck).isChecked)
        net.host.stop()
        // Pausing and resuming the panel triggers a new probe, which now fails.
        c.pause().resume()
        waitUntil { main.text(R.id.statusTitle) == "大肥鱼 · 未连接" }
    }

    @Test
    fun homeDisplayModeWaitsForUsageAccess() {
        val c = panel()
        val main = c.get()
        val ops = shadowOf(main.getSystemService(AppOpsManager::class.java))
        // Usage access starts denied.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), main.packageName, AppOpsManager.MODE_IGNORED)
        fun pickHome() {
            main.click(R.id.displayModeRow)
            // Item 0 of the display-mode dialog is home mode, and choosing it opens the usage
            // access settings.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            assertTrue(Settings.ACTION_USAGE_ACCESS_SETTINGS in started())
        }
        pickHome()
        c.pause().resume()
        // Returning without access shows a toast and keeps the always mode.
        assertEquals("没允许查看使用情况，先保持一直显示", toast())
        assertEquals("always", PetSettings.load(app).displayMode)
        pickHome()
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), main.packageName, AppOpsManager.MODE_ALLOWED)
        c.pause().resume()
        // Returning with access granted saves home mode.
        assertEquals("home", PetSettings.load(app).displayMode)
        assertEquals("在桌面时出现", main.text(R.id.displayModeValue))
        main.click(R.id.saveBtn)
        // Saving the form afterwards keeps home mode.
        assertEquals("home", PetSettings.load(app).displayMode)
    }

    @Test
    fun petHidesWhileThePanelIsInFrontUnlessShownInApp() {
        val pet = startPet()
        val window = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.single()
        // Forwards each queued started-service intent to the running pet, since Robolectric only
        // records them.
        fun deliver() = generateSequence { shadowOf(app).nextStartedService }.forEach { pet.get().onStartCommand(it, 0, 1) }
        val c = panel()
        deliver()
        // The panel in front hides the pet.
        assertEquals(View.GONE, window.visibility)
        c.pause(); deliver()
        assertEquals(View.VISIBLE, window.visibility)
        // The show-in-app switch applies while the panel is paused and is saved.
        c.get().findViewById<CheckBox>(R.id.inAppCheck).isChecked = true
        c.resume(); deliver()
        assertTrue(PetSettings.showInApp(app))
        assertEquals(View.VISIBLE, window.visibility)
        c.get().findViewById<CheckBox>(R.id.inAppCheck).isChecked = false
        // Unchecking it while the panel is in front hides the pet again.
        deliver()
        assertEquals(View.GONE, window.visibility)
        pet.destroy()
    }

    @Test
    fun launchAsksForOverlayMicAndNotificationsThenStartsThePet() {
        val main = panel().get()
        main.click(R.id.launchBtn)
        // Without overlay permission, the first press only asks for it.
        assertEquals("请在设置里允许大肥鱼显示在其他应用上层", toast())
        ShadowSettings.setCanDrawOverlays(true)
        main.click(R.id.launchBtn)
        val req = shadowOf(main).lastRequestedPermission
        // With overlay allowed, mic and notification permissions are requested under code 41; the
        // result is then delivered by hand.
        assertEquals(41, req.requestCode)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), req.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*req.requestedPermissions)
        main.onRequestPermissionsResult(41, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("com.tellalor.pet.action.START"), services())
        assertEquals("悬浮窗已启动", toast())
    }

    @Test
    fun quitAllStopsThePetAndAutoStart() {
        val main = panel(PetConfig(net.host.baseUrl(), net.host.token(), autoStart = true)).get()
        assertTrue(main.findViewById<CheckBox>(R.id.autoStartCheck).isChecked)
        main.click(R.id.stopBtn)
        // Quit sends STOP to the pet and turns auto-start off in both the settings and the form.
        assertEquals(listOf("com.tellalor.pet.action.STOP"), services())
        assertFalse(PetSettings.load(app).autoStart)
        assertFalse(main.findViewById<CheckBox>(R.id.autoStartCheck).isChecked)
    }

    @Test
    fun historyRowOpensTheChatPage() {
        val main = panel().get()
        main.click(R.id.historyRow)
        assertEquals(HistoryActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun micRowAsksForTheMicAndGoesOnceGranted() {
        val c = panel(null)
        val main = c.get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.permMic).visibility)
        main.click(R.id.permMic)
        // Pressing the mic row requests only RECORD_AUDIO.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        c.pause().resume()
        // After the grant and a resume, the mic row is hidden, and with no other row left so is
        // the permission box.
        assertEquals(View.GONE, main.findViewById<View>(R.id.permMic).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.permBox).visibility)
    }

    @Test
    fun addressRulesKeepHttpToLocalHosts() {
        // With no scheme, https is assumed and the path is replaced by /pet-voice/; a path already
        // ending in /pet-voice/ is kept.
        assertEquals("https://desk.example/pet-voice/", PetSettings.normalizeBase("desk.example/anything"))
        assertEquals("https://desk.example/relay/r1/pet-voice/", PetSettings.normalizeBase("https://desk.example/relay/r1/pet-voice/"))
        // http is accepted for loopback, 192.168/16, 10/8, 172.16/12 (172.20 lies inside), .lan
        // names, and fe80 or fd00 IPv6 addresses.
        for (ok in listOf("http://127.0.0.1:8787", "http://192.168.3.4", "http://10.1.2.3", "http://172.20.0.1", "http://box.lan",
                "http://[fe80::1]:8787", "http://[fd00::2]"))
            assertTrue(ok, PetSettings.normalizeBase(ok).startsWith("http://"))
        // For a public address, 172.40 (outside 172.16 to 172.31), a public name or a global IPv6
        // address, the result is the empty string.
        for (no in listOf("http://203.0.113.5", "http://172.40.0.1", "http://desk.example", "http://[2001:db8::1]"))
            assertEquals(no, "", PetSettings.normalizeBase(no))
    }

    @Test
    fun featureFlagsKeepWhatTheHostLeavesOut() {
        // A feature the host never reported counts as on.
        assertTrue(PetSettings.feature(app, "wake"))
        PetSettings.saveFeatures(app, JSONObject("""{"wake":false,"bubble":true}"""))
        assertFalse(PetSettings.feature(app, "wake"))
        // voice was never sent and stays on.
        assertTrue(PetSettings.feature(app, "bubble") && PetSettings.feature(app, "voice"))
        PetSettings.saveFeatures(app, JSONObject("""{"bubble":false}"""))
        // A later set that leaves wake out keeps the earlier false, while bubble takes its new
        // value.
        assertFalse(PetSettings.feature(app, "wake") || PetSettings.feature(app, "bubble"))
    }
}
