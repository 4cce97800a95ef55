/*
 * The start launcher: plays a tablet's launcher under Robolectric. It opens MainActivity on a
 * tablet-size screen, lets its start finish, prints the URL that the WebView loaded (or the error
 * page's title and message) and ends. Not a test: its name keeps it out of `mvn test`; the README's
 * start command runs it. It shares the tests' screen size and waiting (src/test/.../TestApp.kt).
 */
package launcher

import android.text.Html
import com.talnovio.authorplatform.MainActivity
import com.talnovio.authorplatform.TABLET
import com.talnovio.authorplatform.waitFor
import com.talnovio.authorplatform.webOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TABLET)
class Start {
    @Test
    fun start() {
        val web = shadowOf(webOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
        // The start ends with the served page's URL, or with the error in place of the placeholder.
        waitFor { web.lastLoadedUrl != null || "جارٍ فتح" !in web.lastLoadDataWithBaseURL.data }
        println(web.lastLoadedUrl ?: Html.fromHtml(web.lastLoadDataWithBaseURL.data, 0).toString().trim())
    }
}
