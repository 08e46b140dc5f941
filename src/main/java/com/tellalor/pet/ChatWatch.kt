/*
 * Follows one chat session on a background thread and passes newly appeared assistant text to the
 * floating pet in pieces. start bumps a generation counter and launches loop. stop or a later
 * start bumps it again, which ends the earlier loop at its next check. loop keeps seq and spoken
 * as a cursor into the latest reply and asks turnRunning whether the turn is still going. While it
 * is, sentenceCut holds back an unfinished sentence, and deliver either hands each piece to
 * FloatingPetService or drops it while the page speaks.
 */
package com.tellalor.pet

import android.content.Context
import android.util.Log

/*
 * Chat 会话"旁观"。
 *
 * 轮询同一个 session，把 assistant 新出的字分段送给 FloatingPetService.deliverWatched。
 * 这轮还在跑时只送到最后一个整句为止，没在跑就把剩下的一并送出。
 * 页面自己在前面（VoiceGate.pageSpeaks）且语音开着时不送，只记进度。
 */
object ChatWatch {
  private const val TAG = "PetChatWatch"
  private const val POLL_MS = 1500L
  private const val SPEAK_MIN = 36
  private const val MAX_MS = 12 * 60 * 1000L  // 旁观时长上限

  /**
   * Each loop keeps the value it started with. It is volatile so that a bump from start or stop is
   * seen by the worker thread.
   */
  @Volatile private var gen = 0  // 换代就停
  /**
   * This is never reset, so the skip is logged only once per process.
   */
  private var skippedLogged = false

  /**
   * 开始旁观 sessionId；收工时把看到的最后一段正文记进 PetHistory。
   * 浮窗服务不在时什么都不做。
   */
  fun start(ctx: Context, sessionId: String) {
    val sid = sessionId.trim()
    if (sid.isEmpty()) return
    if (!FloatingPetService.alive) return
    val g = ++gen
    val app = ctx.applicationContext
    Thread({ loop(app, sid, g) }, "pet-chatwatch").apply { isDaemon = true }.start()
    Log.i(TAG, "观察 ${sid.take(18)}")
  }

  fun stop() { gen++ }

  private fun loop(app: Context, sid: String, g: Int) {
    val client = PetClient(config = { PetSettings.load(app) })
    // /pet/state 的 turns 里用的键
    val turnKey = sid.removePrefix("session-")
    var spoken = 0     // 已送出的正文长度
    val startedAt = System.currentTimeMillis()

    // 轮询起点定在"当下"—— 历史回复不补念，只念轮询期间新说的
    // 记下当前最新 assistant 的 seq 和长度，作为 delta 起点
    var lastSeq = 0L
    // If this baseline fetch fails, lastSeq and spoken stay 0, and the first reply seen is sent
    // from its start.
    try {
      val base = client.session(sid, limit = 2).json
        ?.optJSONArray("messages")
      if (base != null) for (i in 0 until base.length()) {
        val m = base.optJSONObject(i) ?: continue
        if (m.optString("role") == "assistant") {
          lastSeq = m.optLong("seq")
          spoken = m.optString("text").length
        }
      }
    } catch (_: Throwable) {}

    var stable = 0
    var lastText = ""
    while (g == gen && !Thread.currentThread().isInterrupted &&
           System.currentTimeMillis() - startedAt < MAX_MS && FloatingPetService.alive) {
      if (!sleep(POLL_MS)) break
      var text = ""
      var seq = lastSeq
      runCatching {
        // The last non-blank assistant message in the response wins, and a missing seq keeps the
        // previous one.
        val got = client.session(sid, limit = 1).json?.optJSONArray("messages") ?: return@runCatching
        for (i in 0 until got.length()) {
          val m = got.optJSONObject(i) ?: continue
          if (m.optString("role") != "assistant") continue
          val t = m.optString("text")
          if (t.isBlank()) continue
          seq = m.optLong("seq", lastSeq); text = t
        }
      }
      // 取不到 running 时当作未知(null)
      val running = runCatching { turnRunning(client, turnKey) }.getOrNull()
      if (text.isNotEmpty() && (seq != lastSeq || text.length > spoken)) {
        // A new seq, or text shorter than what was sent, means a new reply, so counting restarts at 0.
        if (seq != lastSeq || text.length < spoken) spoken = 0
        lastSeq = seq; stable = 0
        val chunk = text.substring(spoken.coerceAtMost(text.length))
        // 还在跑就只送到最后一个整句，留下半截等下轮
        val cut = if (running != true) chunk.length else sentenceCut(chunk)
        val piece = if (cut > 0) chunk.substring(0, cut) else ""
        // spoken advances by the untrimmed length, so trimmed whitespace is not counted again.
        if (piece.isNotBlank()) { spoken += piece.length; deliver(app, piece.trim(), queued = false) }
        // 没在跑就把剩下的一并送出
        if (running != true) {
          if (spoken < text.length) {
            val tail = text.substring(spoken).trim()
            if (tail.isNotEmpty()) deliver(app, tail, queued = false)
            spoken = text.length
          }
          lastText = text
        }
      } else if (text.isNotEmpty() && running != true) {
        // 没新字且没在跑：连续几轮如此就送出剩下的并收工
        stable++
        if (stable >= STABLE_POLLS) {
          if (spoken < text.length) {
            val tail = text.substring(spoken).trim()
            if (tail.isNotEmpty()) deliver(app, tail, queued = false)
          }
          lastText = text
          break
        }
      } else if (running == true) {
        stable = 0                                             // 真在跑就不算停
      }
      if (running == false && text.isEmpty()) break               // 没跑且没见字
    }
    // 收工时记下最后一段正文（页面那轮已记下同一段就不再记）
    if (lastText.isNotBlank() && PetHistory.all(app).none { it.role == PetHistory.ROLE_PET && it.text == lastText.trim() }) {
      PetHistory.append(app, PetHistory.ROLE_PET, lastText.trim(), emptyList(), 0L, sid)
    }
    Log.i(TAG, "收工 ${sid.take(18)} 讲=$spoken")
  }

