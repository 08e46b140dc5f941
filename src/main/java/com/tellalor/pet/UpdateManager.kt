/*
 * Finds, downloads, verifies and installs newer builds of this app. check() asks its own server
 * through PetClient first and falls back to the public channels only when that yields nothing,
 * recording the outcome in lastCheck. download() gets the APK through the client for
 * server-relative paths or over HTTP for absolute URLs, tries fallbackPath when the first source
 * gives no bytes, and checks SHA-256. install() streams the file into a PackageInstaller session
 * whose result goes to InstallResultReceiver. Check time and the pending APK record live in the
 * "pet_prefs" SharedPreferences.
 */
package com.tellalor.pet

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.util.Log

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject

class UpdateManager(private val ctx: Context, private val client: PetClient) {

    /**
     * 一次更新的描述：版本、下载路径、校验和说明。
     */
    data class Info(
        val versionCode: Int,
        val versionName: String,
        // 站内相对路径(/pet-voice/download/...)或绝对 URL，下载时由 fetch 分流。
        val path: String,
        val sha256: String,
        val size: Long,
        val notes: String,
        // 本版对插件 app 的最低版本要求(versionName)；见 pluginTooOld。
        val requiredPlugin: String = "",
        // 备用下载源：主源下不到内容时切换。
        val fallbackPath: String = "",
    )

    /**
     * 无后台时的版本来源。顺序即优先级，第一个拿到有效新版的胜出。
     */
    private val PUBLIC_CHANNELS = listOf(
        Channel(
            "https://updates.example/update/latest.json",
            "https://updates.example/update/",
        ),
    )
    /**
     * meta is the JSON endpoint; assetBase is prefixed to the file name when the meta gives no
     * url.
     */
    private data class Channel(val meta: String, val assetBase: String)

