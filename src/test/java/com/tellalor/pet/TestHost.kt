package com.tellalor.pet

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubhost.StubHost

/**
 * The stand-in computer host on 127.0.0.1 for one test, with the app paired to it or not. It also
 * drops PetSettings' cached preferences, TtsPlayer's last claimed line and Outbox's worker, which
 * would otherwise outlive the test's application (Robolectric restarts the clock that claim is timed by).
 */
class TestHost(private val paired: Boolean = true) : ExternalResource() {
    lateinit var host: StubHost
    /** The texts the app's players started, in order. */
    val played = CopyOnWriteArrayList<String>()
    private val started = Collections.newSetFromMap(IdentityHashMap<MediaPlayer, Boolean>())

    override fun before() {
        // Robolectric's players play each source for 300 ms. A player that starts notes its text: a file
        // by TtsPlayer's cache name for a text the stand-in was asked to speak, a stream by the last one
        // asked for as a stream.
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            ShadowMediaPlayer.MediaInfo(300, 0).apply { textOf(ds)?.let { t -> scheduleEventAtOffset(1) { mp, _ -> if (started.add(mp)) played += t } } }
        }
        PetSettings::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(PetSettings, null)
        TtsPlayer::class.java.getDeclaredField("lastClaimText").apply { isAccessible = true }.set(null, "")
        // The worker ends at an interrupt that finds it waiting; one that comes while it sends is lost.
        endOutboxWorker()
        outboxWorker.set(null, null)
        host = StubHost.start(0, "testtoken1234", Files.createTempDirectory("host").toFile())
        if (paired) PetSettings.save(RuntimeEnvironment.getApplication(), PetConfig(baseUrl = host.baseUrl(), token = host.token()))
    }

    override fun after() = host.stop()

    private val outboxWorker = Outbox::class.java.getDeclaredField("worker").apply { isAccessible = true }

    /** Ends Outbox's worker thread and leaves it in place, dead. */
    fun endOutboxWorker() {
        (outboxWorker.get(null) as Thread?)?.let { while (it.isAlive) { it.interrupt(); it.join(100) } }
    }

    private fun textOf(ds: DataSource): String? {
        val asked = host.ttsAsked()
        if (ds == DataSource.toDataSource("MediaDataSource")) return asked.lastOrNull { it.startsWith(StubHost.STREAM) }?.removePrefix(StubHost.STREAM)
        val app = RuntimeEnvironment.getApplication()
        val preset = PetSettings.load(app).preset
        return asked.map { it.removePrefix(StubHost.STREAM) }.firstOrNull { t ->
            ds == DataSource.toDataSource(File(app.cacheDir, "tts-cache/" + TtsPlayer.cacheKey(t, preset)).absolutePath)
        }
    }

    /** Every sentence of [text] was played once and in order (other lines, such as a filler, aside). */
    fun playedWhole(text: String) = played.filter { it in text }.joinToString("").replace(" ", "") == text.replace(" ", "")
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
