/*
 * Boots the launcher activity named by the app's manifest under Robolectric and lays its window
 * out at the emulated display size. It then prints every shown, non-blank text depth-first and
 * saves a PNG of the drawn window. main runs the class through JUnitCore, prints failure traces to
 * stderr and exits with 0 on success, else 1.
 */
package com.tellalor.pet

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): starts the manifest's launcher activity
 * under Robolectric, prints the texts its screen shows and writes a PNG screenshot of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // visible() attaches the window, which printTexts needs, since isShown is false for views
        // outside an attached window.
        val activity = Robolectric.buildActivity(type, launch).setup().visible().get()
        val root = activity.window.decorView
        val dm = activity.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, dm.widthPixels, dm.heightPixels)
        println("== ${type.simpleName} ==")
        printTexts(root)
        val shot = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        // Real pixels come from the class's NATIVE graphics mode.
        root.draw(Canvas(shot))
        // The start.screenshot system property overrides the path; the default is relative to the
        // working directory.
        val out = File(System.getProperty("start.screenshot", "target/start.png")).absoluteFile
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality 100 is ignored.
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }

    private fun printTexts(v: View) {
        // A hidden view ends the walk for its whole subtree.
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
