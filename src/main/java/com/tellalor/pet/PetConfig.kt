/*
 * Immutable pet settings with derived request values and input normalisation. ready needs both a
 * base URL and a token, and cookieHeader and apiBase are built from them. The companion option
 * lists are (stored value, label) pairs, and each clean function maps any value not in its list to
 * that list's default. parsePairPayload turns pasted pairing text into (base URL, token), or
 * returns null.
 */
package com.tellalor.pet

import org.json.JSONObject

data class PetConfig(
  val baseUrl: String = "",
  val token: String = "",
  // 形象档。
  val preset: String = "whale",
  // 唤醒开关。
  val wakeEnabled: Boolean = false,
  // 开机自动显示桌宠。
  val autoStart: Boolean = false,
  // 常驻气泡开关。
  val bubble: Boolean = false,
  val wakeName: String = DEFAULT_WAKE_NAME,
  // 立绘尺寸 dp。
  val spriteSize: Int = DEFAULT_SPRITE,
  // 换装。空串=默认。
  val outfit: String = "",
  // 显示位置：home=只在桌面 / always=一直显示。
  val displayMode: String = DEFAULT_DISPLAY_MODE,
) {
  // 域名和令牌都填了才算配好。
  val ready: Boolean get() = baseUrl.isNotBlank() && token.isNotBlank()

  // Cookie 名取 pkv_ + 令牌头 8 位。
  val cookieName: String get() = "pkv_" + token.take(8)
  /**
   * For example, token "abcdefgh123" gives "pkv_abcdefgh=abcdefgh123".
   */
  val cookieHeader: String get() = "$cookieName=$token"

  val apiBase: String get() = baseUrl.trimEnd('/') + "/api/"

  companion object {
    const val DEFAULT_WAKE_NAME = "大肥鱼"
    const val DEFAULT_SPRITE = 168
    const val DEFAULT_DISPLAY_MODE = "always"

    val PRESETS = listOf(
      "whale" to "大肥鱼 · 清亮少女",
      "genki" to "元气 · 快而高",
      "gentle" to "温柔 · 慢而低",
      "cool" to "清冷 · 更慢更低",
    )

    val SPRITE_SIZES = listOf(120 to "小 · 120dp", DEFAULT_SPRITE to "中 · 168dp", 200 to "大 · 200dp")

    val OUTFITS =
      listOf(
        "" to "鲸鱼娘",
        "sailor" to "水手裙",
        "maid" to "女仆装",
        "casual" to "鲸鱼卫衣",
        "winter" to "冬日斗篷",
        "princess" to "深海公主",
        "researcher" to "深海研究员",
        "witch" to "星潮小魔女",
        "pajamas" to "泡泡睡衣",
      )

    val DISPLAY_MODES =
      listOf(
        "home" to "只在桌面显示",
        DEFAULT_DISPLAY_MODE to "一直显示",
      )

    // 接住配对载荷：JSON、配对链接，或单独一串令牌（沿用当前配置里的域名）。
    fun parsePairPayload(raw: String, currentBase: String = ""): Pair<String, String>? {
      val s = raw.trim()
      if (s.isEmpty()) return null
      // Input starting with "{" is only tried as JSON, so malformed JSON returns null without
      // trying the other forms.
      if (s.startsWith("{")) return parsePairJson(s)
      PetSettings.parsePairLink(s)?.let { return it }
      // 只有令牌：没域名时沿用当前配置里已保存的域名。
      if (!s.contains("://") && !s.contains('/') && !s.contains(' ') && s.length >= 8 && TOKEN_RE.matches(s)) {
        val saved = PetSettings.normalizeBase(currentBase)
        if (saved.isEmpty()) return null
        return saved to s
      }
      return null
    }

    /**
     * This regex allows '/', but the bare-token check above already rejects any slash.
     */
    private val TOKEN_RE = Regex("^[A-Za-z0-9._~+\\-/=]+$")

    private fun parsePairJson(raw: String): Pair<String, String>? {
      val j = try {
        JSONObject(raw)
      } catch (_: Exception) {
        return null
      }
      // The token comes from "token", falling back to "k". The base is the first non-blank value
      // of host, baseUrl, base, url or origin, normalised by PetSettings.
      val token = j.optString("token").ifBlank { j.optString("k") }.trim()
      val base =
        PetSettings.normalizeBase(j.optString("host").ifBlank { j.optString("baseUrl") }
          .ifBlank { j.optString("base") }.ifBlank { j.optString("url") }.ifBlank { j.optString("origin") })
      if (base.isEmpty() || token.isEmpty()) return null
      return base to token
    }

    // 去掉空白，长度须为 2–4 个字，否则用默认名。
    fun cleanWakeName(raw: String): String {
      // All whitespace is removed, including inner spaces, so "大 肥鱼" becomes "大肥鱼" (3 chars) and
      // is kept. Length counts UTF-16 chars.
      val s = raw.replace("\\s".toRegex(), "").trim()
      return if (s.length in 2..4) s else DEFAULT_WAKE_NAME
    }

    /**
     * Matching is exact, so null or an unknown name falls back to "".
     */
    fun cleanOutfit(raw: String?) = OUTFITS.firstOrNull { it.first == raw }?.first ?: ""

    /**
     * For example, 150 is not listed and becomes 168.
     */
    fun cleanSpriteSize(raw: Int) = SPRITE_SIZES.firstOrNull { it.first == raw }?.first ?: DEFAULT_SPRITE

    fun cleanDisplayMode(raw: String?) = DISPLAY_MODES.firstOrNull { it.first == raw }?.first ?: DEFAULT_DISPLAY_MODE
  }
}
