package com.tellalor.pet

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Detects host-injected content in user turn bodies and strips plugin blocks from it. */
object InjectedText {

    /**
     * Recognizes host notices about background or shell jobs.
     */
    fun isProcessNotice(text: CharSequence?): Boolean {
        val body = text?.trim() ?: return false
        if (body.isEmpty()) return false
        // Job notices are recognized at any length. This check comes before the 600-character cap
        // so long job output still counts.
        if (body.startsWith("background job ") || body.startsWith("job ")) {
            return body.contains("exit code") ||
                body.contains("finished [status:") ||
                body.contains("completed [status:") ||
                body.contains("job_output") ||
                body.contains("running;")
        }
        // Other notice shapes count only when short.
        if (body.length > 600) return false
        if (body.startsWith("(bash:") || body.startsWith("bash:")) {
            return body.contains("exit code") || body.contains("job_output")
        }
        return body.contains("Read its output with job_output") && body.contains("exit code")
    }

    private val prefixes = listOf(
        "Time sampled while preparing turn",
        "Current runtime context.",
        "<system-reminder>",
        "<available_skills>",
        "<available-skills>",
        "<environment_context>",
        "This is an automatically generated checkpoint",
        "The context was just compacted",
        "Fast mode reminder",
        "Auto schedule",
        "</compacted",
        "<compacted",
        "[checkpoint]",
    )

    // Chinese summary headings produced by a host's context compaction (the summary is
    // injected as a fake "user" turn). Seeing one of these in a turn body
    // means the body is the summary, not anything the real user typed.
    private val summaryHeads = listOf(
        "## 主要请求与意图",
        "## 主要请求和意图",
        "## 关键上下文",
        "## 当前工作",
        "## 待办",
        "## 下一步",
        "## 已完成",
        "## 主要请求",
    )

    // A turn body starting with an HTML-ish tag (e.g. `</handoff>`, `<system-reminder>`)
    // is host injection, never something the local user typed.
    private val leadingTag = Regex("^\\s*</?[A-Za-z][\\w-]*\\s*[>/]")
    // A bulleted list of backtick file paths - the shape of an injected file summary, not a
    // question. Four or more such bullets mark the body as a summary dump.
    private val bulletPath = Regex("(?m)^[-*]\\s*`")
    // Host compaction wraps a turn's summary in `<compacted-summary>...</compacted-summary>`
    // (or a close spelling). Its presence means the body starts with injected context.
    private val summaryTag = Regex("</?compacted[-_ ]?summary>", RegexOption.IGNORE_CASE)

