/*
 * Robolectric tests that drive the start screen as a user would, against a real ChartPassServer on
 * a free local port. connect starts whatever activity the launch intent names, types the address
 * and taps 연결. screen and child then pick views out of the content frame. Connecting runs on a
 * worker thread, so the first test polls the main looper until a WebView shows up.
 */
package kr.co.peltaren.chartpass

import ChartPassServer
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = ChartPassServer.start("127.0.0.1", 0, "0.4.3")
    private val port = server.address.port

    @After fun stopServer() = server.stop(0)

    /** Starts what the launcher would, types the address and taps 연결. */
    private fun connect(text: String): Activity {
        // Going through the launch intent also checks that the manifest's launcher entry opens the
        // expected screen.
        val intent = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)!!
        @Suppress("UNCHECKED_CAST")
        val start = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(start, intent).setup().get()
        val views = activity.screen() as ViewGroup
        views.child<EditText> { true }.setText(text)
        views.child<Button> { it.text == "연결" }.performClick()
        return activity
    }

    /**
     * The content frame's first child is what setContentView was given: the LinearLayout before
     * connecting, the WebView after open.
     */
    private fun Activity.screen(): View = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    /**
     * single throws unless exactly one child matches, so a missing or duplicated label fails the
     * test at once.
     */
    private inline fun <reified T : View> ViewGroup.child(test: (T) -> Boolean): T =
        (0 until childCount).map(::getChildAt).filterIsInstance<T>().single(test)

    @Test fun connectOpensTheServersWebPages() {
        for (text in listOf("127.0.0.1:$port", "localhost:$port")) {
            val activity = connect(text)
            // Up to 100 rounds of 50 ms, about five seconds; idle runs the work posted by
            // runOnUiThread.
            for (i in 1..100) {
                if (activity.screen() is WebView) break
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            val web = activity.screen() as WebView
            assertEquals(text, "http://127.0.0.1:$port/web/", shadowOf(web).lastLoadedUrl)
        }
    }

    @Test fun emptyAddressShowsParseAddrsMessage() {
        // A blank address fails in parseAddr before any thread starts, so the message is there
        // without polling.
        val views = connect(" ").screen() as ViewGroup
        assertEquals("서버 주소를 넣어 주세요 (예: 192.168.0.13)",
            views.child<TextView> { it.javaClass == TextView::class.java }.text)
    }
}
