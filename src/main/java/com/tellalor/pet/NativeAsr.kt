/*
 * Runs one SpeechRecognizer dictation at a time in zh-CN, with partial results, and forwards its
 * callbacks to a Listener. start discards any earlier session, creates a recognizer, wires the
 * callbacks and begins listening. cancel tears the current recognizer down. A final result, an
 * error or a failed creation each ends with onEnd; cancel itself does not call it.
 */
package com.tellalor.pet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/** 系统语音识别（SpeechRecognizer）的一次听写会话；须在主线程调用。 */
class NativeAsr(private val context: Context) {
    interface Listener {
        fun onReady()
        fun onPartial(text: String)
        fun onFinal(text: String)
        fun onError(message: String, code: Int)
        /** 本次会话结束（出结果或出错之后也会来）。 */
        fun onEnd()
    }

    /**
     * The current session's recognizer, or null when none is running. Only start and cancel write
     * it.
     */
    private var recognizer: SpeechRecognizer? = null

    /**
     * Any exception from the platform check counts as "not available".
     */
    fun isAvailable(): Boolean = try { SpeechRecognizer.isRecognitionAvailable(context) } catch (_: Exception) { false }

    fun start(listener: Listener) {
        // Cancelling first means a second start replaces the earlier recognizer rather than
        // leaving two live.
        cancel()
        val sr = try { SpeechRecognizer.createSpeechRecognizer(context) } catch (_: Exception) { null }
        // A creation failure reports ERROR_CLIENT, then onEnd, the same pair the error callback
        // sends. The field stays null.
        if (sr == null) { listener.onError("系统识别不可用", SpeechRecognizer.ERROR_CLIENT); listener.onEnd(); return }
        recognizer = sr
        sr.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = listener.onReady()
            // Partials that are missing or blank are skipped, not sent as empty text.
            override fun onPartialResults(partialResults: Bundle?) { first(partialResults)?.let { listener.onPartial(it) } }
            // A final result is always delivered, as "" if missing or blank, so on success onFinal
            // comes right before onEnd.
            override fun onResults(results: Bundle?) { listener.onFinal(first(results).orEmpty()); listener.onEnd() }
            override fun onError(error: Int) { listener.onError("系统识别出错（$error）", error); listener.onEnd() }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // EXTRA_PARTIAL_RESULTS is what makes onPartialResults fire at all.
        sr.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
    }

    fun cancel() {
        val sr = recognizer ?: return
        // Nulling the field before tearing down makes a repeated cancel a no-op.
        recognizer = null
        try { sr.cancel(); sr.destroy() } catch (_: Exception) {}
    }

    /**
     * Uses the first hypothesis only. A null bundle, a missing or empty list, or blank text all
     * give null.
     */
    private fun first(b: Bundle?): String? =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }
}
