package com.tellalor.pet

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val net = TestHost(paired = false)

    @Test
    fun unpairedPanelShowsWakeNameAndScanButton() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("大肥鱼 · 未绑定", activity.findViewById<TextView>(R.id.statusTitle).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scanBtn).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.launchBtn).visibility)
    }
}
