/*
 * Builds the wake word engine; create() always returns NativeSpeechWakeWordEngine.
 */
package com.tellalor.pet

import android.content.Context

/**
 * 唤醒词引擎的创建入口。
 */
object WakeWordEngines {
    fun create(context: Context): WakeWordEngine = NativeSpeechWakeWordEngine(context)
}
