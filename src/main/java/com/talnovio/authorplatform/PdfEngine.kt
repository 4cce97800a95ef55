/*
 * Extracts PDF contents inside a hidden WebView on the main thread while the calling background
 * thread waits on a latch. extract handles one job at a time under a lock. WebViewAssetLoader
 * serves the PDF bytes and hints under /job/ and bundled assets under /assets/, and then the
 * import page is loaded. The page reports back through the AndroidPdf interface, whose done or
 * fail sets the shared result and releases the latch. After the wait, the WebView is destroyed on
 * the main thread.
 */
package com.talnovio.authorplatform

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object PdfEngine {
    private val lock = Object()

    fun extract(
        context: Context,
        pdf: ByteArray,
        hints: String
    ): String =
        synchronized(lock) {
            // Blocking the main thread here would deadlock, because the WebView work posted below
            // runs on that thread and could never start.
            check(Looper.myLooper() != Looper.getMainLooper()) {
                "PDF import must not run on the main thread"
            }
            val done = CountDownLatch(1)
            val handler = Handler(Looper.getMainLooper())
            // This default error JSON is returned unchanged if neither callback fires before the
            // wait ends.
            var result = JSONObject()
                .put("error", "انتهت مهلة قراءة ملف PDF")
                .toString()
            var web: WebView? = null
            handler.post {
                val loader = WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
                    .addPathHandler("/job/") { path ->
                        when (path) {
                            "input.pdf" -> WebResourceResponse(
                                "application/pdf", null, ByteArrayInputStream(pdf)
                            )
                            "hints.json" -> WebResourceResponse(
                                "application/json", "utf-8",
                                ByteArrayInputStream(hints.toByteArray(Charsets.UTF_8))
                            )
                            else -> null
                        }
                    }
                    .build()
                val view = WebView(context)
                web = view
                view.settings.javaScriptEnabled = true
                view.settings.allowFileAccess = false
                view.settings.allowContentAccess = false
                view.webViewClient = object : WebViewClient() {
                    override fun shouldInterceptRequest(
                        v: WebView,
                        request: WebResourceRequest
                    ) = loader.shouldInterceptRequest(request.url)

                    // Returning true blocks every navigation the page attempts, so the view stays
                    // on the import page.
                    override fun shouldOverrideUrlLoading(
                        v: WebView,
                        request: WebResourceRequest
                    ) = true
                }
                view.addJavascriptInterface(object {
                    @JavascriptInterface
                    fun done(json: String) {
                        result = json
                        done.countDown()
                    }

                    @JavascriptInterface
                    fun fail(message: String) {
                        result = JSONObject().put("error", message).toString()
                        done.countDown()
                    }
                }, "AndroidPdf")
                // The hints=1 flag only tells the page to fetch hints.json, and the /job/ handler
                // serves that file either way.
                view.loadUrl(
                    "https://appassets.androidplatform.net/assets/pdfimport/index.html" +
                        if (hints.isEmpty()) "" else "?hints=1"
                )
            }
            // The boolean from await is ignored, so after 180 seconds without a callback the
            // default error JSON is returned.
            done.await(180, TimeUnit.SECONDS)
            handler.post { web?.destroy() }
            result
        }
}
