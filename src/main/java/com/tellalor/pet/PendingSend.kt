/*
 * Keeps at most one in-flight send in private SharedPreferences under a single key, so that a send
 * cut off by process death can be queued again. begin saves the request as JSON before sending,
 * and clear removes it afterwards. recover runs at startup and moves any leftover request into
 * Outbox, then clears it. Because there is only one key, each begin overwrites whatever record was
 * already stored.
 */
package com.tellalor.pet

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * 发送前落盘，发送完成后删除。
 * 进程若在中途被杀，下次打开接住这一条，放入 Outbox。
 */
object PendingSend {
    private const val PREFS = "pet_pending"
    private const val KEY = "one"

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun begin(
        ctx: Context,
        requestId: String,
        text: String,
        sessionId: String,
        attachments: List<String>,
    ) {
        // Any JSON or prefs failure is swallowed, so a failed save never stops the send. apply
        // writes asynchronously.
        runCatching {
            val o = JSONObject()
            o.put("requestId", requestId)
            o.put("text", text)
            o.put("sessionId", sessionId)
            o.put("attachments", JSONArray(attachments))
            o.put("at", System.currentTimeMillis())
            prefs(ctx).edit().putString(KEY, o.toString()).apply()
        }
    }

    /** 仅当仍是这一条时清除，避免把别的轮误删。 */
    fun clear(ctx: Context, requestId: String) {
        runCatching {
            // The bare return exits clear itself because runCatching is inline.
            val raw = prefs(ctx).getString(KEY, null) ?: return
            val o = runCatching { JSONObject(raw) }.getOrNull() ?: return
            if (o.optString("requestId") == requestId) prefs(ctx).edit().remove(KEY).apply()
        }
    }

    /**
     * 启动时：若还有 pending 而队列里又没有这条 requestId，说明上次被杀在中途，
     * 把这一条写入 Outbox 后清除；内容为空或队列里已有时直接清除。
     */
    fun recover(ctx: Context) {
        val raw = runCatching { prefs(ctx).getString(KEY, null) }.getOrNull() ?: return
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // A record without a usable requestId is left in place, and recovery stops.
        val rid = o.optString("requestId").takeIf { it.isNotBlank() } ?: return
        val text = o.optString("text")
        val arr = o.optJSONArray("attachments")
        // Blank entries are dropped, so ["a", ""] becomes ["a"].
        val attachments = if (arr != null) {
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        } else {
            emptyList()
        }
        if (text.isBlank() && attachments.isEmpty()) {
            clear(ctx, rid)
            return
        }
        // The request is already queued, so adding it again would send it twice.
        if (Outbox.items(ctx).any { it.requestId == rid }) {
            clear(ctx, rid)
            return
        }
        Outbox.add(ctx, text, rid, o.optString("sessionId"), attachments, "进程被杀")
        Log.i("Outbox", "接住被杀那轮 ${rid.take(8)}")
        NetLog.record("outbox", 0, 0L, "接住被杀那轮 ${rid.take(8)}")
        // Clearing after the add means a crash in between leaves the record for the next start,
        // where the check above stops a duplicate.
        clear(ctx, rid)
    }
}