    /**
     * A non-capturing group spliced into each pattern below, so the alternatives stay grouped
     * inside larger expressions.
     */
    private const val PLUGIN_NAME = "(?:视觉辅助观察|IntelliF|intellif)"
    private val pluginMarker = Regex("(?:视觉辅助观察|IntelliF|intellif)", RegexOption.IGNORE_CASE)
    // Paired XML-style tags whose name contains the plugin marker, together with everything between them.
    private val pluginTagPair = Regex(
        "<\\s*[\\w-]*$PLUGIN_NAME[\\w-]*[^>]*>[\\s\\S]*?<\\s*/\\s*[\\w-]*$PLUGIN_NAME[\\w-]*\\s*>",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A bracketed opening marker through its closing marker. The lazy match pairs each opening
     * with the nearest closing, so text between two separate blocks survives.
     */
    private val pluginPair = Regex(
        "\\[\\s*$PLUGIN_NAME[^\\]]*\\][\\s\\S]*?\\[\\s*/\\s*$PLUGIN_NAME[^\\]]*\\]",
        RegexOption.IGNORE_CASE,
    )
    // A single bracketed marker without its pair, e.g. [视觉辅助观察] / [/视觉辅助观察] / 【视觉辅助观察】
    private val pluginBracket = Regex(
        "[\\[【]\\s*/?\\s*$PLUGIN_NAME[^\\]】]*[\\]】]",
        RegexOption.IGNORE_CASE,
    )
    // A line holding only a plugin heading (optionally bracketed, at most 40 more characters).
    private val pluginHeading = Regex(
        "(?m)^[\\s#>*·\\-]*[\\[【]?\\s*$PLUGIN_NAME[^，。！？；\\n]{0,40}[\\]】]?\\s*$",
        RegexOption.IGNORE_CASE,
    )
    // Notice lines of the form `IntelliF: ...` or `视觉辅助观察：...`.
    private val pluginNotice = Regex(
        "(?m)^[\\s>#*·\\-]*(?:IntelliF|视觉辅助观察)\\s*[:：][^\\n]*",
        RegexOption.IGNORE_CASE,
    )

    /** Remove host-injected watcher wrapper blocks and return the real content. */
    fun stripPluginBlocks(text: CharSequence?): String {
        val raw = text?.toString().orEmpty()
        // Without a plugin marker nothing is removed, only trimmed. Null or empty input gives an
        // empty string.
        if (raw.isEmpty() || !pluginMarker.containsMatchIn(raw)) return raw.trim()
        // Paired blocks go first so their markers are removed together with the content between them.
        var stripped = pluginTagPair.replace(raw, "")
        stripped = pluginPair.replace(stripped, "")
        stripped = pluginBracket.replace(stripped, "")
        stripped = pluginHeading.replace(stripped, "")
        stripped = pluginNotice.replace(stripped, "")
        return stripped.trim()
    }

    fun isInjected(text: CharSequence?): Boolean {
        val body = text?.toString()?.trim().orEmpty()
        // An empty or null body is treated as injected.
        if (body.isEmpty()) return true
        // Prefixes match case-insensitively at the start, while summary headings below match
        // case-sensitively anywhere.
        if (prefixes.any { body.startsWith(it, ignoreCase = true) }) return true
        // Summary headings are matched anywhere in the body, not only at the start.
        if (summaryHeads.any { body.contains(it) }) return true
        if (summaryTag.containsMatchIn(body)) return true
        if (leadingTag.containsMatchIn(body)) return true
        // Counts as injected only when nothing is left after stripping plugin blocks. User text
        // next to a block keeps the body real.
        if (pluginMarker.containsMatchIn(body) && stripPluginBlocks(body).isEmpty()) return true
        // Plugin/system prompt text mixed into the turn body.
        if (looksLikePluginDump(body)) return true
        return looksLikeSummaryDump(body)
    }

    private val promptWords = listOf(
        "# 角色",
        "# Role",
        "You are",
        "系统提示",
        "工具调用",
        "tool_call",
        "tool_calls",
        "工具定义",
        "<available_tools>",
        "## 输入",
        "## 输出",
    )
    private val headDecor = Regex("^[\\s#>*·\\-—]+")
    // A plugin/system prompt merged into user text: true when the body (as it is, or without its
    // leading decoration) starts with a strong prompt heading, or is at least 300 chars long and contains two or more prompt words.
    private fun looksLikePluginDump(body: String): Boolean {
        val head = body.replace(headDecor, "")
        val strongHead = listOf(
            "# 角色",
            "# Role",
            "You are a",
            "You are an",
            "系统提示：",
            "系统提示:",
            "## 视觉辅助观察",
            "【视觉辅助观察",
            "[视觉辅助观察",
            "[/视觉辅助观察",
        )
        if (strongHead.any { head.startsWith(it, ignoreCase = true) || body.startsWith(it, ignoreCase = true) }) return true
        if (body.length < 300) return false
        // Long bodies need at least two different prompt words. Each word counts once, however
        // often it appears.
        return promptWords.count { body.contains(it, ignoreCase = true) } >= 2
    }

    private fun looksLikeSummaryDump(body: String): Boolean {
        if (body.length < 600) return false
        // Only bodies of 600 characters or more with at least four backtick bullet lines count.
        return bulletPath.findAll(body).count() >= 4
    }
}
