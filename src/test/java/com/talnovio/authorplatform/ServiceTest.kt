/*
 * Robolectric tests, on a tablet-sized screen, of the services the page reaches through TestApp:
 * http for the local /api routes, and send, reply or call for the AuthorAndroid bridge. Each test
 * starts its own TestApp, except the vault test, which sets NativeBridge.app itself.
 */
package com.talnovio.authorplatform

import android.content.Intent
import android.webkit.WebView
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TABLET)
class ServiceTest {
    /**
     * With a body, http sends a POST, so this saves while text() reads back with a GET.
     */
    private fun TestApp.save(text: String) = http("$origin/api/text", JSONObject().put("text", text).toString())

    private fun TestApp.text() = JSONObject(http("$origin/api/text")).getString("text")

    @Test
    fun exportPdfPrintsTheAskedChapterAndRefusesABadScope() {
        val app = TestApp()
        // Text before the first '# ' line is an introduction, followed by two chapters; scope "2"
        // picks the second, whose '<ب>' checks HTML escaping.
        app.save("مقدمة\n# الأول\nنص أ\n# الثاني\nنص <ب>")
        app.send("exportPdf", JSONObject().put("scope", "2").put("font", "serif"))
        // The private printing set holds the WebViews being printed; it fills only once the main
        // looper runs, hence waitFor.
        @Suppress("UNCHECKED_CAST")
        val printing = MainActivity::class.java.getDeclaredField("printing")
            .apply { isAccessible = true }.get(app.activity) as Set<WebView>
        waitFor { printing.isNotEmpty() }
        val printer = printing.single()
        val html = File(app.activity.filesDir, "AuthorPlatform/export.html")
        assertEquals("file://${html.path}", shadowOf(printer).lastLoadedUrl)
        // The test ends the export page's load itself, which lets printing go on to the ok reply
        // and to destroying the WebView.
        shadowOf(printer).webViewClient.onPageFinished(printer, shadowOf(printer).lastLoadedUrl)
        assertTrue(app.reply().getBoolean("ok"))
        assertTrue(shadowOf(printer).wasDestroyCalled())
        val page = html.readText()
        assertTrue(page.contains("<p>نص &lt;ب&gt;</p>") && page.contains("font-family:serif"))
        assertFalse(page.contains("نص أ"))
        // Only two chapters exist, so scope "3" is answered with an error.
        assertTrue(app.call("exportPdf", JSONObject().put("scope", "3")).getString("error").contains("لا يوجد فصل"))
    }

    @Test
    fun openOriginalFileOpensTheImportedFile() {
        val app = TestApp()
        assertEquals("لا يوجد ملف أصلي محفوظ لهذا المشروع", app.call("openOriginalFile").getString("value"))
        // The name's '../' part is dropped: the file is kept under original by its last name only,
        // as the URI path below shows.
        http("${app.origin}/api/import?name=${URLEncoder.encode("../ملاحظات.txt", "UTF-8")}", "سطر أول")
        assertEquals("سطر أول", app.text())
        // An empty value means the viewer chooser was started instead of a message being returned.
        assertEquals("", app.call("openOriginalFile").getString("value"))
        val chooser = shadowOf(app.activity).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.talnovio.authorplatform.files", view.data!!.authority)
        assertEquals("/author/original/ملاحظات.txt", view.data!!.path)
        assertEquals("text/plain", view.type)
    }

    @Test
    fun textSurvivesSaveAndFallsBackToTheCloudCopy() {
        val app = TestApp()
        assertEquals("", app.text())
        app.save("نص المؤلف")
        assertEquals("نص المؤلف", app.text())
        // After the device copy is overwritten with other bytes, the saved text still reads back,
        // so it must come from another stored copy.
        File(app.activity.filesDir, "AuthorPlatform/text.bin").writeText("from another device")
        assertEquals("نص المؤلف", app.text())
    }

    @Test
    fun helpJoinsTheTextsWithBothVersions() {
        val app = TestApp()
        val assets = app.activity.assets
        fun asset(name: String) = assets.open(name).use { it.readBytes() }
        val help = JSONObject(app.call("help").getString("value"))
        assertEquals("مساعدة منصة المؤلف", help.getString("title"))
        assertEquals(String(asset("help/guide.md")), help.getString("guide"))
        assertEquals(String(asset("help/license.txt")), help.getString("license"))
        assertEquals(String(asset("help/notices.md")), help.getString("notices"))
        assertEquals("1.0", help.getString("version"))
        val digest = MessageDigest.getInstance("SHA-256").digest(asset("product/manifest.txt"))
        // content is the first 12 hex digits of the SHA-256 of the manifest; %02x keeps leading
        // zeros, so byte 0x0a gives "0a".
        assertEquals(digest.joinToString("") { "%02x".format(it) }.take(12), help.getString("content"))
    }

    @Test
    fun nativeBridgeSealsWithBothVaultsAndRefusesChangedBlobs() {
        // No activity is started in this test, so NativeBridge.app is set directly for the vaults
        // to find their files.
        NativeBridge.app = RuntimeEnvironment.getApplication()
        val raw = "نص".toByteArray()
        val device = NativeBridge.protect(raw)
        val cloud = NativeBridge.cloudProtect(raw)
        assertTrue(NativeBridge.unprotect(device).contentEquals(raw))
        assertTrue(NativeBridge.cloudUnprotect(cloud).contentEquals(raw))
        // Index 20 lies past any 12-byte IV; in KeyVault's layout the 4 UTF-8 bytes of "نص" give
        // 32-byte blobs, and index 20 falls in the GCM tag, so unprotecting must throw.
        device[20] = (device[20] + 1).toByte()
        cloud[20] = (cloud[20] + 1).toByte()
        assertThrows(Exception::class.java) { NativeBridge.unprotect(device) }
        assertThrows(Exception::class.java) { NativeBridge.cloudUnprotect(cloud) }
    }
}
