/*
 * Helpers shared by the Robolectric tests. waitFor runs main-looper work until a condition holds,
 * and http talks to the local server. TestApp starts MainActivity on a tablet and waits for its
 * served page. Its send reaches the bridge object directly, and reply picks the answer out of the
 * script the activity then evaluates.
 */
package com.talnovio.authorplatform

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val TABLET = "w1280dp-h800dp-land-mdpi"

/** Idles the main looper, where the app's threads post their work, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    // Each pass checks the condition, sleeps 10 ms for other threads, then runs what was posted to
    // the main looper; after 60 seconds it fails with "timed out".
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun webOf(activity: Activity) =
    (activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout).getChildAt(0) as WebView

fun http(url: String, body: String? = null): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    // Bodies of answers from 400 up are read from errorStream, so an error comes back as text
    // instead of an exception.
    return (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)
        .use { it.readBytes().toString(Charsets.UTF_8) }
}

/** MainActivity started on a tablet, with its first local page finished as the WebView would. */
class TestApp {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val web = webOf(activity)
    val url: String

    init {
        // FileProvider keeps its roots for the process, while each test has a data folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        waitFor { shadowOf(web).lastLoadedUrl != null }
        url = shadowOf(web).lastLoadedUrl
        // The served URL is finished by hand, which makes the activity run its page-finished work,
        // such as evaluating the bridge script ShellTest checks for.
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    val origin get() = url.substringBeforeLast('/')

    fun send(name: String, arg: JSONObject = JSONObject()) =
        (shadowOf(web).getJavascriptInterface("AuthorAndroid") as MainActivity.Bridge).call(name, arg.toString(), 7)

    /** The reply that the page's __androidReply receives; it lands only when the main looper runs. */
    fun reply(): JSONObject {
        val before = shadowOf(web).lastEvaluatedJavascript
        // !== compares identity, so a new script with the same text as the previous one still
        // counts as new.
        waitFor { shadowOf(web).lastEvaluatedJavascript.let { it !== before && "__androidReply(" in it } }
        // Strips "__androidReply(" and the final ")", so "__androidReply({"ok":true})" gives
        // {"ok":true}.
        return JSONObject(shadowOf(web).lastEvaluatedJavascript.substringAfter("__androidReply(").dropLast(1))
    }

    fun call(name: String, arg: JSONObject = JSONObject()): JSONObject {
        send(name, arg)
        return reply()
    }
}
