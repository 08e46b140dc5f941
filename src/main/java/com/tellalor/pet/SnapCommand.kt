/*
 * Classifies a short chat line as a screenshot or photo command and returns SCREEN, CAMERA or
 * null. parse normalises the text, and matches uses the word lists to reject anything that reads
 * like a question or a longer sentence.
 */
package com.tellalor.pet

/**
 * 「帮我截屏」「拍张照」这类短句命令的识别。
 */
object SnapCommand {

    /** 识别结果 */
    const val SCREEN = "screen"
    const val CAMERA = "camera"

    /** 意图在 Intent 里用的 extra 键 */
    const val EXTRA = "snap"

    /** 截屏类：这些词整句就是"截一下屏" */
    private val screenWords = listOf(
        "把屏幕截一下", "截一下屏幕", "屏幕截图", "截一下屏", "截一下图",
        "截个屏", "截个图", "截屏", "截图"
    )

    /** 拍照类：这些词整句就是"拍照" */
    private val cameraWords = listOf(
        "拍张照片", "拍个照片", "拍张照", "拍个照", "来张照片",
        "拍一张", "照一张", "拍一下", "拍照", "自拍"
    )

    /** 开头礼貌词，剥掉一个。按长度降序试，让「帮我直接」先于「帮我」命中 */
    private val leadIns = listOf("帮我", "给我", "帮我直接", "麻烦", "请", "你", "现在", "马上", "直接")

    /** 句末语气词/标点 */
    private val trailing = charArrayOf('。', '！', '!', '.', '，', ',', '；', ';', '~', '～', '啊', '呀', '吧', '呢')

    /** 询问/教学信号：命令词后面跟着这些，说明是在聊而不是下命令 */
    private val asking = listOf(
        "吗", "怎么", "如何", "为什么", "功能", "能", "可以", "教", "学",
        "哪", "什么", "支持", "有没有", "发", "给", "是不是", "要不要"
    )

    /**
     * 命中返回意图 [SCREEN] 或 [CAMERA]，否则 null。整段（剥礼貌词/语气词后）必须几乎全是命令，
     * 才放过，避免误伤聊天。
     */
    fun parse(raw: String): String? {
        val compact = raw.filterNot { it.isWhitespace() }
        // Lines over 18 non-space characters are treated as chat rather than commands.
        if (compact.isEmpty() || compact.length > 18) return null

        val s = compact.trimEnd(*trailing).let { cur ->
            var cmd = cur
            for (lead in leadIns.sortedByDescending { it.length }) {
                // Only one lead-in is stripped, and only if at least two characters remain. For
                // example, 帮我截个屏吧 loses 吧, then 帮我, leaving 截个屏.
                if (cmd.startsWith(lead) && cmd.length > lead.length + 1) {
                    cmd = cmd.removePrefix(lead); break
                }
            }
            cmd
        }
        if (screenWords.any { matches(s, it) }) return SCREEN
        if (cameraWords.any { matches(s, it) }) return CAMERA
        return null
    }

    private fun matches(s: String, word: String): Boolean {
        if (!s.startsWith(word)) return false
        val rest = s.removePrefix(word)
        // At most four characters may follow the command word, and none of them may contain an
        // asking word: 截图发给他 fails on 发.
        if (rest.length > 4) return false
        if (asking.any { rest.contains(it) }) return false
        return true
    }

    /** 执行前的简短确认语 */
    fun hint(kind: String): String = if (kind == CAMERA) "好，拍照" else "好，截屏"
}
