package com.tellalor.pet

import android.content.Intent
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingPetServiceTest {
    private fun start() = Robolectric.buildService(FloatingPetService::class.java,
        Intent().setAction("com.tellalor.pet.action.START")).create().startCommand(0, 1)

    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(
        RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).views

    @Test
    fun startShowsThePetWindowAndStopRemovesIt() {
        val controller = start()
        assertTrue(FloatingPetService.alive)
        assertEquals(1, windows().size)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        controller.get().onStartCommand(Intent().setAction("com.tellalor.pet.action.STOP"), 0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertFalse(FloatingPetService.alive)
        assertEquals(0, windows().size)
    }
}
