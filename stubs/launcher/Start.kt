/*
 * The start launcher: plays a tablet's launcher under Robolectric. It opens MainActivity on a
 * tablet-size screen, lets its start finish, prints the URL that the WebView loaded (or the error
 * page's title and message) and ends. Not a test: its name keeps it out of `mvn test`; the README's
 * start command runs it.
 */
package launcher

import android.os.Looper
import android.text.Html
import android.webkit.WebView
import android.widget.FrameLayout
import com.talnovio.authorplatform.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        val web = shadowOf(content.getChildAt(0) as WebView)
        val placeholder = web.lastLoadDataWithBaseURL
        val deadline = System.currentTimeMillis() + 60_000
        while (web.lastLoadedUrl == null && web.lastLoadDataWithBaseURL === placeholder &&
            System.currentTimeMillis() < deadline
        ) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println(web.lastLoadedUrl ?: Html.fromHtml(web.lastLoadDataWithBaseURL.data, 0).toString().trim())
    }
}
