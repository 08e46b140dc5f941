/*
 * Records when the resident engine stopped and reports how much quiet time is left. A recorder
 * should wait pendingMs() before opening the microphone.
 */
package com.tellalor.pet

import android.os.SystemClock

/**
 * 麦克风交接：靠 [engineStopped] 记录常驻引擎刚停的时刻，[pendingMs] 报告还需静默等待多久，
 * 以免下一路录音在前一路释放前就开启。
 */
object MicHandover {

    const val SETTLE_MS = 160L

    @Volatile private var allowedAt = 0L

    /** 常驻引擎停止时调用：记录"此刻之后静默一段才允许别人开麦克风"。 */
    fun engineStopped() {
        allowedAt = SystemClock.elapsedRealtime() + SETTLE_MS
    }

    /** 距可以安全开麦克风还需等多久（0 = 已空）。 */
    fun pendingMs(): Long {
        val wait = allowedAt - SystemClock.elapsedRealtime()
        // The result is clamped at zero, so callers can pass it straight to a delay.
        return if (wait > 0) wait else 0L
    }
}
