/*
 * Sends every call the phone makes to the computer-side HTTP API and turns each reply into a
 * status code, body text and an optional JSON object. Most endpoints go through request(), which
 * calls open() to build the URL and headers and then applies the retry rules. The upload, speech,
 * TTS, file-download and event-stream calls use open() directly and manage their own connection.
 * All of them read settings from the config() lambda on every call, so a changed address or cookie
 * applies to the next request. The connection objects for streams are returned open, and the
 * caller must close them.
 */
package com.tellalor.pet

import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// 访问电脑端的 HTTP 客户端（HttpURLConnection）。
//
// 每个请求都带 config().cookieHeader、手机形 UA 与设备名/设备 id 头。
//
// SSE：/api/stream 是 text/event-stream。手写 line-reader 解析 event:/data:。
class PetClient(private val config: () -> PetConfig) {

    /**
     * Holds the outcome of one call. A code of 0 means no HTTP response arrived (exception or
     * retries used up), and then text is empty and json is null.
     */
    data class Result(val code: Int, val text: String, val json: JSONObject?) {
        val ok get() = code in 200..299
        /**
         * Uses the server's non-blank "error" field when the body parsed as a JSON object.
         * Otherwise it falls back to the status, so a network failure reads "HTTP 0".
         */
        fun error() = json?.optString("error")?.takeIf { it.isNotBlank() } ?: "HTTP $code"
    }

    /**
     * The repair flag only adds the X-Pet-Repair header in open(). Both state() and say() get two
     * attempts plus the extra connect retry.
     */
    fun state(repair: Boolean = false): Result = get("state", attempts = 2, repair = repair)
    fun say(since: Long): Result = get("say", mapOf("since" to since.toString()), attempts = 2)
    /**
     * Sends this phone's hashed deviceId(), so the unbind targets this handset.
     */
    fun unbind(): Result = postJson("unbind", JSONObject().put("deviceId", deviceId()))

    /**
     * The read timeout is 10 000 ms. A 4xx/5xx reply is returned at once and is never retried,
     * because only exceptions loop in request().
     */
    fun get(path: String, query: Map<String, String> = emptyMap(), attempts: Int = 1, repair: Boolean = false): Result =
        request(path, query, "GET", null, 10_000, attempts, repair)

    fun postJson(path: String, body: JSONObject): Result =
        request(path, emptyMap(), "POST", body.toString().toByteArray(Charsets.UTF_8), 10_000, 1, false)

    /** attachments 非空时才带上。 */
    fun dispatch(text: String, sessionId: String = "", requestId: String = java.util.UUID.randomUUID().toString(), attachments: List<String> = emptyList(), steer: Boolean = false): Result {
        // requestId is fixed before request() runs, so the retries use the same body and repeat
        // the same id.
        val body = JSONObject().put("text", text).put("requestId", requestId)
        if (steer) body.put("steer", true)
        if (sessionId.isNotBlank()) body.put("sessionId", sessionId)
        // An empty list leaves the key out instead of sending an empty array.
        if (attachments.isNotEmpty()) body.put("attachments", JSONArray().also { a -> attachments.forEach { a.put(it) } })
        return request("dispatch", emptyMap(), "POST", body.toString().toByteArray(Charsets.UTF_8), 10_000, 2, false)
    }

    /**
     * limit defaults to 1 here. The paged session() further down defaults to 20 and gets a single
     * attempt.
     */
    fun sessionInfo(id: String, limit: Int = 1): Result = get("session", mapOf("sessionId" to id, "limit" to limit.toString()), attempts = 2)
    fun newSession(fresh: Boolean = false): Result = postJson("new", JSONObject().put("fresh", fresh))
    fun command(text: String): Result = postJson("command", JSONObject().put("text", text))

