/*
 * Static entry points that forward byte arrays and strings to KeyVault, CloudKeyVault, PdfEngine
 * and DraftPdf. app must be assigned before extractPdf, printDraft or asset are called, because
 * each of them reads it.
 */
package com.talnovio.authorplatform

import android.content.Context

object NativeBridge {
    /**
     * Volatile so that a Context assigned on one thread is seen by calls made on other threads.
     */
    @Volatile
    lateinit var app: Context
    @JvmStatic fun protect(raw: ByteArray) = KeyVault.protect(raw)
    @JvmStatic fun unprotect(blob: ByteArray) = KeyVault.unprotect(blob)
    @JvmStatic fun cloudProtect(raw: ByteArray) = CloudKeyVault.wrap(raw)
    @JvmStatic fun cloudUnprotect(blob: ByteArray) = CloudKeyVault.unwrap(blob)
    @JvmStatic fun extractPdf(pdf: ByteArray, hints: String) = PdfEngine.extract(app, pdf, hints)
    @JvmStatic fun printDraft(
        html: String,
        pdf: String,
        widthMils: Int,
        heightMils: Int
    ) = DraftPdf.print(app, html, pdf, widthMils, heightMils)
    @JvmStatic fun asset(name: String) = app.assets.open(name).use { it.readBytes() }
}
