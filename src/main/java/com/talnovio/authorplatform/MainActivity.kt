/*
 * Hosts a web app in a WebView whose pages are served by an embedded Python runtime, on
 * tablet-sized screens only. onCreate shows a placeholder page, then a background thread installs
 * product files, starts Python and loads the origin and route that Python's `start` returns. Only
 * URLs under that origin load inside the view; http, https and mailto links go to other apps. Page
 * script calls native code through the AuthorAndroid bridge, which runs each request on its own
 * thread and answers through `__androidReply` with the caller's id. `origin` and `currentUrl` are
 * written on the UI thread and read from worker threads.
 */
package com.talnovio.authorplatform

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread
import kotlin.math.min

import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Pending file-chooser callback, at most one at a time; it is answered in onActivityResult or
     * with null when a newer chooser replaces it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var web: WebView
    /**
     * Empty until startService succeeds, and isLocal returns false for every URL while it is
     * empty, so bridge calls are refused and no page gets the shim.
     */
    @Volatile private var origin = ""
    /**
     * Last URL reported by onPageStarted or onPageFinished; the bridge checks it both when a
     * request arrives and when the reply is sent.
     */
    @Volatile private var currentUrl = ""
    /**
     * True until the first local page finishes loading; clearing history at that point keeps Back
     * from returning to the placeholder page.
     */
    private var startPageInHistory = true
    // نوافذ WebView المخفية المستخدمة لطباعة ملفات PDF.
    private val printing = mutableSetOf<WebView>()
    /**
     * Read from assets once, on first use, then injected after every local page load.
     */
    private val shim: String by lazy {
        assets.open("shim/android_shim.js").use { it.readBytes().toString(Charsets.UTF_8) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves `web` uninitialized, which onConfigurationChanged, onPause,
        // onBackPressed and onDestroy check for.
        if (screenSmallestDp() < TABLET_DP) return showTabletOnly()
        // Set before the start thread launches.
        NativeBridge.app = applicationContext
        web = WebView(this)
        setContentView(insideSystemBars(web))
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // The main view gets no file or content access; only the hidden print views in
            // exportPdf turn on file access.
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }

        web.setBackgroundColor(SHELL)
        // Exposed to page script as `window.AuthorAndroid`.
        web.addJavascriptInterface(Bridge(), "AuthorAndroid")
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // Returning false lets the view load local URLs itself; true blocks every other
                // URL in the view after handing it to openOutside.
                if (isLocal(r.url.toString())) return false
                openOutside(r.url)
                return true
            }

            override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) {
                currentUrl = url
            }
            override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Only a crash of the main view's renderer rebuilds the activity; for hidden print
                // views it returns false.
                if (v != web) return false
                recreate(); return true
            }
            override fun onPageFinished(v: WebView, url: String) {
                currentUrl = url
                if (isLocal(url)) {
                    // Runs once, on the first local page after the placeholder.
                    if (startPageInHistory) { v.clearHistory(); startPageInHistory = false }
                    v.evaluateJavascript(shim, null)
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // Every camera, microphone or other media permission request from a page is denied.
            override fun onPermissionRequest(request: PermissionRequest) = request.deny()
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // The previous chooser's callback gets null, so each callback is answered exactly
                // once.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                // When no app can handle the picker intent, the callback is dropped and false
                // tells the WebView no chooser opened.
                return try { startActivityForResult(params.createIntent(), FILE_REQUEST); true }
                catch (_: ActivityNotFoundException) { fileCallback = null; false }
            }
        }
        // The placeholder has no base URL, so isLocal is false for it and the shim is not
        // injected.
        web.loadDataWithBaseURL(null, page("جارٍ فتح منصة المؤلف…", ""), "text/html", "utf-8", null)
        // File installation and Python startup block, so they run off the UI thread.
        thread(name = "author-platform-start") { startService() }
    }

    /** يضع المحتوى داخل حاوية تبتعد عن أشرطة النظام والقطع ولوحة المفاتيح. */
    private fun insideSystemBars(content: View): View {
        return FrameLayout(this).apply {
            setBackgroundColor(SHELL)
            addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Padding equals the combined insets of system bars, display cutout and keyboard, so
            // content stays clear of all three; CONSUMED stops the insets reaching the child.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime()
                )
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                WindowInsetsCompat.CONSUMED
            }
        }
    }

    /** أصغر عرض واجهة، حتى عند تغيير الجهاز إلى وضع التقسيم أو نافذة عائمة. */
    private fun screenSmallestDp(): Int {
        // Maximum window metrics on API 30+ and real display metrics before that, so split-screen
        // or a floating window does not lower the result.
        val smallest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.maximumWindowMetrics.bounds.let { min(it.width(), it.height()) }
        } else {
            DisplayMetrics().also { windowManager.defaultDisplay.getRealMetrics(it) }
            .let { min(it.widthPixels, it.heightPixels) }
        }
        // Converts pixels to dp using the stable density; for example a 1600 px short side at 320
        // dpi gives 1600*160/320 = 800 dp, which passes the 600 dp check.
        return smallest * 160 / DisplayMetrics.DENSITY_DEVICE_STABLE
    }

    /** يعرض رسالة أن التطبيق للأجهزة اللوحية فقط؛ المقاسات بوحدة dp. */
    private fun showTabletOnly() {
        // Converts dp to pixels with the current display density.
        fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
        val label = TextView(this).apply {
            text = "منصة المؤلف مصمّمة للأجهزة اللوحية والشاشات الكبيرة"
            setTextColor(0xfff4efe6.toInt())
            textSize = 21f
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.3f)
        }
        val close = Button(this).apply {
            text = "إغلاق"
            isAllCaps = false
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(SHELL)
            background = GradientDrawable().apply {
                setColor(0xffc1a373.toInt())
                cornerRadius = dp(24).toFloat()
            }
            stateListAnimator = null
            minWidth = dp(168)
            minHeight = dp(48)
            // Closes the activity and removes it from recents.
            setOnClickListener { finishAndRemoveTask() }
        }
        setContentView(insideSystemBars(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(32), dp(32), dp(32), dp(32))
            addView(label, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(close, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topMargin = dp(28)
            })
        }))
    }

    /** إذا صارت الشاشة كبيرة بما يكفي بعد عرض رسالة الأجهزة اللوحية، يُعاد إنشاء النشاط. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds only when the tablet-only message is showing (web never set up) and the screen
        // has grown to at least 600 dp.
        if (!::web.isInitialized && screenSmallestDp() >= TABLET_DP) recreate()
    }

    private fun startService() {
        try {
            // The returned file's absolute path is passed to Python's `start`.
            val product = ProductFiles.install(this)
            if (!Python.isStarted()) Python.start(AndroidPlatform(this))
            // Empty string when no ANDROID_ID is available.
            val device = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            // `start` must return JSON with `origin` and `route`; a missing key throws and the
            // error page is shown.
            val info = JSONObject(
                python().callAttr(
                    "start", filesDir.absolutePath, product.absolutePath, device
                ).toString()
            )
            runOnUiThread {
                origin = info.getString("origin")
                web.loadUrl("$origin/${info.getString("route")}")
            }
        } catch (e: Throwable) {
            val msg = e.message ?: e.toString()
            runOnUiThread { web.loadDataWithBaseURL(null, page("تعذر فتح منصة المؤلف", msg), "text/html", "utf-8", null) }
        }
    }

    internal fun isLocal(url: String) =
        origin.isNotEmpty() && (url == origin || url.startsWith("$origin/") || url.startsWith("$origin#"))

    private fun openOutside(uri: Uri) {
        // Other schemes such as `intent:` or `file:` are dropped silently, as are links no app can
        // open.
        if (uri.scheme !in setOf("https", "http", "mailto")) return
        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) { }
    }

    private fun page(title: String, detail: String): String {
        // `&` is replaced first so the entities produced by the later replacements are not escaped
        // again.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val t = esc(title)
        val d = esc(detail)
        return """<!doctype html><html lang="ar" dir="rtl"><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><body style="margin:0;background:#15212b;color:#f4efe6;font:20px/1.9 sans-serif;display:flex;align-items:center;justify-content:center;min-height:100vh;text-align:center"><main style="padding:32px;max-width:640px"><h1 style="font-size:26px">$t</h1><p style="white-space:pre-wrap;color:#c9c2b6;font-size:16px">$d</p></main></body></html>"""
    }

    /**
     * Looks up the `android_boot` module on every call.
     */
    private fun python(): PyObject = Python.getInstance().getModule("android_boot")

    /**
     * Runs on a bridge worker thread. It asks Python for an exported HTML file, loads it into a
     * hidden WebView on the UI thread, starts a system print job from it, and blocks up to 60
     * minutes until the job ends. The result is a fixed message, because the print dialog decides
     * where the PDF is saved.
     */
    internal fun exportPdf(scope: String, font: String): String {
        val html = File(python().callAttr("export_html", scope, font).toString())
        // Written on the UI thread and read after the latch; countDown before await returns makes
        // those writes visible here.
        var job: PrintJob? = null
        var failure: String? = null
        val done = CountDownLatch(1)
        runOnUiThread {
            val printer = WebView(this)
            // Tracked so onDestroy can destroy it if the activity ends mid-print.
            printing.add(printer)
            printer.settings.javaScriptEnabled = true
            // الملف المُصدَّر محلي، فيحتاج هذا العارض إلى الوصول للملفات.
            printer.settings.allowFileAccess = true
            printer.webViewClient = object : WebViewClient() {
                private var started = false

                override fun onPageFinished(view: WebView, url: String) {
                    // onPageFinished can fire more than once for a load; the flag starts at most
                    // one print job.
                    if (started) return
                    started = true
                    try {
                        val manager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                        val title = "منصة المؤلف"
                        job = manager.print(title, view.createPrintDocumentAdapter(title), PrintAttributes.Builder().build())
                    } catch (e: Throwable) {
                        failure = e.message ?: e.toString()
                    }
                    // Called even when starting the print failed, so a null job releases the
                    // waiting thread at once.
                    watch(view)
                }

                // ينتظر انتهاء مهمة الطباعة ثم يحرّر العارض ويوقظ الخيط المنتظر.
                private fun watch(view: WebView) {
                    val current = job
                    // Any final state, or no job at all, frees the view and releases exportPdf.
                    if (current == null || current.isCompleted || current.isCancelled || current.isFailed) {
                        printing.remove(view)
                        view.destroy()
                        done.countDown()
                    } else {
                        // Otherwise the job state is checked again every 500 ms on the UI thread.
                        view.postDelayed({ watch(view) }, 500)
                    }
                }
            }
            printer.loadUrl(Uri.fromFile(html).toString())
        }
        done.await(60, TimeUnit.MINUTES)
        // A failure to start printing and a cancelled or failed job both reach the page as errors
        // through the bridge.
        failure?.let { throw IllegalStateException(it) }
        val current = job
        if (current != null && (current.isCancelled || current.isFailed)) {
            throw IllegalStateException("لم يُحفظ ملف PDF: أُغلقت نافذة الطباعة قبل الحفظ")
        }
        return "المكان الذي اخترته في نافذة الطباعة"
    }

    internal fun openOriginalFile(): String {
        // Python returns an empty path when the project has no stored original file.
        val path = python().callAttr("original_file").toString()
        if (path.isEmpty()) return "لا يوجد ملف أصلي محفوظ لهذا المشروع"
        val file = File(path)
        // Content URI under the `<package>.files` authority; the read-grant flag below gives the
        // viewer access.
        val uri = FileProvider.getUriForFile(this, "${packageName}.files", file)
        // MIME type comes from the lowercased extension, so `Book.DOCX` is looked up as `docx`; an
        // unknown extension falls back to octet-stream.
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            file.extension.lowercase(Locale.ROOT)
        ) ?: "application/octet-stream"
        // An empty string means a viewer opened; otherwise a message for the user is returned.
        return try {
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                null
            ))
            ""
        } catch (_: ActivityNotFoundException) {
            "لا يوجد في هذا الجهاز تطبيق يفتح هذا النوع من الملفات"
        }
    }

    /** يشارك ملف PDF من مجلد المشاركة عبر واتساب أو البريد بصلاحية قراءة مؤقتة. */
    internal fun shareFile(arg: JSONObject): String {
        // draftFile throws unless the path is a real PDF inside the share folder.
        val file = draftFile(arg.optString("path"))
        val target = arg.optString("target")
        require(target in setOf("whatsapp", "email")) { "طلب غير صالح" }
        // Only digits are kept, at most 20; `+966 50-123 4567` becomes `966501234567`.
        val phone = arg.optString("phone").filter { it in '0'..'9' }.take(20)
        // Trimmed and capped at 120 characters; if it is not one address with an `@` and a dot
        // after it, free of spaces, quotes, commas and angle brackets, it becomes null and no
        // recipient is set.
        val email = arg.optString("email").trim().take(120)
            .takeIf { it.matches(Regex("""[^\s@<>"',;]+@[^\s@<>"',;]+\.[^\s@<>"',;]+""")) }
        val subject = arg.optString("subject").take(300)
        val text = arg.optString("text").take(4000)
        val uri = FileProvider.getUriForFile(this, "${packageName}.files", file)
        val base = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // ClipData carries the URI too, so the read grant also covers it.
            clipData = ClipData.newUri(contentResolver, file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Tries WhatsApp, then WhatsApp Business, then a general chooser with the `jid` extra
        // removed.
        val starts = if (target == "whatsapp") {
            base.putExtra(Intent.EXTRA_TEXT, text)
            // The contact extra is added only when at least 7 digits remain.
            if (phone.length >= 7) base.putExtra("jid", "$phone@s.whatsapp.net")
            listOf("com.whatsapp", "com.whatsapp.w4b").map { Intent(base).setPackage(it) } +
                Intent.createChooser(Intent(base).also { it.removeExtra("jid") }, "أرسل المسودة").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            base.putExtra(Intent.EXTRA_SUBJECT, subject)
            base.putExtra(Intent.EXTRA_TEXT, text)
            if (email != null) base.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            // `mailing` holds packages that handle `mailto:`; `handlers` are the activities that
            // accept this PDF send; `exact` is where the two overlap.
            val mailing = packageManager.queryIntentActivities(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0)
                .map { it.activityInfo.packageName }.toSet()
            val handlers = packageManager.queryIntentActivities(Intent(base), 0).map { it.activityInfo }
            val exact = handlers.filter { it.packageName in mailing }
            // One mail app opens directly, with a chooser as fallback; several mail apps get a
            // chooser that hides non-mail handlers; with none, every handler is offered.
            if (exact.map { it.packageName }.distinct().size == 1) {
                listOf(Intent(base).setPackage(exact[0].packageName), Intent.createChooser(base, "أرسل المسودة بالبريد"))
            } else if (exact.isNotEmpty()) {
                listOf(Intent.createChooser(base, "أرسل المسودة بالبريد")
                    .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                        handlers.filterNot { it.packageName in mailing }
                            .map { ComponentName(it.packageName, it.name) }.toTypedArray()))
            } else listOf(Intent.createChooser(base, "أرسل المسودة بالبريد"))
        }
        // صلاحية القراءة المؤقتة لكل نية قد تُطلق.
        starts.forEach { it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // Launches run on the UI thread in list order, and the first that does not throw wins; the
        // worker waits up to 20 seconds for the outcome.
        val wait = CountDownLatch(1)
        var opened = false
        runOnUiThread {
            for (intent in starts) try {
                startActivity(intent); opened = true; break
            } catch (_: ActivityNotFoundException) {}
            wait.countDown()
        }
        wait.await(20, TimeUnit.SECONDS)
        // Reached when every candidate threw ActivityNotFoundException.
        if (!opened) throw IllegalStateException("لا يوجد تطبيق مناسب")
        return "opened"
    }

    /**
     * Accepts only an absolute path with no NUL and no `.` or `..` segments, under
     * `filesDir/AuthorPlatform` by its absolute or canonical form. Its canonical path must match
     * the canonical root plus the same relative part, its parent folder must be the share folder,
     * its name must end in .pdf and not start with a dot, and the file must start with `%PDF-`.
     */
    private fun draftFile(raw: String): File {
        fun refused(): Nothing = throw IllegalArgumentException("طلب غير صالح")
        if (raw.isEmpty() || !raw.startsWith("/") || '\u0000' in raw) return refused()
        if (raw.split('/').any { it == ".." || it == "." }) return refused()
        val root = File(filesDir, "AuthorPlatform")
        val path = File(raw)
        val canonical = path.canonicalFile
        // Strips the absolute root, else the canonical root; takeUnless gives null when nothing
        // was stripped, and the path is refused.
        val relative = listOf(root.absolutePath, root.canonicalPath).firstNotNullOfOrNull { base ->
            path.path.removePrefix("$base/").takeUnless { it == path.path }
        } ?: return refused()
        // If any link along the path resolves somewhere else, the canonical path differs from this
        // and the file is refused.
        val expected = "${root.canonicalPath}/$relative"
        if (canonical.path != expected || canonical.parentFile?.name != SHARE_FOLDER ||
            canonical.name.endsWith(".pdf", ignoreCase = true).not() ||
            canonical.name.startsWith(".")
        ) {
            return refused()
        }
        // يجب أن يبدأ الملف بتوقيع PDF.
        if (!canonical.isFile || canonical.length() < 5 || canonical.inputStream().use { input ->
                val head = ByteArray(5)
                // ISO-8859-1 maps each byte to one character; a short read or any other first five
                // bytes is refused.
                input.read(head) != 5 || String(head, Charsets.ISO_8859_1) != "%PDF-"
            }) {
            return refused()
        }
        return canonical
    }

    /** يجمع نصوص المساعدة من الأصول مع رقمي إصدار التطبيق والمحتوى. */
    internal fun help(): String {
        // A leading byte-order mark is removed from each asset text.
        fun text(name: String) = assets.open("help/$name").use { it.readBytes().toString(Charsets.UTF_8) }
            .removePrefix("\uFEFF")
        val json = JSONObject(text("texts.json"))
        // Null versionName becomes empty.
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        // Any Python failure gives an empty content version instead of failing the help request.
        val content = runCatching { python().callAttr("content_version").toString() }.getOrDefault("")
        // These keys are added to the object parsed from texts.json and replace any keys of the
        // same name there.
        return json.also {
            it.put("version", version)
            it.put("content", content)
            it.put("guide", text("guide.md"))
            it.put("license", text("license.txt"))
            it.put("notices", text("notices.md"))
        }.toString()
    }

    /**
     * Accepts only a base64 data URL: `data:application/pdf;base64,...` gives MIME
     * `application/pdf`, and `data:;base64,...` falls back to octet-stream. Invalid base64 makes
     * decode throw, which the bridge returns as an error.
     */
    internal fun saveFile(name: String, dataUrl: String): String {
        val comma = dataUrl.indexOf(',')
        if (!dataUrl.startsWith("data:") || comma <= 0 || dataUrl.substring(0, comma).endsWith(";base64").not())
            throw IllegalArgumentException("ملف غير صالح")
        val mime = dataUrl.substring(5, comma).removeSuffix(";base64").ifEmpty { "application/octet-stream" }
        val data = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT)
        // Path separators, reserved characters and control characters become spaces; the name is
        // trimmed, capped at 150 characters, and falls back to a default when empty.
        val display = name.replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), " ").trim().take(150).ifEmpty { "ملف" }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, display)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/منصة المؤلف")
            // The entry stays pending while it is written and becomes visible only when IS_PENDING
            // is reset to 0 below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("تعذر حفظ الملف في التنزيلات")
        contentResolver.openOutputStream(uri)!!.use { it.write(data) }
        values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        contentResolver.update(uri, values, null, null)
        return "حُفظ الملف في التنزيلات ← منصة المؤلف: $display"
    }

    @Deprecated("Activity result API is not needed for one file picker")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The chooser result is turned into URIs (or null) for the waiting page, and the callback
        // is dropped so it is never answered twice.
        if (requestCode == FILE_REQUEST) {
            fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCallback = null
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        // Gives a local page the chance to save state before the activity pauses.
        if (::web.isInitialized && isLocal(currentUrl)) web.evaluateJavascript("window.dispatchEvent(new Event('pagehide'))", null)
        super.onPause()
    }

    @Deprecated("Back is handled here to protect unsaved text")
    override fun onBackPressed() {
        // The tablet-only screen uses the default Back behaviour.
        if (!::web.isInitialized) return super.onBackPressed()
        // The page's `__androidBack` handler gets first say; the script result arrives as the JSON
        // text `true` only when it handled Back.
        web.evaluateJavascript("typeof __androidBack==='function'&&__androidBack()") {
            if (it != "true") backFromPage()
        }
    }

    private fun backFromPage() {
        // Goes back in history, else blocks leaving while the page's `dirty` flag is true, else
        // runs the default Back.
        if (web.canGoBack()) web.goBack()
        else web.evaluateJavascript("typeof dirty!=='undefined'&&!!dirty") { pending ->
            if (pending == "true") AlertDialog.Builder(this)
                .setMessage(
                    "توجد تعديلات لم تحفظها.\n" +
                    "احفظ التعديل أو اختر رجوع دون حفظ من شاشة التحرير، ثم أغلق البرنامج."
                )
                .setPositiveButton("العودة للنص", null).show()
            else superOnBackPressed()
        }
    }

    override fun onDestroy() {
        // Print views still waiting on a job are destroyed along with the main view.
        printing.forEach { it.destroy() }; printing.clear()
        if (::web.isInitialized) web.destroy()
        super.onDestroy()
    }

    /**
     * Lets the evaluateJavascript callback in backFromPage run the default Back, which finishes
     * the activity.
     */
    private fun superOnBackPressed() = super.onBackPressed()

    /**
     * Its `call` method is invoked from page script and returns at once; the result comes back
     * asynchronously through `__androidReply` with the same id.
     */
    inner class Bridge {
        @JavascriptInterface
        fun call(name: String, json: String, id: Int) {
            // Captured when the call arrives, so a request is refused unless it came from a local
            // page; the reply is sent only if a local page is still showing.
            val source = currentUrl
            thread(name = "author-platform-$name") {
                // يُنفَّذ الطلب خارج خيط الواجهة ثم تُعاد النتيجة إلى الصفحة.
                val reply = JSONObject().put("id", id)
                try {
                    if (!isLocal(source)) throw IllegalArgumentException("طلب غير صالح")
                    // An empty argument string is treated as an empty object.
                    val arg = JSONObject(json.ifEmpty { "{}" })
                    val value = when (name) {
                        "exportPdf" -> exportPdf(arg.optString("scope"), arg.optString("font"))
                        "openOriginalFile" -> openOriginalFile()
                        "shareFile" -> shareFile(arg)
                        "help" -> help()
                        "saveFile" -> saveFile(arg.optString("name"), arg.optString("dataUrl"))
                        else -> throw IllegalArgumentException("طلب غير صالح")
                    }
                    reply.put("ok", true).put("value", value)
                } catch (e: Throwable) {
                    reply.put("ok", false).put("error", e.message ?: e.toString())
                }
                runOnUiThread {
                    // The reply object's JSON text is spliced in as a script literal, for example
                    // `{"id":3,"ok":true,"value":"opened"}`.
                    if (isLocal(currentUrl)) web.evaluateJavascript("window.__androidReply&&__androidReply($reply)", null)
                }
            }
        }
    }

    companion object {
        /**
         * Request code that onActivityResult uses to find file-chooser results.
         */
        private const val FILE_REQUEST = 41
        /**
         * Smallest screen width, in dp, needed to run the app.
         */
        private const val TABLET_DP = 600
        /**
         * Background colour for the shell and the web view, also used as the button text colour.
         */
        private const val SHELL = 0xff15212b.toInt()
        /**
         * draftFile requires shared PDFs to sit directly in a folder with this name.
         */
        private const val SHARE_FOLDER = "مسودات_للمشاركة"
    }
}
