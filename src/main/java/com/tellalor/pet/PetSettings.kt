/*
 * Keeps the pet's connection and display settings in one private SharedPreferences file, along
 * with small runtime records: the remote say cursor, the chat session, a pinned title, probed host
 * capability flags and a pending upgrade APK. Every accessor goes through prefs(), which opens the
 * file once and then reuses it. load merges the saved list of plaintext hosts into an in-memory
 * set, and save writes that set back. A host added by rememberPlaintext therefore lasts across
 * restarts only once save runs. normalizeBase and plaintextHostAllowed both read that set, so a
 * host remembered before normalizing is accepted by the next normalize.
 */
package com.tellalor.pet

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONObject
import java.io.File

/**
 * 配置持久化（SharedPreferences）。token 属敏感凭据——仅落本机私有存储，不写日志。
 */
object PetSettings {
    private const val FILE = "pet_prefs"
    private const val K_BASE = "base_url"
    private const val K_TOKEN = "token"
    private const val K_PRESET = "preset"
    private const val K_WAKE = "wake_enabled"
    /**
     * Stored as comma-separated key=value pairs with 1 or 0 values, for example
     * "interact=1,voice=0". saveFeatures writes this string and feature parses it.
     */
    private const val K_FEAT = "host_features"   // 上次探测到的能力开关缓存
    private const val K_PINNED = "pinned_title"
    private const val K_PINNED_SESSION = "pinned_session"
    private const val K_SAY_CURSOR = "say_cursor"  // 远程 say 已播到的 seq
    private const val K_CHAT_SESSION = "chat_session"  // 宠物对话沿用的 session
    private const val K_IN_APP = "show_in_app"
    private const val K_FEAT_AT = "host_features_at"
    private const val K_BUBBLE = "bubble"            // 气泡开关
    private const val K_WAKE_NAME = "wake_name"     // 唤醒名
    private const val K_SPRITE = "sprite_size"       // 宠物显示尺寸
    private const val K_OUTFIT = "pet_outfit"        // 宠物装扮
    private const val K_DISPLAY = "display_mode"     // 显示模式，默认 always
    private const val K_PLAIN_HOSTS = "plaintext_hosts"  // 用户允许的明文 host（不含 token）
    private const val K_PENDING_APK = "pending_apk_path"
    private const val K_PENDING_CODE = "pending_apk_code"
    private const val K_PENDING_NAME = "pending_apk_name"
    /** 中转地址的路径标记：…/relay/<id>/pet-voice/ */
    const val RELAY_PREFIX = "relay"
    /**
     * Lowercase hosts without ports that may use plain http. Each change assigns a new set instead
     * of mutating the old one, so the volatile write hands other threads a complete set.
     */
    @Volatile
    private var plainHosts: Set<String> = emptySet()

    // double-checked locking：第一次访问拿到就缓存，之后读 cache 不再锁。
    @Volatile private var cached: SharedPreferences? = null

