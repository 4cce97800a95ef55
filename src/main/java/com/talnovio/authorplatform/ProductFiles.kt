/*
 * Copies bundled program files from assets into filesDir/product, following a tab-separated
 * manifest. The copy is skipped when the stored receipt matches the bundled manifest. Files are
 * first written to a staging directory and then swapped in by renames. The receipt is written
 * last, so an interrupted install is redone on the next call.
 */
package com.talnovio.authorplatform

import android.content.Context
import java.io.File

object ProductFiles {
    fun install(context: Context): File {
        val root = File(context.filesDir, "product")
        val receipt = File(context.filesDir, "product.manifest")
        val manifest = context.assets.open("product/manifest.txt")
            .use { it.readBytes().toString(Charsets.UTF_8) }
        // Reinstall only when the bundled manifest differs from the installed copy.
        if (root.isDirectory && receipt.isFile && receipt.readText(Charsets.UTF_8) == manifest) {
            return root
        }
        val staging = File(context.filesDir, "product.new")
        staging.deleteRecursively()
        manifest.lineSequence().filter { it.isNotBlank() }
            .map { it.split('\t') }
            .forEach { parts ->
                require(parts.size == 3) { "bad manifest line" }
                val source = parts[1]
                val relativePath = parts[2]
                // Rejecting any ".." keeps every destination inside staging.
                require(".." !in relativePath) { "bad target" }
                val destination = File(staging, relativePath)
                destination.parentFile!!.mkdirs()
                context.assets.open("product/$source").use { input ->
                    destination.outputStream().use { output -> input.copyTo(output) }
                }
            }
        val previous = File(context.filesDir, "product.old")
        previous.deleteRecursively()
        if (root.exists()) {
            check(root.renameTo(previous)) { "cannot replace program files" }
        }
        check(staging.renameTo(root)) { "cannot place program files" }
        previous.deleteRecursively()
        receipt.writeText(manifest, Charsets.UTF_8)
        return root
    }
}
