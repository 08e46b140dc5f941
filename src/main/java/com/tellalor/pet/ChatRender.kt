/*
 * Shows chat bubble bodies in WebViews, using HTML rendered remotely and cached by source text,
 * and reuses WebViews from a bounded pool. request() fetches the HTML for a text on a daemon
 * thread and cached() reads it back. attach() puts a pooled WebView into a container and calls
 * load(), which rewrites host image paths and code-block language tags and then wraps the fragment
 * in a fixed stylesheet. Host images are fetched later, during page load, by
 * shouldInterceptRequest through PetClient and kept in a small byte cache. Each page's height is
 * set by remeasuring after it finishes loading.
 */
package com.tellalor.pet

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

/**
 * 气泡正文的 HTML 面板（WebView）池。
 *
 * 远端渲染好的 HTML 按正文原文缓存；WebView 用一个小池复用。借出的 WebView 一律不带父容器，
 * 归池前先 detach。面板高度由 [remeasure] 自己量出来决定。
 */
class ChatRender(
    context: Context,
    /** 用来推算池的上限 hardMax。 */
    private val maxViews: Int = MAX_VIEWS,
    /** 每次请求时交给 PetClient 取当前配置。 */
    private val config: () -> PetConfig,
) {
    companion object {
        /** 图片字节缓存最多保留的张数。 */
        private const val IMAGE_CACHE = 12
        /** 页内宿主图片改写成这个协议，由 shouldInterceptRequest 拦下、自己取字节再喂回去。 */
        private const val IMG_SCHEME = "petimg"
        /** maxViews 的默认值。 */
        private const val MAX_VIEWS = 2

        /**
         * Matches a pre tag followed by a code tag with a language class; the language may contain
         * word characters, #, +, . and -. For example, <pre><code class="language-kotlin" becomes
         * <pre data-lang="kotlin"><code class="language-kotlin".
         */
        private val LANG_CODE = Regex("""<pre>\s*<code\s+class="language-([\w#+.-]+)"""")
        /**
         * Matches only double-quoted src values. The groups are the text up to the opening quote,
         * the address, and the closing quote, so a replacement can swap just the address.
         */
        private val IMG_SRC = Regex("""(<img[^>]*?src=")([^"]+)(")""")
    }

    private val app = context.applicationContext
    private val host = context          // WebView 用原 Context 创建
    private val density = app.resources.displayMetrics.density
    /** key=正文原文 → 远端渲染出的 HTML 片段（后台线程填好）。 */
    private val cache = HashMap<String, String>()
    /**
     * Texts whose render thread is still running, guarded by the cache lock, so one text is never
     * fetched twice at the same time.
     */
    private val inflight = HashSet<String>()

    /**
     * free holds views handed back by recycle(). all tracks every view created, which release()
     * and the steal path in obtain() use.
     */
    private val free = ArrayDeque<WebView>()
    private val all = ArrayList<WebView>()

    /**
     * With the default maxViews of 2 this gives max(4, 12) = 12 views; maxViews = 10 would give
     * 20.
     */
    private val hardMax = (maxViews * 2).coerceAtLeast(12) // 安全网
    /** petimg 取到的图片字节，按 path 缓存，满了先丢最早的那张。 */
    private val images = LinkedHashMap<String, ByteArray>()

    /**
     * Locked because request() writes the cache from its own thread. Returns null until a render
     * has succeeded.
     */
    fun cached(text: String): String? = synchronized(cache) { cache[text] }

    /** 从池子里借一个可挂载的 WebView；没有就新建（最多 hardMax 个）。 */
    fun obtain(): WebView {
        // Order of choice: a recycled view, then any tracked view with no parent, then a new view
        // while under hardMax, and only then the oldest busy one.
        free.removeFirstOrNull()?.let { return it }
        all.firstOrNull { it.parent == null }?.let { return it }
        if (all.size < hardMax) {
            val v = create()
            all += v
            return v
        }
        // 全忙：把最早的那个摘下来顶上，它的旧内容随后会被新数据 load 掉。
        val v = all.removeAt(0)
        detach(v)
        // Moving the stolen view to the end means the next steal takes the next-oldest view.
        all += v
        return v
    }

    /** 归池前保证它不在任何父容器里。 */
    fun recycle(view: WebView) {
        detach(view)
        // Prevents duplicate entries, so one view can't be handed out twice from free.
        if (view !in free) free += view
    }

    fun detach(view: WebView) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /** 拉远端渲染的 HTML。回调在后台线程，由调用方决定是否 post 回主线程。 */
    fun request(text: String, onReady: () -> Unit) {
        // Returns at once on a cache hit. It also returns when inflight.add fails, which happens
        // when the text is already being fetched.
        if (synchronized(cache) { cache.containsKey(text) || !inflight.add(text) }) return
        Thread {
            val html = try {
                val r = PetClient(config).render(text)
                // A failed response, missing or blank html, or an exception all give null. Nothing
                // is cached in that case, so a later request() retries the fetch.
                if (r.ok) r.json?.optString("html").orEmpty().takeIf { it.isNotBlank() } else null
            } catch (_: Exception) { null }
            synchronized(cache) {
                inflight.remove(text)
                if (html != null) cache[text] = html
            }
            // Runs on the background thread after the lock is released, whether or not HTML was
            // stored, so callers must handle cached() still returning null.
            onReady()
        }.apply { isDaemon = true }.start()
    }

    private fun create(): WebView = WebView(host).apply {
        setBackgroundColor(Color.TRANSPARENT)
        settings.apply {
            javaScriptEnabled = false   // 不放行脚本
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            // The page may not load from the network itself, so host images are served through
            // shouldInterceptRequest instead.
            blockNetworkLoads = true
            loadWithOverviewMode = false
            useWideViewPort = false
            textZoom = 100
            // 不允许混合内容。
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // 不缩放。
            setSupportZoom(false); builtInZoomControls = false; displayZoomControls = false
        }
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        // 允许外层拦截手势，长文本由外层一起滚。
        setOnTouchListener { v, _ -> v.parent?.requestDisallowInterceptTouchEvent(false); false }
        webViewClient = object : WebViewClient() {
            // openHttp always returns true, so no link ever navigates inside the panel.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                openHttp(request.url)

            /** petimg 协议的图片在这里取字节返回。 */
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest,
            ): WebResourceResponse? {
                val uri = request.url
                if (uri?.scheme != IMG_SCHEME) return null
                // Only paths starting with "/" are served, matching what rewriteImages produces.
                // Returning null leaves the request to the WebView's default handling.
                val path = uri.getQueryParameter("path")?.takeIf { it.startsWith("/") } ?: return null
                // Android calls shouldInterceptRequest off the main thread, so this blocking fetch
                // does not stall the UI.
                val bytes = imageBytes(path) ?: return null   // 取不到图就交回默认处理
                return WebResourceResponse(
                    mimeOf(path), null, 200, "OK",
                    mapOf("Cache-Control" to "max-age=600"),
                    ByteArrayInputStream(bytes),
                )
            }

            // Older systems call this overload; links get the same handling as in the
            // request-based one.
            @Deprecated("旧实现只在 API < 24 上走")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                openHttp(Uri.parse(url))

            override fun onPageFinished(view: WebView, url: String?) {
                remeasure(view)
                // 首次 measure 时可能还没排版完，稍后再量两次。
                view.postDelayed({ remeasure(view) }, 400)
                view.postDelayed({ remeasure(view) }, 1200)
            }
        }
    }

    /** 按固定宽度量一次，高度取 measuredHeight 与 contentHeight 的较大值，变了才更新 LayoutParams。 */
    private fun remeasure(view: WebView) {
        // A view already detached or recycled is skipped, so the delayed remeasures posted after
        // load do nothing for it.
        if (view.parent == null) return
        view.measure(
            View.MeasureSpec.makeMeasureSpec(widthOf(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // For example, a measuredHeight of 300 and a contentHeight of 320 give 320. A result of
        // zero means layout has not happened yet, so it waits for a later pass.
        val h = maxOf(view.measuredHeight, view.contentHeight)
        if (h <= 0) return
        val lp = view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Writing only when the height changes avoids a new layout pass on each of the three
        // remeasures.
        if (lp.height != h) { lp.height = h; view.layoutParams = lp; view.requestLayout() }
    }

    private fun widthOf(): Int {
        // For example, a 1080 px wide screen at density 3 gives 1080 − 144 = 936 px.
        val screenW = app.resources.displayMetrics.widthPixels
        // 屏宽减去 48dp 的留白，至少 120px。
        return (screenW - (48 * density).toInt()).coerceAtLeast(120)
    }

    /** 只有 http/https 交给外部应用打开；任何链接都不在面板内跳转。 */
    private fun openHttp(uri: Uri): Boolean {
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> {
                // If no app can open the link, the error is swallowed and the click does nothing.
                try { app.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: ActivityNotFoundException) {}
                true
            }
            else -> true
        }
    }

    /**
     * 有远端 HTML 就直接用，否则把纯文本转义后按换行拼成 HTML；
     * 再改写图片地址、加代码语言标、包上样式后载入。
     */
    fun load(view: WebView, text: String, rawHtml: String?) {
        // Images are rewritten before code tags, and the fragment is wrapped last. A null base URL
        // means only absolute or petimg addresses load.
        val fragment = rawHtml ?: escape(MdPlain.of(text)).replace("\n", "<br>")
        view.loadDataWithBaseURL(null, wrap(rewriteCodeLang(rewriteImages(fragment))), "text/html", "utf-8", null)
    }

    /** 包样式。不带脚本、不带 WebChromeClient（连接口面尽量小）。 */
    private fun wrap(fragment: String) = """
<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<style>
  html,body{margin:0;padding:0;background:transparent;color:#E6EEF4;
    font-family:-apple-system,"Noto Sans CJK SC",sans-serif;font-size:16px;line-height:1.6;
    -webkit-text-size-adjust:100%;word-break:break-word;overflow-wrap:anywhere}
  p{margin:0 0 8px} p:last-child{margin-bottom:0}
  pre{background:#0F1720;border:1px solid #2C3B49;border-radius:10px;padding:10px 12px;
    overflow-x:auto;font-family:ui-monospace,Menlo,monospace;font-size:13px;line-height:1.5;margin:8px 0}
  code{font-family:ui-monospace,Menlo,monospace;font-size:14px}
  :not(pre)>code{background:#0F1720;border-radius:4px;padding:1px 4px}
  table{border-collapse:collapse;display:table;width:100%;max-width:100%;margin:8px 0;font-size:.92em}
  th,td{border:1px solid #2C3B49;padding:6px 10px;text-align:left;white-space:normal;word-break:break-word}
  th{background:#22303D}
  a{color:#3FD0C9}
  ul,ol{margin:0 0 8px;padding-left:22px}
  blockquote{margin:8px 0;padding-left:10px;border-left:2px solid #2C3B49;color:#8FA3B3}
  img{max-width:100%;height:auto;border-radius:8px;display:block;margin:6px 0}
  h1,h2,h3,h4,h5,h6{margin:14px 0 8px;line-height:1.35;font-weight:600}
  h1{font-size:1.5em} h2{font-size:1.4em} h3{font-size:1.3em}
  h4{font-size:1.15em} h5,h6{font-size:1em}
  :first-child{margin-top:0}
  hr{border:0;border-top:1px solid #2C3B49;margin:12px 0}
  pre[data-lang]{padding-top:28px;position:relative}
  pre[data-lang]::before{content:attr(data-lang);position:absolute;top:6px;left:12px;
    font-size:12px;line-height:1;color:#6B7C8C;letter-spacing:.04em}
  pre[data-lang]::after{content:"";position:absolute;left:0;right:0;top:22px;height:1px;background:#2C3B49}
</style></head><body>$fragment</body></html>
""".trimIndent()

    /** 原文 → HTML 实体。先换 `&` 再换尖括号,反过来会把新写进去的 `&lt;` 里的 `&` 再多转一次。 */
    private fun escape(s: String) = s.replace("&", "&amp;")
        .replace("<", "&lt;").replace(">", "&gt;")

    /** 把代码块的语言名写到 pre 的 data-lang 上，由 CSS 画成左上角的小标。 */
    private fun rewriteCodeLang(fragment: String) =
        if ("language-" !in fragment) fragment else fragment.replace(LANG_CODE) {
            """<pre data-lang="${it.groupValues[1]}"><code class="language-${it.groupValues[1]}""""
        }

    /** 只改写以 / 开头的宿主路径，改成 petimg 协议交给 shouldInterceptRequest 取字节；其他地址原样保留。 */
    private fun rewriteImages(fragment: String) =
        if ("<img" !in fragment) fragment else fragment.replace(IMG_SRC) {
            val src = it.groupValues[2]
            if (!src.startsWith("/")) it.value
            else "${it.groupValues[1]}$IMG_SCHEME://img?path=${Uri.encode(src)}${it.groupValues[3]}"
        }

    private fun imageBytes(path: String): ByteArray? {
        // The lock is held only for map access, not during the network fetch.
        synchronized(images) { images[path] }?.let { return it }
        val bytes = runCatching { PetClient(config).fileBytes(path) }.getOrNull() ?: return null
        synchronized(images) {
            // LinkedHashMap keeps insertion order and reads do not reorder it, so the 13th new
            // path evicts the first one stored.
            if (images.size >= IMAGE_CACHE) images.remove(images.keys.first())
            images[path] = bytes
        }
        return bytes
    }

    /**
     * The extension is matched case-insensitively, so "a.PNG" gives image/png; other extensions,
     * or none, give application/octet-stream.
     */
    private fun mimeOf(path: String) = when (path.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"; "jpg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
        else -> "application/octet-stream"
    }

    /**
     * 容器的第 1 个子 View 是 WebView 就复用，否则借一个追加进去；
     * tag 记着已载入的正文原文，相同就不再重载。
     */
    fun attach(container: ViewGroup, text: String, html: String) {
        // Only index 1 is checked. When the container has exactly one child, the new view is
        // appended at index 1, so the next attach finds and reuses it.
        val panel = (container.getChildAt(1) as? WebView) ?: run {
            val v = obtain()
            container.addView(v, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            v
        }
        // The tag is compared by source text only, so the same text is not reloaded even if html
        // differs.
        if ((panel.tag as? String) == text) return
        panel.tag = text
        load(panel, text, html)
    }

    fun release() {
        // destroy() runs for every tracked view and its errors are ignored. After this, obtain()
        // creates fresh views.
        all.forEach { detach(it); runCatching { it.destroy() } }
        all.clear(); free.clear(); synchronized(cache) { cache.clear(); inflight.clear() }
    }
}