    /**
     * The second null check inside the lock stops two threads that both saw null from each opening
     * and assigning the file. applicationContext keeps the cached object from tying itself to
     * whichever caller context arrived first.
     */
    private fun prefs(context: Context): SharedPreferences =
        cached ?: synchronized(this) {
            cached ?: context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).also { cached = it }
        }

    /** 读配置（敏感 token 在内）。
     *
     *  每次 load 都把 prefs 里已保存的明文 host 合并进内存集合。 */
    fun load(context: Context): PetConfig {
        val p = prefs(context)
        // The saved value is a comma list: entries are trimmed, lowercased and blanks are dropped,
        // then unioned with the hosts already in memory. load never removes a host remembered in
        // this process. For example, " Foo.lan ,," adds only "foo.lan".
        plainHosts = plainHosts + p.getString(K_PLAIN_HOSTS, "").orEmpty()
            .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
        // Missing keys fall back to an empty base and token, preset "whale" and all toggles off.
        // Wake name, sprite size, outfit and display mode go through PetConfig's clean helpers, so
        // odd stored values are corrected on read.
        return PetConfig(
            p.getString(K_BASE, "") ?: "",
            p.getString(K_TOKEN, "") ?: "",
            p.getString(K_PRESET, "whale") ?: "whale",
            p.getBoolean(K_WAKE, false),
            p.getBoolean("auto_start", false),
            p.getBoolean(K_BUBBLE, false),
            PetConfig.cleanWakeName(p.getString(K_WAKE_NAME, "") ?: ""),
            PetConfig.cleanSpriteSize(p.getInt(K_SPRITE, PetConfig.DEFAULT_SPRITE)),
            PetConfig.cleanOutfit(p.getString(K_OUTFIT, "")),
            PetConfig.cleanDisplayMode(p.getString(K_DISPLAY, PetConfig.DEFAULT_DISPLAY_MODE)),
        )
    }

    /** 标准化 base 后保存 */
    fun save(context: Context, cfg: PetConfig) {
        // The base is stored normalized and becomes "" if its scheme or host is rejected. The
        // token is trimmed and clean helpers run again, so only cleaned values reach disk. apply()
        // writes in the background.
        prefs(context).edit()
            .putString(K_BASE, normalizeBase(cfg.baseUrl))
            .putString(K_TOKEN, cfg.token.trim())
            .putString(K_PRESET, cfg.preset)
            .putBoolean(K_WAKE, cfg.wakeEnabled)
            .putBoolean("auto_start", cfg.autoStart)
            .putBoolean(K_BUBBLE, cfg.bubble)
            .putString(K_WAKE_NAME, PetConfig.cleanWakeName(cfg.wakeName))
            .putInt(K_SPRITE, PetConfig.cleanSpriteSize(cfg.spriteSize))
            .putString(K_OUTFIT, PetConfig.cleanOutfit(cfg.outfit))
            .putString(K_DISPLAY, PetConfig.cleanDisplayMode(cfg.displayMode))
            .putString(K_PLAIN_HOSTS, plainHosts.joinToString(","))
            .apply()
        AuthWatch.clear(context)   // 新配置：清掉旧认证状态
    }

    /** 归一化：自动补 https://，保证以 /pet-voice/ 结尾 */
    fun normalizeBase(raw: String): String {
        var s = raw.trim()
        if (s.isEmpty()) return ""
        // Input without a scheme is treated as https, so a bare host never hits the plaintext
        // check below.
        if (!s.lowercase().startsWith("http://") && !s.lowercase().startsWith("https://")) s = "https://$s"
        val uri = try { Uri.parse(s) } catch (e: Exception) { return "" }
        val scheme = (uri.scheme ?: "https").lowercase()
        val authority = uri.authority ?: return ""
        // An empty return is the rejection signal that callers such as parsePairLink test for.
        if (scheme != "https" && !plaintextHostAllowed(authority)) return ""  // 非 https 仅放行本机 / 内网 / 已允许的 host
        val parts = (uri.path ?: "").trim(*charArrayOf()).split('/').filter { it.isNotEmpty() }
        // Only a leading "relay/<id>" pair survives. "/relay/ab12/anything" keeps "/relay/ab12",
        // while a lone "relay" segment or any other path is discarded.
        val prefix = if (parts.size >= 2 && parts[0] == RELAY_PREFIX) "/$RELAY_PREFIX/" + parts[1] else ""
        return "$scheme://$authority$prefix/pet-voice/"
    }

    /** 明文 http 仅允许本机 / 局域网 / 用户已允许的 host；公网必须 https。 */
    fun plaintextHostAllowed(authority: String): Boolean {
        val host = hostOf(authority)
        if (host.isEmpty()) return false
        // Hosts remembered by the user are checked first; the fixed loopback and private-network
        // patterns follow.
        if (host in plainHosts) return true
        return host == "localhost"
            || host == "127.0.0.1"
            || host == "10.0.2.2"          // Android 模拟器回环
            || host == "::1"
            || (host.contains(':') && (host.startsWith("fe80:") || host.startsWith("fc") || host.startsWith("fd")))
            || host.endsWith(".local") || host.endsWith(".lan") || host.endsWith(".home")
            || host.startsWith("192.168.") || host.startsWith("10.")
            || (host.startsWith("172.") && (host.split('.').getOrNull(1)?.toIntOrNull() ?: -1) in 16..31)
    }

    /**
     * 从配对链接解出 (base, token)。
     * base 过 [normalizeBase]；http 链接被拒时先记下其 host 再重试。parse 失败 / 缺字段返 null。
     */
    fun parsePairLink(raw: String): Pair<String, String>? {
        // The token comes from query parameter k, or else token. The whole raw link, query
        // included, goes to normalizeBase, which keeps only scheme, authority and the relay
        // prefix.
        val uri = try { Uri.parse(raw.trim()) } catch (e: Exception) { return null }
        val token = uri.getQueryParameter("k") ?: uri.getQueryParameter("token") ?: return null
        if (token.isBlank()) return null
        var base = normalizeBase(raw)
        // The retry happens only for explicit http links. Remembering the host changes the
        // in-memory set only; it is persisted on the next save.
        if (base.isEmpty() && (uri.scheme ?: "").lowercase() == "http") {
            rememberPlaintext(uri.authority ?: "")
            base = normalizeBase(raw)   // host 已加入明文集合，normalize 会放行
        }
        return if (base.isEmpty()) null else base to token.trim()
    }

    /** 当前允许明文的 host 集合 */
    fun plaintextHosts(): Set<String> = plainHosts

    /** 记下允许明文的 host（save 时随配置落盘，不含 token）。 */
    fun rememberPlaintext(authority: String) {
        val h = hostOf(authority)
        if (h.isNotEmpty()) plainHosts = plainHosts + h
    }

    /**
     * Examples: "[::1]:8080" gives "::1", and "Example.lan:80" gives "example.lan".
     */
    private fun hostOf(authority: String): String {
        val a = authority.trim()
        // bracketed IPv6：[::1]:8080 -> ::1
        if (a.startsWith("[")) return a.substringAfter('[').substringBefore(']').lowercase()
        // host:port
        return a.substringBefore(':').lowercase()
    }

    /** 已记住的标题（跟对话会话绑定） */
    fun pinnedTitle(context: Context): String =
        prefs(context).getString(K_PINNED, "") ?: ""

    /** 只有当前对话 session 没变时，才展示已记住的标题。 */
    fun pinnedTitleFor(context: Context, sessionId: String): String {
        // A blank session never shows a title. Because savePinnedTitle stores the session trimmed,
        // the comparison is between trimmed values.
        val cur = sessionId.trim()
        if (cur.isEmpty()) return ""
        val saved = prefs(context).getString(K_PINNED_SESSION, "") ?: ""
        return if (saved == cur) pinnedTitle(context) else ""
    }
    /**
     * This overload binds the title to whatever chat session is currently stored.
     */
    fun savePinnedTitle(context: Context, title: String) {
        savePinnedTitle(context, title, chatSession(context))
    }

    fun savePinnedTitle(context: Context, title: String, sessionId: String) {
        prefs(context).edit()
            .putString(K_PINNED, title.trim())
            .putString(K_PINNED_SESSION, sessionId.trim())
            .apply()
    }

    /** 远程 say 已播到的 seq。超过约 5min 的未来时钟异常值视为损坏，避免永久压住新 say。 */
    fun sayCursor(context: Context): Long {
        // A missing key reads as -1. Negative values, and values more than 300000 ms past the
        // current wall-clock time, are also reported as -1, meaning no cursor.
        val raw = prefs(context).getLong(K_SAY_CURSOR, -1L)
        return if (raw >= 0L && raw <= System.currentTimeMillis() + 5 * 60_000L) raw else -1L
    }
    fun saveSayCursor(context: Context, seq: Long) {
        // Negative values are ignored, so the -1 "none" marker is never written.
        if (seq < 0L) return
        prefs(context).edit().putLong(K_SAY_CURSOR, seq).apply()
    }

    /** 宠物对话沿用的 session。 */
    fun chatSession(context: Context): String =
        prefs(context).getString(K_CHAT_SESSION, "") ?: ""

    fun saveChatSession(context: Context, sessionId: String) {
        prefs(context).edit().putString(K_CHAT_SESSION, sessionId.trim()).apply()
    }

    fun clearChatSession(context: Context) {
        // The key is removed rather than set to "", and chatSession reads both cases as "".
        prefs(context).edit().remove(K_CHAT_SESSION).apply()
    }

    /** show_in_app 开关，默认关 */
    fun showInApp(context: Context): Boolean = prefs(context).getBoolean(K_IN_APP, false)

    fun saveShowInApp(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(K_IN_APP, on).apply()
    }

    /** 读缓存的能力开关；未探测过默认 true */
    fun feature(context: Context, key: String): Boolean {
        // With "interact=1,voice=0", feature("voice") is false. A missing key, or a flag string
        // that was never saved, gives true. Any value other than "0" also counts as true.
        val raw = prefs(context).getString(K_FEAT, "") ?: ""
        if (raw.isBlank()) return true
        for (part in raw.split(',')) {
            val kv = part.split('=', limit = 2)
            if (kv.size == 2 && kv[0] == key) return kv[1] != "0"
        }
        return true
    }

    /**
     * When the host JSON carries the flag it wins, via optBoolean. Otherwise the cached value is
     * kept, so a host that omits a flag does not reset it.
     */
    private fun featureFlag(features: JSONObject, context: Context, key: String, remoteKey: String = key, fallback: Boolean = true): Boolean =
        if (features.has(remoteKey)) features.optBoolean(remoteKey, fallback) else feature(context, key)

    /** 缓存探测到的能力开关（只传开关，非秘密） */
    fun saveFeatures(context: Context, features: JSONObject?): Boolean {
        if (features == null) return false
        // The six flags are always written in the same order, so comparing the whole string is a
        // valid change test.
        val encoded = "interact=" + (if (featureFlag(features, context, "interact")) 1 else 0) +
            ",voice=" + (if (featureFlag(features, context, "voice")) 1 else 0) +
            ",wake=" + (if (featureFlag(features, context, "wake")) 1 else 0) +
            ",continuous=" + (if (featureFlag(features, context, "continuous")) 1 else 0) +
            ",link=" + (if (featureFlag(features, context, "link")) 1 else 0) +
            ",bubble=" + (if (featureFlag(features, context, "bubble")) 1 else 0)
        // The first save also counts as a change, because nothing is stored yet. The timestamp
        // under K_FEAT_AT is updated only when something changed, and the return value tells the
        // caller whether it did.
        val changed = encoded != prefs(context).getString(K_FEAT, "")
        if (changed) {
            prefs(context).edit().putString(K_FEAT, encoded).putLong(K_FEAT_AT, System.currentTimeMillis()).apply()
        }
        return changed
    }

    /** 暂存一个待装的升级 APK（path + versionCode + versionName）。 */
    fun savePendingApk(context: Context, path: String, versionCode: Int, versionName: String) {
        // All three values go into one edit, so they are stored together.
        prefs(context).edit()
            .putString(K_PENDING_APK, path)
            .putInt(K_PENDING_CODE, versionCode)
            .putString(K_PENDING_NAME, versionName)
            .apply()
    }

    /** 读暂存的升级包信息；无 / 文件不存在 → null（同时清掉陈旧记录）。 */
    fun pendingApk(context: Context): Triple<String, Int, String>? {
        val p = prefs(context)
        val path = p.getString(K_PENDING_APK, "") ?: ""
        val code = p.getInt(K_PENDING_CODE, 0)
        // A blank path or a version code of 0 or less means there is no pending package.
        if (path.isBlank() || code <= 0) return null
        // A vanished file clears the whole record, so later calls find nothing.
        if (!File(path).exists()) { clearPendingApk(context); return null }
        return Triple(path, code, p.getString(K_PENDING_NAME, "") ?: "")
    }

    fun clearPendingApk(context: Context) {
        // All three keys are removed together, matching how savePendingApk writes them.
        prefs(context).edit().remove(K_PENDING_APK).remove(K_PENDING_CODE).remove(K_PENDING_NAME).apply()
    }

    /** token 掩码，仅供 UI 展示，绝不含明文 */
    fun maskedToken(token: String): String = if (token.isBlank()) "" else "" + "•".repeat(8) + "（共 " + token.length + "，不显示明文）"
}
