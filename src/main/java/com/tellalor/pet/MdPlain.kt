/*
 * Strips Markdown to readable plain text by applying ordered regex replacements one after another
 * to the whole string, then trimming the result.
 */
package com.tellalor.pet

/** Markdown 转纯文本：去掉标记符号，留下读得懂的字（HTML 面板到之前先显示它）。 */
object MdPlain {
    private val rules = listOf(
        Regex("(?m)^```.*$\\n?") to "",                       // 代码块围栏
        Regex("!\\[([^\\]]*)]\\([^)]*\\)") to "$1",            // 图片 → 说明文字
        Regex("\\[([^\\]]*)]\\([^)]*\\)") to "$1",             // 链接 → 链接文字
        Regex("(?m)^\\s{0,3}#{1,6}\\s+") to "",                 // 标题
        Regex("(?m)^\\s{0,3}>\\s?") to "",                      // 引用
        Regex("(?m)^(\\s*)[-*+]\\s+") to "$1• ",                // 无序列表
        Regex("(?m)^\\s*([-*_])\\s*(\\1\\s*){2,}$") to "",      // 分隔线
        Regex("(\\*\\*|__|~~)(.+?)\\1") to "$2",                // 粗体、删除线
        Regex("(?<![\\w*])[*_]([^*_\\n]+)[*_](?![\\w*])") to "$1", // 斜体
        Regex("`([^`]*)`") to "$1",                             // 行内代码
    )

    /**
     * Order matters. Images run before links because the link rule alone would turn "![a](b)" into
     * "!a". Fence lines are removed, but the code between them is kept.
     */
    fun of(text: String): String = rules.fold(text) { s, (re, to) -> re.replace(s, to) }.trim()
}
