package com.tellalor.pet

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.View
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

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val net = TestHost()
    private val app get() = RuntimeEnvironment.getApplication()
    private val installer get() = app.packageManager.packageInstaller

    /** The computer publishes a package of [versionCode]; returns its bytes. */
    private fun publish(versionCode: Int): ByteArray {
        // Not a real APK, just the text package N; for 301 the name becomes 1.0.1. publishUpdate
        // records its SHA-256 for GET update.
        val bytes = "package $versionCode".toByteArray()
        val f = File.createTempFile("pet", ".apk").apply { writeBytes(bytes) }
        net.host.publishUpdate(f, versionCode, "1.0.${versionCode - 300}", "")
        return bytes
    }

    private fun panel(): MainActivity {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.findViewById<View>(R.id.moreHeader).performClick() }
    }

    private fun MainActivity.checkNow() = findViewById<View>(R.id.checkUpdateBtn).performClick()
    private fun MainActivity.shows() = findViewById<TextView>(R.id.updateState).text.toString()

    /** What the system does once a committed session ends: the session's PendingIntent with the status filled in. */
    private fun sessionEnds(sessionId: Int, result: Intent) =
        PendingIntent.getBroadcast(app, sessionId, Intent(app, InstallResultReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!.send(app, 0, result)

    private fun waitForSessions(n: Int): Int {
        // n counts every session so far, so the failure test, whose first session is expected to
        // remain, waits for 2 after its second check.
        waitUntil { installer.allSessions.size == n }
        return installer.allSessions.last().sessionId
    }

    @Test
    fun checkDownloadsVerifiesInstallsAndShowsUpdated() {
        val bytes = publish(301)
        val main = panel()
        main.checkNow()
        val id = waitForSessions(1)
        // The kept file must hold exactly the published bytes.
        val (path, code, _) = PetSettings.pendingApk(app)!!
        assertEquals(301, code)
        assertTrue(File(path).readBytes().contentEquals(bytes))
        // sessionEnds looks the PendingIntent up with FLAG_NO_CREATE, so its !! fails unless the
        // app made one for InstallResultReceiver with the session id as request code.
        sessionEnds(id, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        waitUntil { main.shows() == "已更新" }
        // Success must clear the pending record and delete the kept file.
        assertNull(PetSettings.pendingApk(app))
        assertFalse(File(path).exists())
    }

    @Test
    fun failedInstallShowsTheInstallersMessageAndTheKeptPackageInstallsOffline() {
        publish(301)
        val main = panel()
        main.checkNow()
        sessionEnds(waitForSessions(1), Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE"))
        waitUntil { main.shows() == "INSTALL_FAILED_VERSION_DOWNGRADE" }
        // 包还在：电脑关了也直接装，系统要用户确认时拉起确认页
        net.host.stop()
        main.checkNow()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_PENDING_USER_ACTION carries the confirm intent in EXTRA_INTENT, which the app is
        // expected to start.
        sessionEnds(waitForSessions(2), Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity removes one intent per call and gives null when none are left, so
        // the sequence drains every start.
        assertTrue(confirm.action in generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList())
    }

    @Test
    fun wrongChecksumDeletesTheDownload() {
        publish(301)
        // Overwriting the served file after publishing leaves the old sha256 in GET update, so the
        // download no longer matches.
        File(net.host.dataDir(), "download/pet-301.apk").writeText("changed after publishing")
        val main = panel()
        main.checkNow()
        waitUntil { main.shows() == "下载失败" }
        assertNull(PetSettings.pendingApk(app))
        // The update folder must exist yet be empty; listFiles is null for a missing folder, and
        // the !! would then fail.
        assertTrue(File(app.filesDir, "update").listFiles()!!.isEmpty())
    }

    @Test
    fun aPrimaryLinkThatFailsFallsBackToTheHostsCopy() {
        val bytes = publish(302)
        // The primary url names a file the host lacks, so it answers 404; the fallback is the
        // host-relative path of the real file.
        net.host.moveUpdate(net.host.baseUrl() + "download/gone.apk", "/pet-voice/download/pet-302.apk")
        panel().checkNow()
        waitForSessions(1)
        assertTrue(File(PetSettings.pendingApk(app)!!.first).readBytes().contentEquals(bytes))
    }

    @Test
    fun nothingNewerOrNoHost() {
        // A package of version code 300 is expected to count as nothing newer.
        publish(300)
        val main = panel()
        main.checkNow()
        waitUntil { main.shows() == "已是最新" }
        net.host.stop()
        main.checkNow()
        waitUntil { main.shows() == "连接失败" }
    }

    @Test
    fun versionRules() {
        // Parts compare as numbers, so 10 beats 9, and in these cases a missing part counts as 0.
        assertEquals(1, UpdateManager.compareVersion("1.2.10", "1.2.9"))
        assertEquals(0, UpdateManager.compareVersion("1.2", "1.2.0"))
        assertEquals(-1, UpdateManager.compareVersion("1.0.9", "1.1"))
        assertTrue(UpdateManager.pluginTooOld("1.0.0", "1.2"))
        assertFalse(UpdateManager.pluginTooOld("1.3", "1.2"))
        // An empty version on either side is not treated as too old.
        assertFalse(UpdateManager.pluginTooOld("", "1.2") || UpdateManager.pluginTooOld("1.0", ""))
    }
}
