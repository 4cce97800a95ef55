/*
 * Robolectric tests of MainActivity as a host for the served page, mostly on the class's tablet
 * configuration with ShadowFileChooserParams in place. Most start a TestApp and drive the
 * WebView's clients directly through its shadow. They then check what the activity started,
 * evaluated or answered. A few build the activity bare to see what happens before, or without, a
 * served page.
 */
package com.talnovio.authorplatform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TABLET, shadows = [ShadowFileChooserParams::class])
class ShellTest {
    /**
     * This test alone runs on a phone-sized screen, overriding the class's tablet qualifiers.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    fun phoneShowsTabletOnlyMessageAndRecreatesWhenScreenGrows() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Where the tablet layout has the WebView as the box's first child, here it is a column
        // holding the message and a close button.
        val box = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        val column = box.getChildAt(0) as LinearLayout
        assertEquals("منصة المؤلف مصمّمة للأجهزة اللوحية والشاشات الكبيرة", (column.getChildAt(0) as TextView).text)
        val close = column.getChildAt(1) as Button
        assertEquals("إغلاق", close.text)
        close.performClick()
        assertTrue(activity.isFinishing)
        // Even after the close button, growing the screen to tablet size leaves the controller
        // holding a new activity once the main looper runs.
        RuntimeEnvironment.setQualifiers(TABLET)
        controller.configurationChange()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(activity, controller.get())
    }

    @Test
    fun tabletShowsPlaceholderThenLoadsTheServedPage() {
        val app = TestApp()
        // Before the server answers, a placeholder page is shown through loadDataWithBaseURL; the
        // served page then loads by URL.
        assertTrue(shadowOf(app.web).lastLoadDataWithBaseURL.data.contains("جارٍ فتح منصة المؤلف"))
        assertTrue(app.url.matches(Regex("""http://127\.0\.0\.1:\d+/index\.html""")))
        // clearHistory was called, so the placeholder is not left as an entry that WebView back
        // navigation could reach.
        assertTrue(shadowOf(app.web).wasClearHistoryCalled())
        assertTrue(shadowOf(app.web).lastEvaluatedJavascript.contains("window.androidCall"))
        assertTrue(http(app.url).contains("<textarea id=\"text\">"))
    }

    @Test
    fun failedStartShowsTheErrorOnThePlaceholderPage() {
        // A plain file where the AuthorPlatform folder should be makes start-up fail, and the page
        // then shows the failure's message, which here contains File exists.
        File(RuntimeEnvironment.getApplication().filesDir, "AuthorPlatform").writeText("not a folder")
        val web = webOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The failure reaches the page through the main looper, so waitFor runs it until the
        // placeholder text is gone.
        waitFor { "جارٍ فتح" !in shadowOf(web).lastLoadDataWithBaseURL.data }
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("<h1 style=\"font-size:26px\">تعذر فتح منصة المؤلف</h1>"))
        assertTrue(page.contains("File exists"))
        assertNull(shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun productInstallsOnceAndAgainWhenTheReceiptDiffers() {
        val context = RuntimeEnvironment.getApplication()
        val page = context.assets.open("product/index.html").use { it.readBytes() }
        // install returns the folder holding the copied product, whose index.html matches the
        // asset byte for byte; while product.manifest is unchanged, a second install leaves the
        // edit alone.
        val installed = File(ProductFiles.install(context), "index.html")
        assertTrue(installed.readBytes().contentEquals(page))
        installed.writeText("edited")
        ProductFiles.install(context)
        assertEquals("edited", installed.readText())
        // A product.manifest whose content differs makes install copy the files again, undoing the
        // edit.
        File(context.filesDir, "product.manifest").writeText("older")
        ProductFiles.install(context)
        assertTrue(installed.readBytes().contentEquals(page))
    }

    @Test
    fun shareFileSendsOnlyDraftPdfsToWhatsappOrMail() {
        val app = TestApp()
        val root = File(app.activity.filesDir, "AuthorPlatform")
        // Only PDFs in the share folder are accepted; this one starts with %PDF, like a real file.
        val pdf = File(root, "مسودات_للمشاركة/مسودة.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
        fun share(path: String, target: String = "whatsapp") =
            app.call("shareFile", JSONObject().put("path", path).put("target", target)
                .put("phone", "+966 50-123 4567").put("email", "reader@example.com"))

        assertEquals("opened", share(pdf.path).getString("value"))
        val whatsapp = shadowOf(app.activity).nextStartedActivity
        assertEquals("com.whatsapp", whatsapp.`package`)
        // The jid keeps only the phone's digits, dropping '+', spaces and '-', before the suffix.
        assertEquals("966501234567@s.whatsapp.net", whatsapp.getStringExtra("jid"))
        // Mail goes through a chooser and answers ok rather than a value.
        assertTrue(share(pdf.path, "email").getBoolean("ok"))
        val mail = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        val inner = mail.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("reader@example.com", inner.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        val outside = File(root, "x.pdf").apply { writeText("%PDF-1.4") }
        val notPdf = File(pdf.parentFile, "fake.pdf").apply { writeText("text") }
        // Each of these is refused: a PDF outside the share folder, a path through '..' even
        // though it names the same file, a .pdf whose bytes are plain text, and an unknown target.
        for (refused in listOf(share(outside.path), share("${pdf.parent}/../مسودات_للمشاركة/مسودة.pdf"),
            share(notPdf.path), share(pdf.path, "sms"))) {
            assertEquals("طلب غير صالح", refused.getString("error"))
        }
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun saveFileWritesTheBytesToDownloads() {
        val app = TestApp()
        val resolver = shadowOf(app.activity.contentResolver)
        val bytes = ByteArrayOutputStream()
        // The first entry that the shadow resolver inserts gets the id 1.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), bytes)
        val data = Base64.encodeToString("مرحبا".toByteArray(), Base64.NO_WRAP)
        // '/' and ':' in the name become spaces, so "a/b:c.txt" is saved as "a b c.txt".
        val saved = app.call("saveFile", JSONObject().put("name", "a/b:c.txt").put("dataUrl", "data:text/plain;base64,$data"))
        assertTrue(saved.getString("value").endsWith("a b c.txt"))
        assertEquals("مرحبا", bytes.toString(Charsets.UTF_8))
        // Exactly one Downloads row is inserted, with the MIME type and the app's folder under
        // Download, and exactly one update sets IS_PENDING to 0.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("text/plain", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download/منصة المؤلف", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        val refused = app.call("saveFile", JSONObject().put("name", "a").put("dataUrl", "data:text/plain,plain"))
        assertEquals("ملف غير صالح", refused.getString("error"))
    }

    @Test
    fun bridgeRefusesUnknownNamesAndPagesThatAreNotLocal() {
        val app = TestApp()
        assertEquals("طلب غير صالح", app.call("format").getString("error"))
        // A non-local page starts before the call, so the call is refused, even though a local
        // page finishes before the reply is read.
        shadowOf(app.web).webViewClient.onPageStarted(app.web, "https://example.com/", null)
        app.send("help")
        shadowOf(app.web).webViewClient.onPageFinished(app.web, app.url)
        assertEquals("طلب غير صالح", app.reply().getString("error"))
    }

    @Test
    fun fileChooserResultReachesThePageOnce() {
        val app = TestApp()
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // Returning true means the activity took the callback and started the picker for a result.
        assertTrue(shadowOf(app.web).webChromeClient.onShowFileChooser(app.web, ValueCallback { answers.add(it) }, params))
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = Uri.parse("content://documents/1")
        // The same result arrives twice, but the page's callback gets only the first, parsed
        // through ShadowFileChooserParams.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers.map { it!!.single() })
    }

    @Test
    fun backGoesToThePageThenAsksAboutUnsavedTextThenCloses() {
        val app = TestApp()
        fun back(vararg answers: String) {
            // Each back press evaluates a script on the page; each answer goes to the latest
            // script's callback, which may evaluate the next script.
            app.activity.onBackPressed()
            for (answer in answers) shadowOf(app.web).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }
        // A true first answer keeps the activity open. A false one leads to a second script, where
        // true brings up the unsaved-text dialog and false finishes the activity.
        back("true")
        assertFalse(app.activity.isFinishing)
        back("false", "true")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertFalse(app.activity.isFinishing)
        back("false", "false")
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun pauseSendsPagehideToTheLocalPage() {
        val app = TestApp()
        app.controller.pause()
        assertEquals("window.dispatchEvent(new Event('pagehide'))", shadowOf(app.web).lastEvaluatedJavascript)
    }

    @Test
    fun linksStayLocalOpenOutsideOrAreDropped() {
        val app = TestApp()
        fun open(url: String) = shadowOf(app.web).webViewClient.shouldOverrideUrlLoading(app.web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(open("${app.origin}/index.html#help"))
        for (url in listOf("https://example.com/", "mailto:a@example.com")) {
            // Web and mailto links are taken away from the WebView and opened by a started
            // activity with the URL as its data.
            assertTrue(open(url))
            assertEquals(Uri.parse(url), shadowOf(app.activity).nextStartedActivity.data)
        }
        // intent: links are also taken away from the WebView but start nothing.
        assertTrue(open("intent://x#Intent;end"))
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun rendererCrashOfTheMainViewRecreatesTheActivity() {
        val app = TestApp()
        val crash = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true reports the main WebView's crash as handled, so the process is not
        // killed; the activity is recreated once the main looper runs.
        assertTrue(shadowOf(app.web).webViewClient.onRenderProcessGone(app.web, crash))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(app.activity, app.controller.get())
    }
}