  /**
   * 这轮 turn 是否还在跑 —— /pet/state 的 turns.<session>.running。
   */
  private fun turnRunning(client: PetClient, sid: String): Boolean {
    // A missing state body, turns object or session slot reads as not running.
    val turns = client.state().json?.optJSONObject("turns") ?: return false
    // 先按裸 id 找，再按 session-xxxx 找
    val slot = turns.optJSONObject(sid) ?: turns.optJSONObject("session-$sid") ?: return false
    // 无 running 字段按"在跑"算
    return slot.optBoolean("running", true)
  }

  private const val STABLE_POLLS = 4  // 连续几轮没新字就收工

  /** 最后一个整句结束点；句末太靠前就不切，没有句末时够长才按 SPEAK_MIN 切。 */
  private fun sentenceCut(s: String): Int {
    val ends = charArrayOf('。', '！', '？', '!', '?', '\n')
    for (i in s.indices.reversed()) {
      // Only the last sentence end counts. Example: 「你好。今天天气」 has 。 at index 2, which is under 6,
      // but 3 >= 7/2, so 3 is returned. An end at index 1 in 12 chars returns 0.
      if (s[i] in ends) { if (i >= 6) return i + 1; if (i + 1 >= s.length / 2) return i + 1; return 0 }
    }
    // With no sentence end at all, 60 or more chars release the first 36.
    if (s.length >= 60) return SPEAK_MIN
    return 0
  }

  private fun deliver(app: Context, piece: String, queued: Boolean) {
    if (piece.isBlank()) return
    // 页面不在前面或语音关着，就交给浮窗
    if (!VoiceGate.pageSpeaks || !PetSettings.feature(app, "voice")) {
      FloatingPetService.deliverWatched(piece, queued)
      return
    }
    // 页面自己在讲：只记进度，不送
    if (!skippedLogged) {
      skippedLogged = true
      Log.i(TAG, "页面自己在讲，旁观只记进度")
    }
  }

  /**
   * Returns false when interrupted, which ends the loop.
   */
  private fun sleep(ms: Long): Boolean = try { Thread.sleep(ms); true } catch (_: InterruptedException) { false }
}
