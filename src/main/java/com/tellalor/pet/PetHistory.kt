/*
 * Keeps the pet screen's chat log as one JSON array string in SharedPreferences, using short keys:
 * r (role), t (text), ts, s (session id), q (host sequence) and a (attachments with h, l, k). Each
 * change reads the whole array under the shared lock, edits it, and writes it back with apply().
 * append stores local messages without q. mergeHost later folds host pages in by sequence number
 * and gives matching pending local rows their q. all, recent and oldestSeq read rows back,
 * filtered to the session from PetSettings.chatSession. The stored array is capped at MAX entries
 * by dropping the oldest.
 */
package com.tellalor.pet

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 宠物页聊天的本地历史，以 JSON 数组存在 SharedPreferences 里。
 */
object PetHistory {
    private const val FILE = "pet_history"
    private const val KEY = "items"

    /** 本地持久化上限。 */
    const val MAX = 200
    const val ROLE_ME = "me"
    const val ROLE_PET = "pet"
    const val ROLE_NOTE = "note"

    /**
     * Serialises every read-modify-write of the stored array within this process, so two
     * concurrent appends or merges can't each write back a copy that lacks the other's row.
     */
    private val lock = Any()

    /** 图片/视频附件：host 为远端地址；local 为本机路径，有则优先展示 */
    data class Att(
        val host: String,
        val local: String,
        /** image | video（json 字段 k） */
        val kind: String = Att.KIND_IMAGE,
    ) {
        fun isVideo(): Boolean = kind == KIND_VIDEO

        /** 展示用地址：本机路径为空时用 host */
        val shown: String get() = local.ifBlank { host }

        companion object {
            const val KIND_IMAGE = "image"
            const val KIND_VIDEO = "video"
        }
    }

    data class Item(
        val role: String,
        val text: String,
        val ts: Long,
        /** 会话 id（json 字段 s） */
        val sid: String = "",
        val atts: List<Att> = emptyList(),
        /** host 消息序号（0=尚未对上 host 的本机消息） */
        val seq: Long = 0L,
    ) {
        val isMe: Boolean get() = role == ROLE_ME
        val isNote: Boolean get() = role == ROLE_NOTE
    }

    fun append(context: Context, role: String, text: String): Long =
        append(context, role, text, emptyList())

    /**
     * The session is taken from PetSettings.chatSession at call time.
     */
    fun append(
        context: Context,
        role: String,
        text: String,
        atts: List<Att>,
        seq: Long = 0L,
    ): Long = append(context, role, text, atts, seq, PetSettings.chatSession(context))

    /** 追加一条（超过 MAX 条时丢最旧的）。seq>0 时记下 host 序号。返回时间戳，无内容时返回 0。 */
    fun append(
        context: Context,
        role: String,
        text: String,
        atts: List<Att>,
        seq: Long,
        sid: String,
    ): Long {
        val t = text.trim()
        // Text is trimmed first, so whitespace-only text with no attachments stores nothing and
        // returns 0.
        if (t.isEmpty() && atts.isEmpty()) return 0L
        // 单条最多 2000 字
        val body = if (t.length > 2000) t.take(1999) + "…" else t
        val ts = System.currentTimeMillis()
        synchronized(lock) {
            val arr = readArray(context)
            val o = JSONObject()
                .put("r", role)
                .put("t", body)
                .put("ts", ts)
                .put("s", sid.ifBlank { PetSettings.chatSession(context) })
            // q is written only when positive; a missing q reads back as 0, meaning the row is not
            // yet matched to a host message.
            if (seq > 0L) o.put("q", seq)
            if (atts.isNotEmpty()) {
                val list = JSONArray()
                atts.forEach { a ->
                    list.put(JSONObject().put("h", a.host).put("l", a.local).put("k", a.kind))
                }
                o.put("a", list)
            }
            arr.put(o)
            // 只留最近 MAX 条
            val keep = JSONArray()
            // For example, 201 entries after the put gives start 1, so the oldest row is dropped
            // and 200 remain.
            val start = (arr.length() - MAX).coerceAtLeast(0)
            for (i in start until arr.length()) keep.put(arr.get(i))
            prefs(context).edit().putString(KEY, keep.toString()).apply()
        }
        return ts
    }

