/*
 * Checks under Robolectric when a boot-completed broadcast starts FloatingPetService with the
 * START action. With auto-start on, no service starts without overlay permission, none starts
 * after the main page's stop button, and none starts with a config that has only autoStart set.
 */
package com.tellalor.pet

import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @get:Rule val net = TestHost()
    private val app = RuntimeEnvironment.getApplication()

    /** 开机广播之后被叫起来的服务（没有就 null）。 */
    private fun boot(): Intent? {
        // Clearing first makes nextStartedService reflect only this broadcast.
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Broadcasts are delivered on the main looper, so it must be idled before the started
        // service is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootStartsThePetWithAutoStartAndQuitAllKeepsItDown() {
        PetSettings.save(app, PetSettings.load(app).copy(autoStart = true))
        ShadowSettings.setCanDrawOverlays(false)
        assertNull("没有悬浮窗权限", boot())
        ShadowSettings.setCanDrawOverlays(true)
        val started = boot()!!
        assertEquals(FloatingPetService::class.java.name, started.component?.className)
        assertEquals("com.tellalor.pet.action.START", started.action)
        // Driving the real stop button checks that quitting everything also switches off
        // auto-start, since the next boot starts nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.stopBtn).performClick()
        assertNull("全部退出关掉了自启", boot())
        // A fresh PetConfig with only autoStart drops everything else the earlier load held. The
        // assertion message attributes the refusal to no computer being bound.
        PetSettings.save(app, PetConfig(autoStart = true))
        assertNull("没绑定电脑", boot())
    }
}