    /**
     * If the package lookup throws, a fixed fallback code is returned so version comparisons can
     * still run.
     */
    fun currentVersionCode(): Int = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    } catch (e: Exception) { 300 }

    fun currentVersionName(): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "1.0.0" }

    // 最近一次检查结果: "" 有新版 / "none" 无新版 / "error" 查不到
    @Volatile var lastCheck: String = ""
        private set
    @Volatile var lastError: String = ""
        private set

    /**
     * 取远端信息：先问自家服务器，拿不到新版再按 PUBLIC_CHANNELS 查公开源。
     */
    fun check(): Info? {
        // hostInfo() returns null both on error and when there is no newer build, so the public
        // channels are queried either way; lastCheck keeps the host's value when the public meta
        // is unreachable, e.g. host "error" then public timeout leaves "error".
        hostInfo()?.let { return it }
        return publicInfo()
    }

    // 取一份公开源版本 meta：直接 HTTP GET，非 2xx 或出错返回 null。
    private fun publicMeta(ch: Channel): JSONObject? = try {
        val conn = (URL(ch.meta).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 3_000
            readTimeout = 4_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "WhalePet/1.0.0")
            setRequestProperty("Accept", "application/json")
        }
        try {
            // The body is cut to 65536 chars before parsing, so an oversized body becomes invalid
            // JSON, throws and ends up as null in the outer catch.
            if (conn.responseCode !in 200..299) { Log.i(TAG, "${conn.responseCode}"); null }
            else JSONObject(conn.inputStream.bufferedReader().use { it.readText() }.take(65536))
        } finally {
            // Runs even when parsing throws, so the connection is released on every path.
            conn.disconnect()
        }
    } catch (e: Exception) { Log.i(TAG, "公开源不可达：${e.javaClass.simpleName}"); null }

    // 按 PUBLIC_CHANNELS 顺序取第一个拿到有效新版的通道。
    private fun publicInfo(): Info? {
        for (ch in PUBLIC_CHANNELS) {
            channelInfo(ch)?.let { return it }
        }
        return null
    }

    // 某通道信息：meta 取不到或无新版时返回 null，无新版记 lastCheck = "none"。
    private fun channelInfo(ch: Channel): Info? {
        val meta = publicMeta(ch) ?: return null
        val code = meta.optInt("versionCode", 0)
        // A meta without versionCode yields 0, which is never above a non-negative current code,
        // so it is reported as "none".
        if (code <= currentVersionCode()) { lastCheck = "none"; return null }
        val name = meta.optString("versionName")
        // With versionName "2.1" and no file field this gives "jingling-2.1.apk", appended to
        // assetBase unless url is set.
        val file = meta.optString("file").ifBlank { "jingling-$name.apk" }
        // lastCheck is cleared only once a newer build has been found.
        return Info(
            versionCode = code,
            versionName = name,
            path = meta.optString("url").ifBlank { ch.assetBase + file },
            sha256 = meta.optString("sha256"),
            size = meta.optLong("size", 0),
            notes = meta.optString("notes"),
            requiredPlugin = meta.optString("minPlugin"),
            fallbackPath = meta.optString("fallbackUrl"),
        ).also { lastCheck = "" }
    }

    /**
     * 通过自家服务器查更新。没给 url 时 path 用站内相对路径 /pet-voice/download/{file}，
     * download() 会把它交给 client 下载。
     */
    private fun hostInfo(): Info? {
        val r = client.update()
        if (!r.ok) { lastCheck = "error"; Log.i(TAG, "${r.code}"); return null }
        val j = r.json
        // A body counts as valid when ok is true or versionCode is present; ok:false without
        // versionCode is an error.
        if (j == null || (!j.optBoolean("ok", false) && !j.has("versionCode"))) {
            lastCheck = "error"; return null
        }
        val code = j.optInt("versionCode", 0)
        if (code <= currentVersionCode()) { lastCheck = "none"; return null }
        // Without url the path is built from file, e.g. "a.apk" becomes
        // "/pet-voice/download/a.apk"; since it does not start with http, fetch later hands it to
        // client.downloadTo.
        val url = j.optString("url").ifBlank { "/pet-voice/download/" + j.optString("file") }
        if (url.isBlank()) return null
        lastCheck = ""
        return Info(
            versionCode = code,
            versionName = j.optString("versionName"),
            path = url,
            sha256 = j.optString("sha256"),
            size = j.optLong("size", 0),
            notes = j.optString("notes"),
            fallbackPath = j.optString("fallbackUrl"),
        )
    }

    // 后台自动检查的节流：距上次检查超过 windowMs（默认 6 小时）才查。
    fun shouldAutoCheck(windowMs: Long = 6 * 60 * 60 * 1000L): Boolean {
        // A missing stamp reads as 0, so the first call ever returns true; only markChecked()
        // advances the stamp, so callers must call it after checking.
        val last = ctx.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).getLong(PREFS_LAST_CHECK, 0L)
        // The default window is 21,600,000 ms; a check 5 hours after the last one returns false.
        return System.currentTimeMillis() - last > windowMs
    }

    fun markChecked() {
        ctx.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).edit()
            .putLong(PREFS_LAST_CHECK, System.currentTimeMillis()).apply()
    }

    /** 下载 APK 到 files/update，下完校验 sha256，不过就删掉返回 null。
     * 已缓存且校验通过时直接返回缓存；onProgress(0-100)。 */
    fun download(info: Info, onProgress: ((Int) -> Unit)? = null): File? {
        val dir = File(ctx.filesDir, "update").apply { mkdirs() }
        // Name carries both version name and code, e.g. "jingling-2.1-210.apk", and every other
        // file in the directory is deleted next.
        val apk = File(dir, "jingling-${info.versionName}-${info.versionCode}.apk")
        // 清理旧缓存，只留目标
        dir.listFiles()?.forEach { if (it.name != apk.name) it.delete() }
        // Re-downloads when the file is missing, the expected hash differs, or no hash was given,
        // so without sha256 a cached file is never reused.
        if (!apk.exists() || info.sha256.isBlank() || sha256(apk) != info.sha256) {
            // 主源优先；下不动且给了备用源就切备用再来一次。
            var got = runCatching { fetch(info.path, info, apk, onProgress) }.getOrDefault(0L)
            // The fallback is tried only when the first attempt wrote no bytes or threw, and only
            // if it is a different path.
            if (got <= 0 && info.fallbackPath.isNotBlank() && info.fallbackPath != info.path) {
                Log.i(TAG, "主源下不动，换备用源：${hostOf(info.fallbackPath)}")
                got = fetch(info.fallbackPath, info, apk, onProgress)
            }
            // Zero bytes from both sources means failure; the partial file stays until the next
            // download() clears the directory.
            if (got <= 0) return null
            // sha256 不过：整个删，不用没校验的包
            if (info.sha256.isNotBlank() && !sha256(apk).equals(info.sha256, ignoreCase = true)) {
                Log.w(TAG, "")
                // The mismatched file is removed so cachedApk-style reuse cannot pick it up.
                apk.delete(); return null
            }
        }
        return apk
    }

    // 按来源分流：绝对 URL 直接下载，站内相对路径交给 client.downloadTo。
    // 返回落地字节数；是否换源由 download() 决定。
    private fun fetch(path: String, info: Info, dest: File, onProgress: ((Int) -> Unit)?): Long =
        if (path.startsWith("http")) downloadUrl(path, dest, onProgress)
        else client.downloadTo(path, dest, onProgress)

    /**
     * Used only for logging; an unparseable URL or one without a host gives "?".
     */
    private fun hostOf(url: String) = try { URI(url).host ?: "?" } catch (e: Exception) { "?" }

    // 绝对 URL 流式下载：自备连接，非 2xx 抛 IOException。
    private fun downloadUrl(url: String, dest: File, onProgress: ((Int) -> Unit)?): Long {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 180_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "WhalePet/1.0.0")
        }
        try {
            if (conn.responseCode !in 200..299) throw IOException("APK HTTP ${conn.responseCode}")
            // contentLengthLong is -1 when the server sends no length, and then no progress is
            // reported; with 4,000,000 total and 1,000,000 done the callback gets 25.
            val total = conn.contentLengthLong
            dest.parentFile?.mkdirs()
            val buf = ByteArray(65536); var done = 0L
            conn.inputStream.use { inp ->
                dest.outputStream().use { out ->
                    while (true) {
                        // read() returns -1 at end of stream, which ends the loop.
                        val n = inp.read(buf); if (n <= 0) break
                        out.write(buf, 0, n); done += n
                        if (total > 0) onProgress?.invoke((done * 100 / total).toInt())
                    }
                }
            }
            // An empty 2xx body returns 0, which download() treats as a failed source.
            return done
        } finally {
            conn.disconnect()
        }
    }

    /** 把事件交给 client.log 上报，失败忽略。 */
    fun report(tag: String, msg: String) {
        // Reporting never throws to the caller; any failure in client.log is dropped.
        try { client.log(tag, msg) } catch (_: Exception) {}
    }

    /** 找一个能装的缓存 APK：路径已记下、文件非空、版本比当前新。 */
    fun cachedApk(): Pair<File, Int>? {
        val prefs = ctx.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE)
        val path = prefs.getString(PREFS_PENDING_APK_PATH, "") ?: ""
        val pCode = prefs.getInt(PREFS_PENDING_APK_CODE, 0)
        // The recorded code must be above the installed one; a stale record returns null but is
        // not cleared here.
        if (path.isBlank() || pCode <= currentVersionCode()) return null
        val file = File(path)
        if (!file.isFile || file.length() <= 0) return null
        return file to pCode
    }

    fun dropCache() {
        ctx.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).edit()
            .remove(PREFS_PENDING_APK_PATH).remove(PREFS_PENDING_APK_CODE)
            .remove(PREFS_PENDING_APK_NAME).apply()
        // Clears all three pending-APK keys and every file under files/update, ignoring delete
        // errors.
        try { File(ctx.filesDir, "update").listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
    }

    /** 是否允许本应用安装未知来源应用；查不到时按允许处理。 */
    fun canInstall(): Boolean = try {
        // Any exception from the query counts as allowed.
        ctx.packageManager.canRequestPackageInstalls()
    } catch (e: Exception) { true }

    /** 跳去系统设置，给本应用开「安装未知应用」权限。 */
    fun openInstallPermission() {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a non-Activity context.
            ctx.startActivity(Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) { Log.w(TAG, "打不开安装权限页：${e.javaClass.simpleName}") }
    }

    fun install(file: File): Boolean {
        return try {
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // Limits the session to updating this app's own package.
            params.setAppPackageName(ctx.packageName)
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to disk before commit.
                    session.fsync(out)
                }
                val intent = Intent(ctx, InstallResultReceiver::class.java)
                var flags = PendingIntent.FLAG_UPDATE_CURRENT
                // From API 31 a mutability flag is required; FLAG_MUTABLE lets the installer add
                // status extras to the intent.
                if (Build.VERSION.SDK_INT >= 31) flags = flags or PendingIntent.FLAG_MUTABLE
                // Using sessionId as request code keeps each session's PendingIntent distinct
                // under FLAG_UPDATE_CURRENT.
                val pi = PendingIntent.getBroadcast(ctx, sessionId, intent, flags)
                session.commit(pi.intentSender)
            }
            // true means the session was committed, not that installation succeeded; the outcome
            // arrives later at the receiver.
            true
        } catch (e: Exception) {
            // 记下失败原因，上报并广播失败结果。
            lastError = "${e.javaClass.simpleName}: ${e.message}"
            Log.w(TAG, lastError)
            report("install-session-failed", lastError)
            sendResult("failed", e.message ?: e.javaClass.simpleName)
            false
        }
    }

    /**
     * setPackage restricts the broadcast to this app's own receivers.
     */
    private fun sendResult(status: String, message: String) {
        ctx.sendBroadcast(
            Intent(ACTION_INSTALL_RESULT)
                .setPackage(ctx.packageName)
                .putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_MESSAGE, message)
        )
    }

    private fun sha256(f: File): String {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { ins ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = ins.read(buf); if (n <= 0) break
                    md.update(buf, 0, n)
                }
            }
            // Gives 64 lowercase hex chars; on read error the result is "", which never matches a
            // non-blank expected hash.
            md.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) { "" }
    }

    companion object {
        const val ACTION_INSTALL_RESULT = "com.tellalor.pet.UPDATE_RECEIPT"
        const val EXTRA_STATUS = "status"
        const val EXTRA_MESSAGE = "message"
        private const val TAG = "PetUpdate"
        private const val PREFS_LAST_CHECK = "last_update_check"

        /**
         * 本版是否要求更新插件：required 或 pluginVersion 为空时不要求，
         * 否则插件版本低于 required 即为过旧。
         */
        fun pluginTooOld(pluginVersion: String, required: String): Boolean {
            if (required.isBlank()) return false
            if (pluginVersion.isBlank()) return false
            // "1.9" vs required "1.10" compares 9 with 10, so the plugin is too old.
            return compareVersion(pluginVersion, required) < 0
        }

        /** a<b→-1, a>b→1, 等→0。逐段按数字比，非数字段按 0。 */
        fun compareVersion(a: String, b: String): Int {
            // Missing segments count as 0, so "1.2" equals "1.2.0"; "2b" is not an integer, so
            // "1.2b" equals "1.0".
            val pa = a.split('.'); val pb = b.split('.')
            val n = maxOf(pa.size, pb.size)
            for (i in 0 until n) {
                val x = pa.getOrNull(i)?.toIntOrNull() ?: 0
                val y = pb.getOrNull(i)?.toIntOrNull() ?: 0
                if (x != y) return if (x > y) 1 else -1
            }
            return 0
        }

        // 待装缓存 APK 的记录键
        private const val PREFS_PENDING_APK_PATH = "pending_apk_path"
        private const val PREFS_PENDING_APK_CODE = "pending_apk_code"
        /**
         * path and code are read by cachedApk; all three keys are removed together by dropCache.
         */
        private const val PREFS_PENDING_APK_NAME = "pending_apk_name"
    }
}
