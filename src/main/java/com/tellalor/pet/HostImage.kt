/*
 * Loads a bitmap for a path and hands it to a callback on the main thread. A path naming an
 * existing, non-empty local file is decoded directly; any other path is fetched from the host API
 * into a disk cache and decoded from there. Decoded bitmaps go into a memory cache keyed by path
 * and size, and concurrent loads of the same key share one background job. load returns the key
 * that cancel takes, and a cancelled key's late result is neither cached nor delivered.
 */
package com.tellalor.pet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * 把图片加载到宠物气泡里：本机绝对路径的文件直接解码；其余一律当宿主路径，带 Cookie 拉 GET <apiBase>file?path=...。
 *
 * 缓存两层：内存 LruCache(10MB) + 磁盘 filesDir/hostimg/<sha1>，上限 64MB，超了删最旧。
 * 异步：两线程的线程池；回调回主线程，拿不到图就给 null。
 *
 * 同一 key 并发请求只拉一次，回调合并。
 */
internal object HostImage {

    private val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "host-image") }
    /** 正在等的回调；同路径并发请求只发一次，回来一起喂。 */
    private val pending = ConcurrentHashMap<String, MutableList<(Bitmap?) -> Unit>>()
    /** 被 [cancel] 撤掉的请求。 */
    private val cancelled = ConcurrentHashMap<String, Boolean>()

    /**
     * The budget is in kilobytes: 10 * 1024 KB is 10 MB, and sizeOf reports each bitmap in KB with
     * a floor of 1, so even a tiny bitmap counts toward eviction.
     */
    private val memory = object : LruCache<String, Bitmap>(10 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = maxOf(value.byteCount / 1024, 1)
    }

    /** 同步取内存缓存，没有返 null。 */
    fun peek(path: String, maxPx: Int): Bitmap? = memory[keyOf(path, maxPx)]

    /**
     * @param path 宿主上的路径，或本机绝对路径。
     * @param maxPx 解码时经 inSampleSize 缩小，长边仍不小于此值。
     * @return 返 `key` 供 [cancel] 配对。
     */
    fun load(context: Context, path: String, maxPx: Int, onDone: (Bitmap?) -> Unit): String {
        val key = keyOf(path, maxPx)
        cancelled.remove(key)
        // A memory hit still posts the callback rather than calling it inline, so the caller gets
        // its result after load has returned, and the key is returned without creating a pending
        // entry.
        memory[key]?.let { b -> main.post { onDone(b) }; return key }
        val app = context.applicationContext
        // pending 合并——同一路径正在拉时只挂回调不发新单。
        var joined = false
        // compute runs atomically per key, so only the first caller finds no list and goes on to
        // start the job; later callers only append their callback and return early.
        pending.compute(key) { _, v ->
            joined = v != null
            val list = v ?: mutableListOf()
            list += onDone
            list
        }
        if (joined) return key
        pool.execute {
            // Any exception from disk, network or decoding becomes null, which is what the
            // callbacks then receive.
            val big = runCatching { obtain(app, path, maxPx) }.getOrNull()
            // 拉图途中被撤单——不留内存尸体。
            if (cancelled.remove(key) != null) { pending.remove(key); return@execute }
            if (big != null) memory.put(key, big)
            // The callback list is removed before posting, so a load arriving after this point
            // starts afresh, normally hitting the memory entry just stored.
            val cbs = pending.remove(key) ?: emptyList()
            main.post { cbs.forEach { it(big) } }
        }
        return key
    }

    /** 撤单：迟到的结果不进缓存，回调也不再调。 */
    fun cancel(key: String) {
        // Setting the flag before dropping the callbacks lets an in-flight job notice the
        // cancellation when it finishes and discard its bitmap.
        cancelled[key] = true
        pending.remove(key)
    }

    private fun keyOf(path: String, maxPx: Int): String = "$path\u0000$maxPx"

    /**
     * 在线程池里跑，做磁盘/网络。拿不到返 null。
     */
    private fun obtain(app: Context, path: String, maxPx: Int): Bitmap? {
        val f = File(path)
        // A local file skips the settings check, the disk cache and the TTL, and is never written
        // to the cache directory.
        if (f.isAbsolute && f.isFile && f.length() > 0) return decode(f, maxPx)
        val cfg = PetSettings.load(app)
        if (!cfg.ready) return null
        val dest = diskFile(app, path)
        // A cached file younger than TTL_MS is reused; an older one is fetched again and replaced.
        if (dest.isFile && dest.length() > 0 && System.currentTimeMillis() - dest.lastModified() < TTL_MS) {
            return decode(dest, maxPx)
        }
        if (!fetch(cfg, path, dest)) return null
        return decode(dest, maxPx)
    }

    private fun diskFile(app: Context, path: String): File {
        val dir = File(app.filesDir, "hostimg")
        if (!dir.isDirectory) dir.mkdirs()
        // The name hashes only the path, so loads with different maxPx share one disk file and
        // differ only in decoding.
        return File(dir, sha1(path))
    }

    /** 带 Cookie 拉 GET <apiBase>file?path=<urlencoded> → dest。2xx 且 body 不超 12MB 才写盘。 */
    private fun fetch(cfg: PetConfig, path: String, dest: File): Boolean {
        val encoded = runCatching { URLEncoder.encode(path, "UTF-8") }.getOrNull() ?: return false
        val tmp = File(dest.absolutePath + ".tmp")
        val conn = runCatching {
            val url = URL(cfg.apiBase + "file?path=" + encoded)
            (url.openConnection() as HttpURLConnection)
        }.getOrElse { tmp.delete(); return false }
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 8_000
            conn.readTimeout = 20_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Cookie", cfg.cookieHeader)
            conn.setRequestProperty("User-Agent", "WhalePet/1.0.0 (Android ${Build.VERSION.SDK_INT})")
            conn.setRequestProperty("X-Pet-Device", PetClient.deviceName())
            conn.setRequestProperty("X-Pet-Device-Id", PetClient.deviceId())
            val code = conn.responseCode
            if (code !in 200..299) return false
            // A server that sends no length reports -1 here, which passes; the byte count in the
            // read loop still enforces the cap.
            if (conn.contentLengthLong > MAX_BYTES) return false
            var total = 0L
            tmp.delete()
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf); if (n <= 0) break
                        total += n
                        if (total > MAX_BYTES) { tmp.delete(); return false }
                        out.write(buf, 0, n)
                    }
                }
            }
            if (total <= 0) { tmp.delete(); return false }
            // 先写临时文件，写完再换到正式位置——半截的文件不占着正式 key。
            dest.delete()
            // If rename fails, the bytes are copied over instead and the temporary file is
            // removed.
            if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
            // Trimming runs after every successful write, so the directory can only grow past the
            // budget by one download.
            trimDisk(dest.parentFile)
            true
        } catch (t: Throwable) {
            tmp.delete(); false
        } finally {
            conn.disconnect()
        }
    }

    /** 宽高量过 → inSampleSize 取 2 的幂，缩后长边仍不小于 maxPx → ARGB_8888。 */
    private fun decode(file: File, maxPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val longSide = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // For a 4000 px long side and maxPx 1000, sample becomes 2, then 4 (4000/4 = 1000 still
        // qualifies), and stops before 8 because 500 < 1000, giving a 1000 px long side.
        while (longSide / (sample * 2) >= maxPx) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return runCatching { BitmapFactory.decodeFile(file.absolutePath, opts) }.getOrNull()
    }

    /** 超 64MB 按 lastModified 从最旧删起，删到 32MB 以下。 */
    private fun trimDisk(dir: File?) {
        if (dir == null) return
        val files = dir.listFiles() ?: return
        val live = files.filter { it.isFile }
        var sum = live.sumOf { it.length() }
        if (sum <= DISK_BUDGET) return
        // Deletions run oldest first, and a failed delete leaves sum unchanged, so the loop moves
        // on to the next file.
        for (f in files.sortedBy { it.lastModified() }) {
            if (sum <= DISK_BUDGET / 2) break
            val len = f.length()
            if (f.delete()) sum -= len
        }
    }

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** 单图上限 12MB。 */
    private const val MAX_BYTES = 12 * 1024 * 1024

    /** 磁盘缓存 10 分钟后重新拉，年龄按 lastModified 算。 */
    private const val TTL_MS = 10 * 60 * 1000L

    private const val DISK_BUDGET = 64 * 1024 * 1024L
}