    fun log(tag: String, msg: String): Result {
        // msg is cut to 2000 characters, and build and device details are added to each report.
        val body = JSONObject().put("tag", tag).put("msg", msg.take(2000)).put("version", BuildConfig.VERSION_NAME)
            .put("code", BuildConfig.VERSION_CODE).put("sdk", Build.VERSION.SDK_INT).put("model", Build.MODEL)
        // A config() that throws is reported as ready=false so that the log call itself still goes
        // out.
        val ready = try { config().ready } catch (e: Exception) { false }
        return postJson("log", body.put("ready", ready))
    }

    /**
     * This overload has no parameters and gets two attempts. The overload with projectId uses one
     * attempt.
     */
    fun sessions(): Result = get("sessions", attempts = 2)

    fun render(text: String): Result = postJson("render", JSONObject().put("text", text))

    fun cancel(sessionId: String): Result = postJson("cancel", JSONObject().put("sessionId", sessionId))

    fun inbox(sessionId: String): Result =
        get("inbox", mapOf("sessionId" to sessionId), attempts = 2)

    fun inboxAction(sessionId: String, action: String, id: String): Result =
        postJson("inbox", JSONObject().put("sessionId", sessionId).put("action", action).put("id", id))

    fun goals(sessionId: String): Result =
        get("goals", mapOf("sessionId" to sessionId), attempts = 2)

    /** 下载电脑侧文件（/api/file）。失败返回 null。 */
    fun fileBytes(path: String): ByteArray? {
        // Any failure comes back as null: no base address, an I/O error, or a non-2xx status. The
        // whole body is read into memory.
        return try {
            val c = open("file", mapOf("path" to path), "GET", 15_000, false)
            try {
                // The error stream is closed without being read, so the caller cannot see the
                // server's message.
                if (c.responseCode !in 200..299) { c.errorStream?.close(); null }
                else c.inputStream.use { it.readBytes() }
            } finally { runCatching { c.disconnect() } }
        } catch (e: Exception) { null }
    }

    fun bind(sessionId: String): Result =
        postJson("bind", JSONObject().put("sessionId", sessionId))

    /** 工作区列表 */
    fun workspaces(): Result = get("workspaces")

    /** 项目列表 */
    fun projects(): Result = get("projects")

    /** 项目下的会话列表（分页） */
    fun sessions(projectId: String, limit: Int = 20, before: Long? = null): Result {
        // A before value that is null, 0 or negative is left out, so the server gets the first
        // page.
        val params = mutableMapOf("projectId" to projectId, "limit" to limit.toString())
        if (before != null && before > 0) params["before"] = before.toString()
        return get("sessions", params)
    }

    /** 会话详情（分页） */
    fun session(id: String, limit: Int = 20, before: Long? = null, only: String? = null): Result {
        // The same paging rule as sessions(projectId): before is sent only when positive, and only
        // is sent only when non-blank.
        val params = mutableMapOf<String, String>("sessionId" to id, "limit" to limit.toString())
        if (before != null && before > 0) params["before"] = before.toString()
        if (only != null && only.isNotBlank()) params["only"] = only
        return get("session", params)
    }

    /** 目标操作；objective 非空白时才带上。 */
    fun goalAction(sessionId: String, action: String, id: String, revision: Int, objective: String? = null): Result {
        // revision always goes into the body. For example, goalAction(s, "done", g, 3) sends
        // revision 3 with no objective.
        val body = JSONObject().put("sessionId", sessionId).put("action", action).put("id", id).put("revision", revision)
        if (objective != null && objective.isNotBlank()) body.put("objective", objective)
        return postJson("goal", body)
    }

    /** 编辑目标：action 固定为 edit。 */
    fun goalEdit(sessionId: String, id: String, revision: Int, objective: String): Result =
        goalAction(sessionId, "edit", id, revision, objective)

    /** 切换工作区 */
    fun switchWorkspace(workspaceId: String): Result =
        postJson("switch", JSONObject().put("workspaceId", workspaceId))

