/*
 * Feeds one turn's streamed events into HistoryActivity, and every handler except onUser first
 * drops events whose token no longer matches activity.turnToken. Assistant text replaces the live
 * row, and final text clears the pending send for rid and goes to the bubble. Sentences are spoken
 * only when voice is on and the page speaks. onDone and onError end the turn through finishTurn.
 */
package com.tellalor.pet

/**
 * 把一轮回复推回来的字接到页面上。
 *
 * token 对不上（已有更新的一轮）时一律不动页面。
 */
class SendTurnCallback(
  private val token: Int,
  private val activity: HistoryActivity,
  private val rid: String,
  private val client: PetClient,
) : PetTurn.Callback {
  override fun onStatus(text: String) {
    if (token != activity.turnToken) return
    // 电脑上还在跑，这句排队了
    if (text == PET_QUEUED_TEXT) activity.queuedNote = true else activity.leaveQueue()
    activity.runText.text = text
  }
  override fun onUser(text: String) {}
  override fun onAssistant(fullText: String, isFinal: Boolean) {
    if (token != activity.turnToken) return
    activity.leaveQueue()
    // 覆盖而非追加，重复推送也不会叠字
    activity.adapter.setLive(fullText)
    activity.adapter.notifyDataSetChanged()
    activity.scrollToBottom()
    // 正文落定：清掉待发送记录，并送到浮窗气泡
    if (isFinal) {
      PendingSend.clear(activity, rid)
      FloatingPetService.sayToBubble(fullText)
    }
  }
  override fun onSentence(sentence: String) {
    if (token != activity.turnToken) return
    // 语音关了就不出声
    if (!PetSettings.feature(activity, "voice")) {
      NetLog.record("TTS", 0, 0L, "面板关了语音，这句不出声")
      return
    }
    if (!VoiceGate.pageSpeaks) {
      // 页面不在前面 —— 交给旁观者(见 ChatWatch)
      NetLog.record("TTS", 0, 0L, "页面不在前面，这句交给旁观者")
      return
    }
    NetLog.record("TTS", 0, 0L, "再排一句「${sentence.take(14)}」")
    val config = PetSettings.load(activity)
    // One TtsPlayer is created lazily and kept on the activity for later sentences. Its config
    // stays the one loaded when it was created.
    var p = activity.tts
    if (p == null) {
      p = TtsPlayer(activity, client, { config }, {}, {})
      activity.tts = p
    }
    FloatingPetService.appReplySpeaking = true
    p.enqueue(sentence)  // 一句一句进队，来一句念一句
  }
  override fun onDone() {
    // 出错时 onError 已收过尾
    if (token != activity.turnToken || activity.turn == null) return
    // 已送达才清待发送记录
    if (activity.turn?.isDelivered == true) PendingSend.clear(activity, rid)
    // A null message marks a normal finish, while onError passes its message instead.
    activity.finishTurn(null)
  }
  override fun onError(message: String) {
    if (token != activity.turnToken) return
    // 永久性错误再试也没用，清掉待发送记录
    if (activity.turn?.isPermanent == true) PendingSend.clear(activity, rid)
    activity.finishTurn(message)
  }
}
