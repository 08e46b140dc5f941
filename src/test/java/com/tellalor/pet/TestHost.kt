package com.tellalor.pet

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.nio.file.Files
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubhost.StubHost

/**
 * The stand-in computer host on 127.0.0.1 for one test, with the app paired to it or not. It also
 * drops PetSettings' cached preferences, TtsPlayer's last claimed line and Outbox's worker, which
 * would otherwise outlive the test's application (Robolectric restarts the clock that claim is timed by).
 */
class TestHost(private val paired: Boolean = true) : ExternalResource() {
    lateinit var host: StubHost

    override fun before() {
        PetSettings::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(PetSettings, null)
        TtsPlayer::class.java.getDeclaredField("lastClaimText").apply { isAccessible = true }.set(null, "")
        // The worker ends at an interrupt that finds it waiting; one that comes while it sends is lost.
        Outbox::class.java.getDeclaredField("worker").apply { isAccessible = true }.let { f ->
            (f.get(null) as Thread?)?.let { while (it.isAlive) { it.interrupt(); it.join(100) } }
            f.set(null, null)
        }
        host = StubHost.start(0, "testtoken1234", Files.createTempDirectory("host").toFile())
        if (paired) PetSettings.save(RuntimeEnvironment.getApplication(), PetConfig(baseUrl = host.baseUrl(), token = host.token()))
    }

    override fun after() = host.stop()
}

/** Runs the main looper while background threads work, until [done] holds or [ms] pass. */
fun waitUntil(ms: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** Every view below [root] that shows [text] (as a TextView's whole text). */
fun findText(root: View, text: String): TextView? {
    if (root is TextView && root.text.toString() == text) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
    return null
}
