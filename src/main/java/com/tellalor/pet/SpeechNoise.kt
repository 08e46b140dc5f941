/*
 * Delegates to NativeSpeechWakeWordEngine.normalize, so echo comparison and wake-word matching
 * normalize text identically.
 */
package com.tellalor.pet

/** 比较"刚说过的话"与"听到的话"用的归一化：去空白和标点、全角转半角、转小写。 */
object SpeechNoise {
    fun normalize(text: String): String = NativeSpeechWakeWordEngine.normalize(text)
}