    /** 当前会话的全部消息（当前会话为空时返回全部） */
    fun all(context: Context): List<Item> {
        // A blank session turns off filtering, so rows from every session are returned.
        val sid = PetSettings.chatSession(context)
        synchronized(lock) {
            val arr = readArray(context)
            val out = ArrayList<Item>(arr.length())
            for (i in 0 until arr.length()) {
                // Non-object entries and rows with neither text nor a usable attachment are
                // skipped, so the result can be shorter than the stored array.
                val o = arr.optJSONObject(i) ?: continue
                val text = o.optString("t")
                val atts = parseAtts(o)
                if (text.isBlank() && atts.isEmpty()) continue
                val itemSid = o.optString("s")
                if (sid.isNotBlank() && itemSid != sid) continue
                out.add(
                    Item(
                        role = o.optString("r", ROLE_PET),
                        text = text,
                        ts = o.optLong("ts", 0L),
                        sid = itemSid,
                        atts = atts,
                        seq = o.optLong("q", 0L),
                    ),
                )
            }
            return out
        }
    }

    /** 最近 limit 条 */
    fun recent(context: Context, limit: Int): List<Item> {
        if (limit <= 0) return emptyList()
        val list = all(context)
        if (list.size <= limit) return list
        // For example, 250 items with limit 20 copies indices 230 to 249 into a fresh list.
        return ArrayList(list.subList(list.size - limit, list.size))
    }

    /** 把 host 的一页按 seq 合并进本地（去重），返回新增条数。older=true 时新行接在本地之前 */
    @Throws(JSONException::class)
    fun mergeHost(
        context: Context,
        sid: String,
        page: List<Item>,
        older: Boolean,
    ): Int {
        if (page.isEmpty()) return 0
        var added = 0
        synchronized(lock) {
            val arr = readArray(context)
            val objs = ArrayList<JSONObject>(arr.length() + page.size)
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { objs.add(it) }

            val inner = ArrayList<JSONObject>(page.size)
            for (item in page) {
                // Host items without a positive seq are never stored.
                if (item.seq <= 0L) continue
                val existing = objs.firstOrNull { obj -> obj.optLong("q", 0L) == item.seq }
                if (existing != null) {
                    // 已有同 seq：本地无附件时用 host 的文本覆盖
                    val stored = existing.optJSONArray("a")
                    val need = stored == null || stored.length() == 0
                    // Host text replaces the local text only when the local row has no
                    // attachments.
                    if (need && item.text.isNotBlank() && item.text != existing.optString("t")) {
                        runCatching { existing.put("t", item.text) }
                    }
                    continue
                }
                // A seq repeated within the same page is added once.
                if (inner.any { o -> o.optLong("q", 0L) == item.seq }) continue
                // 本机还没有 seq 的同一条消息：补上 seq 即可
                val localIdx = objs.indexOfLast { obj ->
                    obj.optLong("q", 0L) == 0L &&
                        obj.optString("r") == item.role &&
                        obj.optString("t") == item.text &&
                        run {
                            val s = obj.optString("s")
                            s.isBlank() || s == sid
                        }
                }
                if (localIdx >= 0) {
                    // 会话 id 回来之前写下的本机行（s 为空）顺手记上会话，不然按会话取不到它
                    runCatching { objs[localIdx].put("q", item.seq).put("s", sid) }
                    continue
                }
                val obj = JSONObject()
                    .put("r", item.role)
                    .put("t", item.text)
                    .put("ts", if (item.ts > 0L) item.ts else System.currentTimeMillis())
                    .put("s", sid)
                    .put("q", item.seq)
                if (item.atts.isNotEmpty()) {
                    val list = JSONArray()
                    item.atts.forEach { a -> list.put(JSONObject().put("h", a.host).put("l", a.local).put("k", a.kind)) }
                    obj.put("a", list)
                }
                inner.add(obj)
                added++
            }

            if (inner.isNotEmpty()) {
                val merged = ArrayList<JSONObject>(objs.size + inner.size)
                // sortWith is stable, so this placement only decides order among rows with equal
                // sort keys.
                if (older) {
                    merged.addAll(inner)
                    merged.addAll(objs)
                } else {
                    merged.addAll(objs)
                    merged.addAll(inner)
                }
                // 无 seq 的本机消息排在带 seq 的 host 行之后；带 seq 的按 seq，无 seq 的按时间
                merged.sortWith(
                    compareBy<JSONObject> { (it.optLong("q", 0L) == 0L) }
                        .thenBy {
                            if (it.optLong("q", 0L) == 0L) it.optLong("ts", 0L)
                            else it.optLong("q", 0L)
                        },
                )
                // Trimming drops from the front, so the lowest-seq host rows go first.
                val trimmed = if (merged.size > MAX) {
                    ArrayList(merged.subList(merged.size - MAX, merged.size))
                } else {
                    merged
                }
                persist(context, trimmed)
            } else {
                // Written back even when nothing was added, because existing rows may have had t,
                // q or s changed in place above.
                persist(context, objs)
            }
        }
        return added
    }