    /** 长轮询拉最新快照。 */
    fun poll(sessionId: String, cursor: Int, waitMs: Int): Result {
        // This is one attempt with a 45 000 ms read timeout, which limits how long the held
        // request can block.
        val r = request(
            "poll",
            mapOf("sessionId" to sessionId, "cursor" to cursor.toString(), "wait" to waitMs.toString()),
            "GET", null, 45_000, 1, false
        )
        // A missing cursor, or a body that is not JSON, gives -1. NetLog.seq then gets no call.
        val cur = r.json?.optInt("cursor", -1) ?: -1
        if (cur >= 0) NetLog.seq(cur)
        return r
    }

    /** 开 SSE 连接，返回一个逐事件读取器。调用方负责 close()。 */
    fun openStream(sessionId: String, latency: TurnLatency? = null): Stream {
        // A blank sessionId sends no query string at all. The read timeout is 30 000 ms for each
        // blocking read on the stream.
        val c = open("stream", if (sessionId.isBlank()) emptyMap() else mapOf("sessionId" to sessionId), "GET", 30_000, false)
        val code = c.responseCode
        // The mark is taken after the status is known, so it also records failed connects such as
        // "http=401".
        latency?.mark("connect", "path=/api/stream http=$code")
        if (code !in 200..299) {
            val err = c.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // The connection is closed before the throw. The message holds the code and at most
            // 160 characters of the error body, for example "503 busy".
            c.disconnect(); throw IOException("$code ${err.take(160)}")
        }
        // On success the connection stays open. From here the Stream owns it and its close()
        // releases it.
        return Stream(c, BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)), latency)
    }

    /** 下载 TTS 音频到 dest；非 audio/ 响应或不足 512 字节都抛 IOException。 */
    fun downloadTts(text: String, preset: String, dest: File, raw: Boolean = true) {
        // t0 is taken before open(), so headersMs covers building the connection, connecting and
        // waiting for the status line.
        val t0 = System.nanoTime()
        val c = open(
            "tts",
            mapOf(
                "text" to text,
                "preset" to preset,
                "stream" to if (raw) "1" else "0"
            ),
            "GET",
            60_000,
            false
        )
        try {
            val code = c.responseCode
            val headersMs = (System.nanoTime() - t0) / 1_000_000
            if (code !in 200..299) {
                val err = c.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }
                throw IOException("$code ${err.orEmpty().take(160)}")
            }
            val ctype = c.contentType ?: ""
            // A 2xx reply with a type such as text/html is rejected before anything is written to
            // dest.
            if (!ctype.startsWith("audio/")) {
                throw IOException("TTS 返回的不是音频：$ctype")
            }
            dest.parentFile?.mkdirs()
            c.inputStream.use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
            // Files under 512 bytes are treated as failures. The message is just the byte count,
            // for example "37".
            if (dest.length() < 512) throw IOException("${dest.length()}")
            val totalMs = (System.nanoTime() - t0) / 1_000_000
            Log.i("PetLatency", "tts headers=${headersMs}ms body=${(totalMs - headersMs)}ms total=${totalMs}ms bytes=${dest.length()} chars=${text.length}")
        } finally {
            // Runs on both success and failure, so the connection never outlives this method.
            c.disconnect()
        }
    }

    /** 打开 TTS 音频流，调用方边读边播并负责 close()。 */
    fun openTtsStream(text: String, preset: String): TtsStream {
        val t0 = System.nanoTime()
        // This always asks for stream=1, unlike downloadTts whose raw flag can pick 0.
        val c = open("tts", mapOf("text" to text, "preset" to preset, "stream" to "1"), "GET", 60_000, false)
        try {
            val code = c.responseCode
            if (code in 200..299) {
                val ctype = c.contentType ?: ""
                if (!ctype.startsWith("audio/")) {
                    throw IOException("TTS 返回的不是音频：$ctype")
                }
                // On success the connection is deliberately not closed. TtsStream.close() must
                // release it.
                return TtsStream(c, c.inputStream, (System.nanoTime() - t0) / 1_000_000)
            }
            val err = c.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }
            throw IOException("$code ${err.orEmpty().take(160)}")
        } catch (e: Exception) {
            // The connection is closed only on a failure path, including a non-audio 2xx reply,
            // and then the same exception is rethrown.
            try { c.disconnect() } catch (_: Exception) {}
            throw e
        }
    }

    /** 送语音识别：POST 原始 wav。 */
    fun asr(wav: ByteArray): Result {
        val t0 = System.nanoTime()
        val c = open("asr", emptyMap(), "POST", 40_000, false)
        try {
            c.doOutput = true
            // Fixed-length mode sends the audio with Content-Length set to wav.size instead of
            // buffering it again. This must be set before outputStream is first used.
            c.setFixedLengthStreamingMode(wav.size)
            c.setRequestProperty("Content-Type", "audio/wav")
            c.outputStream.use { it.write(wav) }
            val code = c.responseCode
            // errorStream can be null, and then the text is empty. Any parse failure leaves json
            // null while code still holds the status.
            val txt = (if (code in 200..299) c.inputStream else c.errorStream).use { it?.readBytes()?.toString(Charsets.UTF_8) ?: "" }
            Log.i("PetLatency", "${(System.nanoTime() - t0) / 1_000_000}ms wav=${wav.size}B http=$code")
            // Only request(), asr() and the two upload methods report a 401 to AuthWatch.
            noteAuth(code)
            return Result(code, txt, toJsonOrNull(txt))
        } finally {
            c.disconnect()
        }
    }

    /** 把一张图上传到 /api/upload。 */
    fun uploadImage(bytes: ByteArray, name: String, mime: String): Result {
        val t0 = System.nanoTime()
        // The file name goes in the query string. The body is the raw image bytes with the given
        // MIME type.
        val c = open("upload", mapOf("name" to name), "POST", 60_000, false)
        try {
            c.doOutput = true
            c.setFixedLengthStreamingMode(bytes.size)
            c.setRequestProperty("Content-Type", mime)
            c.outputStream.use { it.write(bytes) }
            val code = c.responseCode
            val txt = (if (code in 200..299) c.inputStream else c.errorStream).use { it?.readBytes()?.toString(Charsets.UTF_8) ?: "" }
            val elapsed = (System.nanoTime() - t0) / 1_000_000
            // The detail is the size in KiB followed directly by the MIME type. For example, 300
            // 000 bytes of image/jpeg logs "292image/jpeg".
            NetLog.record("POST /api/upload", code, elapsed, "${bytes.size / 1024}$mime")
            noteAuth(code)
            return Result(code, txt, toJsonOrNull(txt))
        } finally {
            c.disconnect()
        }
    }

    /** 带进度回调 onProgress(0..100) 的文件上传，走 /api/upload。 */
    fun uploadMedia(file: java.io.File, name: String, mime: String, onProgress: (Int) -> Unit): Result {
        val t0 = System.nanoTime()
        val total = file.length()
        // The read timeout is 600 000 ms because the response only arrives after the whole file
        // has been streamed.
        val c = open("upload", mapOf("name" to name), "POST", 600_000, false)
        try {
            c.doOutput = true
            // The length is taken once, before reading. The loop below writes exactly what the
            // file yields.
            c.setFixedLengthStreamingMode(total)
            c.setRequestProperty("Content-Type", mime)
            c.outputStream.use { out ->
                file.inputStream().use { input ->
                    val buf = ByteArray(65536)
                    var sent = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        sent += n
                        // With total = 200 000, the first 65 536-byte chunk gives 32 and the
                        // second gives 65. An empty file never enters the loop, so onProgress is
                        // not called.
                        val pct = if (total > 0) ((sent * 100) / total).toInt() else 100
                        // Only changes are reported, so many small chunks within the same percent
                        // cause one callback.
                        if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                    }
                }
            }
            val code = c.responseCode
            val txt = (if (code in 200..299) c.inputStream else c.errorStream).use { it?.readBytes()?.toString(Charsets.UTF_8) ?: "" }
            val elapsed = (System.nanoTime() - t0) / 1_000_000
            NetLog.record("POST /api/upload", code, elapsed, "${total / 1024}$mime")
            noteAuth(code)
            return Result(code, txt, toJsonOrNull(txt))
        } finally {
            c.disconnect()
        }
    }

    fun viaRelay(): Boolean {
        // True when the configured base URL contains the relay prefix as its own path segment. A
        // config() that throws counts as false.
        return try { "/${PetSettings.RELAY_PREFIX}/" in config().baseUrl } catch (_: Exception) { false }
    }

    fun update(): Result = get("update")

    /**
     * 把 apk 等大文件流式落盘到 dest，不进内存。地址取 baseUrl 去掉 /pet-voice 之后的挂载点再拼 path。
     * 返回写入字节数；没写入任何字节时删掉 dest 并返回 0；HTTP 非 2xx 抛 IOException。
     */
    fun downloadTo(path: String, dest: java.io.File, onProgress: ((Int) -> Unit)? = null): Long {
        val cfg = config()
        val u = URI(cfg.baseUrl)
        val apkPath = if (path.startsWith("/")) path else "/$path"
        // Keeps only the part of the base path before its last "/pet-voice". For example,
        // "/x/pet-voice" gives "/x". A path without "/pet-voice" gives "", which is the server
        // root.
        val mountBase = (u.path ?: "").trimEnd(*charArrayOf()).substringBeforeLast("/pet-voice", "")
        // Builds the URL by hand, outside open(): it uses scheme and authority from baseUrl, not
        // apiBase, and sends no Accept or repair header.
        val conn = (URL("${u.scheme}://${u.rawAuthority}${mountBase}$apkPath").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 2_500
            readTimeout = 180_000
            instanceFollowRedirects = true
            setRequestProperty("Cookie", cfg.cookieHeader)
            setRequestProperty("User-Agent", "WhalePet/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.SDK_INT}; ${deviceName()})")
            setRequestProperty("X-Pet-Device", deviceName())
            setRequestProperty("X-Pet-Device-Id", deviceId())
        }
        try {
            val code = conn.responseCode
            // A 2xx is checked before dest is created, so an HTTP failure leaves no new file
            // behind.
            if (code !in 200..299) throw java.io.IOException("APK HTTP $code")
            val contentLength = conn.contentLengthLong
            dest.parentFile?.mkdirs()
            var written = 0L
            val buf = ByteArray(65536)
            conn.inputStream.use { input ->
                dest.outputStream().use { out ->
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n); written += n
                        // Progress is sent only when the server declared a length, and on every
                        // chunk rather than on change. For example, 131 072 of 1 048 576 bytes
                        // reports 12.
                        if (contentLength > 0 && onProgress != null) onProgress((written * 100 / contentLength).toInt())
                    }
                }
            }
            // An empty body deletes the created file and returns 0 instead of leaving a
            // zero-length dest.
            if (written <= 0) { dest.delete(); return 0 }
            return written
        } finally { conn.disconnect() }
    }

    private fun noteAuth(code: Int) { if (code == 401) AuthWatch.fire() }

    /**
     * Runs up to attempts tries. A SocketTimeoutException or ConnectException also gets one extra
     * try, right away, that does not count. Other exceptions wait 600 ms before the next counted
     * attempt.
     */
    private fun request(path: String, query: Map<String, String>, method: String, body: ByteArray?, readTimeoutMs: Int, attempts: Int, repair: Boolean): Result {
        var last = Result(0, "", null)
        var retriedConnect = false
        var attempt = 1
        // Trace for attempts=2 with connect failures each time: try 1 fails, try 2 runs at once,
        // then a 600 ms wait, try 3 fails, and code 0 is returned.
        while (attempt <= attempts) {
            val t0 = System.currentTimeMillis()
            try {
                val c = open(path, query, method, readTimeoutMs, repair)
                try {
                    if (body != null) {
                        c.doOutput = true
                        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // The body is written before responseCode is read, because reading the
                        // status sends the request.
                        c.outputStream.use { it.write(body) }
                    }
                    val code = c.responseCode
                    // The error stream is read on non-2xx so the server's JSON error can reach
                    // Result.error(). A missing stream gives "".
                    val txt = (if (code in 200..299) c.inputStream else c.errorStream).use { it?.readBytes()?.toString(Charsets.UTF_8) ?: "" }
                    // The detail field shows the attempt number only for retries, for example "2".
                    NetLog.record("$method /api/$path", code, System.currentTimeMillis() - t0, if (attempt > 1) "$attempt" else "")
                    noteAuth(code)
                    return Result(code, txt, toJsonOrNull(txt))
                } finally {
                    c.disconnect()
                }
            } catch (e: Exception) {
                last = Result(0, "", null)
                val connectionIssue = e is SocketTimeoutException || e is ConnectException
                val willRetry = attempt < attempts || (connectionIssue && !retriedConnect)
                NetLog.record("$method /api/$path", 0, System.currentTimeMillis() - t0, "${e.javaClass.simpleName}${if (willRetry) "" else ""}")
                // 连接类故障额外重试一次，不占 attempts 次数、不等待
                if (connectionIssue && !retriedConnect) {
                    retriedConnect = true
                    // continue skips the attempt++ below, which is how this extra try does not use
                    // up an attempt.
                    continue
                }
                if (attempt >= attempts) break
                attempt++
                try { Thread.sleep(600) } catch (_: InterruptedException) {}
            }
        }
        return last
    }

    /**
     * Every request uses the current config() at the moment it is made. The connect timeout is
     * fixed at 2 500 ms for all callers, and only the read timeout varies.
     */
    private fun open(path: String, query: Map<String, String>, method: String, readTimeoutMs: Int, repair: Boolean): HttpURLConnection {
        val cfg = config()
        val base = cfg.apiBase.trim().trimEnd('/')
        // No base address means there is nothing to call. The IOException lands in the caller's
        // error handling or the retry loop.
        if (base.isBlank()) throw IOException("还没连上电脑")
        // A path that already starts with "http" is used as the full URL. Any other path is joined
        // under apiBase with exactly one slash.
        val rel = if (path.startsWith("http")) path else {
            val api = if (path.startsWith("/")) path else "/$path"
            base + api
        }
        // Keys and values are form-encoded, so a space in text or a path becomes "+" and "&"
        // becomes "%26".
        val qs = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
        return (URL(rel + qs).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 2_500
            readTimeout = readTimeoutMs
            instanceFollowRedirects = true
            setRequestProperty("Cookie", cfg.cookieHeader)
            // This one header is used both for the JSON endpoints and for /api/stream.
            setRequestProperty("Accept", "application/json, text/event-stream")
            setRequestProperty("User-Agent", "WhalePet/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.SDK_INT}; ${deviceName()})")
            setRequestProperty("X-Pet-Device", deviceName())
            setRequestProperty("X-Pet-Device-Id", deviceId())
            // The header is present only when repair is true. Today only state(repair = true) sets
            // it.
            if (repair) setRequestProperty("X-Pet-Repair", "1")
        }
    }

    /**
     * SSE 读取器。event:<name>\ndata:<json>\n\n。没有 event 行时事件名为 `message`。
     */
    class Stream(private val conn: HttpURLConnection, private val reader: BufferedReader, private val latency: TurnLatency? = null) {
        /** 读下一个事件；null = 流结束。connection/read timeout 也抛出由调用方处理。 */
        fun nextEvent(): Pair<String, JSONObject>? {
            // Fields collect across lines until a blank line ends the event. A stream that ends in
            // the middle of an event drops the unfinished event and returns null.
            var event = ""
            val data = StringBuilder()
            while (true) {
                val line = reader.readLine() ?: return null
                // Called on every line, including heartbeats, so the marker can fire before any
                // real data arrives.
                latency?.markFirst("firstByte", "line=${line.take(24)}")
                when {
                    line.isEmpty() -> {
                        if (data.isNotEmpty()) {
                            // A data block that is not a JSON object still counts as an event,
                            // with an empty JSONObject as its payload.
                            val json = toJsonOrNull(data.toString()) ?: JSONObject()
                            return (event.ifBlank { "message" }) to json
                        }
                        // A blank line with no data, such as after a heartbeat, also clears a
                        // pending event name.
                        event = ""; data.setLength(0)
                    }
                    line.startsWith(":") -> { /* comment / heartbeat */ }
                    line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                    line.startsWith("data:") -> {
                        latency?.markFirst("firstData", "event=${event.ifBlank { "message" }}")
                        // Several data: lines in one event are joined with newlines before
                        // parsing. For example, "data:{" then "data:}" parses "{\n}".
                        if (data.isNotEmpty()) data.append('\n')
                        // trimStart removes all leading whitespace after "data:", not only a
                        // single space.
                        data.append(line.removePrefix("data:").trimStart())
                    }
                    // Unknown fields such as id: fall through the when and are ignored like
                    // retry:.
                    line.startsWith("retry:") -> { /* ignore */ }
                }
            }
        }

        fun close() {
            // The disconnect comes first, which is meant to cut off the blocking read.
            try { conn.disconnect() } catch (_: Exception) {}
            // reader 可能正被 nextEvent() 的阻塞读占着，放到后台守护线程里关，调用方立即返回。
            try {
                // The reader is closed off the calling thread, so close() returns at once even if
                // nextEvent() still holds the reader.
                Thread({ try { reader.close() } catch (_: Exception) {} }, "pet-stream-close").apply { isDaemon = true }.start()
            } catch (_: Exception) {}
        }
    }

    /** TTS 流：原始音频 InputStream 与收到响应头的耗时，调用方边到边播。 */
    class TtsStream(private val conn: HttpURLConnection, val input: java.io.InputStream, val headersMs: Long) {
        fun close() {
            // Each step has its own try, so a failed stream close still lets the disconnect run.
            try { input.close() } catch (_: Exception) {}
            try { conn.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * These helpers are used both for the headers in open() and downloadTo() and as the deviceId
     * sent by unbind().
     */
    companion object {
        /** 设备名：厂商 + 型号，最长 40 字符。 */
        fun deviceName(): String {
            val vendor = (Build.MANUFACTURER ?: "").trim()
            val model = (Build.MODEL ?: "").trim()
            // The vendor is added only when the model does not already start with it, ignoring
            // case. "Foo" + "X1" gives "Foo X1", and "Foo" + "foo X1" gives "foo X1". With both
            // blank the result is "Android".
            val base = if (model.isBlank()) { if (vendor.isBlank()) "Android" else vendor }
                       else if (vendor.isNotBlank() && !model.startsWith(vendor, true)) "$vendor $model" else model
            // Runs of whitespace become one space before the result is cut to 40 characters.
            return base.replace(Regex("\\s+"), " ").take(40)
        }

        /** 设备 id：硬件指纹的 SHA-1，取前 12 个字符。 */
        fun deviceId(): String {
            val fp = "${Build.MANUFACTURER}|${Build.MODEL}|${Build.FINGERPRINT}|${Build.DEVICE}"
            // The hash depends only on Build values, so the same build gives the same id across
            // installs and calls.
            val digest = java.security.MessageDigest.getInstance("SHA-1").digest(fp.toByteArray(Charsets.UTF_8))
            // Each byte becomes two hex digits, so 12 characters are the first 6 bytes of the
            // digest.
            return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(12)
        }
    }
}

/** 解析成 JSON 对象；空串、非对象（HTML 错误页等）返回 null。 */
fun toJsonOrNull(text: String): JSONObject? = try { JSONObject(text) } catch (_: Exception) { null }
