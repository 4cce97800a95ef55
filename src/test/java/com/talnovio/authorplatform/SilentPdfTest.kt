/*
 * Checks SilentPdf.write against a scripted PrintDocumentAdapter. For every way a layout or a
 * write can end, the outcome must be reported exactly once and onFinish must run exactly once. A
 * success must also leave the adapter's bytes in the file.
 */
package com.talnovio.authorplatform

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.SilentPdf
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SilentPdfTest {
    /** An adapter that ends its layout and its write as it is told, and writes "%PDF-" on success. */
    private class Adapter(val layout: String, val write: String, val failsOnFinish: Boolean = false) : PrintDocumentAdapter() {
        var finished = 0

        /**
         * layout and write each take "ok", "cancel", an empty string for a failure with a null
         * message, or any other text, which becomes the failure message.
         */
        override fun onLayout(
            old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal,
            callback: LayoutResultCallback, extras: Bundle
        ) = when (layout) {
            "ok" -> callback.onLayoutFinished(PrintDocumentInfo.Builder("draft").build(), true)
            "cancel" -> callback.onLayoutCancelled()
            else -> callback.onLayoutFailed(layout.ifEmpty { null })
        }

        override fun onWrite(
            pages: Array<PageRange>, out: ParcelFileDescriptor, cancel: CancellationSignal, callback: WriteResultCallback
        ) = when (write) {
            "ok" -> {
                // The write goes through a dup because closing the AutoCloseOutputStream also
                // closes the descriptor it wraps, and out must stay open until run closes it.
                ParcelFileDescriptor.AutoCloseOutputStream(out.dup()).use { it.write("%PDF-".toByteArray()) }
                callback.onWriteFinished(pages)
            }
            "cancel" -> callback.onWriteCancelled()
            else -> callback.onWriteFailed(write.ifEmpty { null })
        }

        override fun onFinish() {
            finished++
            if (failsOnFinish) throw IllegalStateException("finish")
        }
    }

    private fun run(adapter: Adapter): String? {
        val file = File.createTempFile("draft", ".pdf")
        val out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY)
        val outcomes = mutableListOf<String?>()
        // outcomes is checked as soon as write returns, so in these cases the outcome must arrive
        // before write returns.
        SilentPdf.write(adapter, PrintAttributes.Builder().build(), out) { outcomes.add(it) }
        out.close()
        assertEquals(1, outcomes.size)
        assertEquals(1, adapter.finished)
        if (outcomes[0] == null) assertEquals("%PDF-", file.readText())
        file.delete()
        return outcomes[0]
    }

    @Test
    fun writesThePdfOrReportsWhyNot() {
        assertEquals(null, run(Adapter("ok", "ok")))
        // A throwing onFinish after a good write still counts as a success.
        assertEquals(null, run(Adapter("ok", "ok", failsOnFinish = true)))
        assertEquals("no paper", run(Adapter("no paper", "ok")))
        // A null failure message is replaced by a fixed text, "layout failed" or "write failed".
        assertEquals("layout failed", run(Adapter("", "ok")))
        assertEquals("layout cancelled", run(Adapter("cancel", "ok")))
        assertEquals("disk full", run(Adapter("ok", "disk full")))
        assertEquals("write failed", run(Adapter("ok", "")))
        assertEquals("write cancelled", run(Adapter("ok", "cancel")))
    }
}