    /** 当前会话里最小的 host seq（没有则为 0） */
    fun oldestSeq(context: Context): Long {
        // Uses the same session filter as all: a blank session counts every row.
        val sid = PetSettings.chatSession(context)
        var min = 0L
        synchronized(lock) {
            val arr = readArray(context)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val itemSid = o.optString("s")
                if (sid.isNotBlank() && itemSid != sid) continue
                val q = o.optLong("q", 0L)
                if (q <= 0L) continue
                // 0 stands for "none found yet"; it can't clash with a real value because only
                // positive q reach this line.
                if (min == 0L || q < min) min = q
            }
        }
        return min
    }

    /**
     * Counts only the filtered, non-empty rows, not the stored array length.
     */
    fun count(context: Context): Int = all(context).size

    private fun parseAtts(o: JSONObject): List<Att> {
        val arr = o.optJSONArray("a") ?: return emptyList()
        if (arr.length() == 0) return emptyList()
        val list = ArrayList<Att>(arr.length())
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            val host = a.optString("h")
            val local = a.optString("l")
            // Attachments with both addresses blank are dropped; a missing k defaults to image.
            if (host.isBlank() && local.isBlank()) continue
            val kind = a.optString("k", Att.KIND_IMAGE)
            list.add(Att(host = host, local = local, kind = kind))
        }
        return list
    }

    private fun persist(context: Context, objs: List<JSONObject>) {
        val keep = JSONArray()
        objs.forEach { keep.put(it) }
        prefs(context).edit().putString(KEY, keep.toString()).apply()
    }

    fun clear(context: Context) {
        synchronized(lock) {
            // An empty array and a missing key read the same through readArray.
            prefs(context).edit().putString(KEY, "[]").apply()
        }
    }

    /** 时间标签：今天只显示时分，否则 MM-dd HH:mm */
    fun timeLabel(ts: Long): String {
        // A non-positive timestamp gives an empty label.
        if (ts <= 0L) return ""
        val now = Date()
        val d = Date(ts)
        // Both dates are formatted as yyyyMMdd in the default time zone, and the strings are
        // compared to decide whether they fall on the same calendar day. Formatters are created
        // per call rather than shared.
        val sameDay = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now) ==
            SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(d)
        val f = if (sameDay) SimpleDateFormat("HH:mm", Locale.CHINA)
        else SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        return f.format(d)
    }

    private fun readArray(context: Context): JSONArray {
        // A missing or unparseable value reads as an empty array, so the next write replaces a
        // corrupt string.
        val raw = prefs(context).getString(KEY, null) ?: return JSONArray()
        return try {
            JSONArray(raw)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * Going through applicationContext makes any Context passed in reach the same preferences
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
