/*
 * Reports a host 401 as a "pairing needed" prompt at most once a minute and keeps a pairing flag
 * in the pet_prefs SharedPreferences. fire() works on its own and can be called from any thread.
 * remember() and pending() write and read the flag, so it survives a process restart. clear()
 * resets both the flag and the cooldown, so the next 401 after pairing again is reported at once.
 */
package com.tellalor.pet

import android.content.Context
import android.util.Log

import java.util.concurrent.atomic.AtomicLong

/**
 * 全局「鉴权失效」探测：宿主回 401 时统一提示，并记下需要重新配对的标志。
 */
object AuthWatch {

    private const val PREFS = "pet_prefs"

    /** 标志：上次确认宿主 401 之后、用户还没重新配对。 */
    private const val KEY_NEED_PAIR = "need_pair"

    /** 收到 401 时的提示回调。 */
    @Volatile var onUnauthorized: (() -> Unit)? = null

    /** 并发的多路请求不必每个都弹一条，给一个冷却。 */
    private val lastFired = AtomicLong(0)
    private const val MIN_GAP_MS = 60_000L

    fun fire() {
        val now = System.currentTimeMillis()
        val last = lastFired.get()
        if (now - last < MIN_GAP_MS) return
        // Another thread may have moved lastFired between get() and here. When that happens the
        // swap fails and this caller stays silent, so concurrent 401s give one prompt.
        if (!lastFired.compareAndSet(last, now)) return
        Log.i("PetAuth", "宿主回 401：这台手机的令牌已失效，需要重新配对")
        try { onUnauthorized?.invoke() } catch (e: Exception) {
            Log.w("PetAuth", "提示失败：${e.javaClass.simpleName}")
        }
    }

    /** 有没有待处理的失效。 */
    fun pending(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_NEED_PAIR, false)

    /** 记下失效标志——进程重启后依然记得要配对。 */
    fun remember(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_NEED_PAIR, true).apply()
    }

    /** 清掉标志，并重置提示冷却。 */
    fun clear(ctx: Context) {
        lastFired.set(0)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_NEED_PAIR, false).apply()
    }
}
