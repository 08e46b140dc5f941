/*
 * Loads a frame near the one-second mark of a video file on one daemon background thread and
 * caches up to eight bitmaps by path. peek reads only the cache; load posts a cached hit directly,
 * otherwise decodes, caches a non-null result and posts it to the main looper.
 */
package com.tellalor.pet

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * 视频首帧缩略图，带 LRU 缓存。
 *
 * 取帧耗时（解封装+解码1帧），在**单后台线程**跑、命中缓存直接返回——不阻塞主线程。
 */
object VideoThumb {

    private val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "pet-vthumb").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())

    /**
     * Access order true makes every get, peek included, refresh recency; inserting a ninth entry
     * evicts the least recently used one.
     */
    private val cache = object : LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?) = size > 8
    }

    /** 命中缓存返回 Bitmap，否则 null（不触发加载）。 */
    fun peek(path: String): Bitmap? = synchronized(cache) { cache[path] }

    /** 异步取首帧（未缓存才提交后台解码），完成后回**主线程** onDone(bitmap 或 null)；已缓存直接 post 回调。 */
    fun load(path: String, onDone: (Bitmap?) -> Unit) {
        peek(path)?.let { bmp -> main.post { onDone(bmp) }; return }
        // Two loads of the same uncached path each decode, and the later result overwrites the
        // cache entry.
        pool.execute {
            val bmp = runCatching {
                MediaMetadataRetriever().run {
                    // The time is in microseconds, so this asks for 1 s; OPTION_CLOSEST_SYNC takes
                    // the nearest sync frame, and a null result is posted as null.
                    try { setDataSource(path); getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
                    finally { runCatching { release() } }
                }
            }.getOrNull()
            if (bmp != null) synchronized(cache) { cache[path] = bmp }
            main.post { onDone(bmp) }   // 失败也回调 null
        }
    }
}
