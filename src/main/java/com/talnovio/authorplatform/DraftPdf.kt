/*
 * Renders HTML to a PDF by loading it into an off-screen WebView on the main looper and handing
 * the WebView's print adapter to SilentPdf, while the calling thread blocks on a latch. The
 * main-thread block sets error from SilentPdf's outcome and counts the latch down. The caller then
 * posts the WebView's destruction, closes the file, and throws if error is still set. One lock
 * serializes the calls, so only one draft prints at a time.
 */
package com.talnovio.authorplatform

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.SilentPdf
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Prints an HTML text to a PDF file of the given page size, without the print dialog. */
object DraftPdf {
    private val lock = Object()

    fun print(
        context: Context,
        html: String,
        pdf: String,
        widthMils: Int,
        heightMils: Int
    ) {
        synchronized(lock) {
            // The WebView lives on the main looper while this thread waits on the latch.
            check(Looper.myLooper() != Looper.getMainLooper()) {
                "Draft printing must not run on the main thread"
            }
            val done = CountDownLatch(1)
            val handler = Handler(Looper.getMainLooper())
            // Replaced by SilentPdf's outcome: null once the PDF is written.
            var error: String? = "انتهت مهلة إنشاء ملف PDF"
            var web: WebView? = null
            // The file is opened on the calling thread before anything is posted, so a path that
            // cannot be created throws here with no WebView made; MODE_TRUNCATE empties an
            // existing PDF.
            val out = ParcelFileDescriptor.open(
                File(pdf),
                ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or
                    ParcelFileDescriptor.MODE_WRITE_ONLY
            )
            handler.post {
                val view = WebView(context)
                web = view
                view.settings.javaScriptEnabled = false
                view.settings.allowFileAccess = false
                view.settings.allowContentAccess = false
                view.webViewClient = object : WebViewClient() {
                    private var started = false

                    override fun onPageFinished(v: WebView, url: String) {
                        // onPageFinished can fire more than once for one load, so only its first
                        // call starts a print.
                        if (started) return
                        started = true
                        // Page sizes are in mils, thousandths of an inch: 8500 by 11000 gives US
                        // Letter, and the 300 dpi resolution is only declared to the adapter.
                        val attributes = PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize("draft", "draft", widthMils, heightMils))
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                            .build()
                        SilentPdf.write(v.createPrintDocumentAdapter("draft"), attributes, out) {
                            error = it
                            done.countDown()
                        }
                    }
                }
                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
            // The return of await is ignored: if nothing arrives within 120 seconds, error keeps
            // its timeout message and the call throws it.
            done.await(120, TimeUnit.SECONDS)
            handler.post { web?.destroy() }
            out.close()
            error?.let { throw IllegalStateException(it) }
        }
    }
}
