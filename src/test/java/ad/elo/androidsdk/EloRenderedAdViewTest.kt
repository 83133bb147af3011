/*
 * EloRenderedAdView in a Compose host under Robolectric: the renderer's configurable path, the
 * render report, and the impression after one second at half visibility.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.tracking.AdRenderOptions
import ad.elo.androidsdk.mediation.tracking.ConfigurableAdRenderer
import ad.elo.androidsdk.ui.EloRenderedAdView
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Robolectric runner supplies the activity, the main looper and the Compose host these tests
 * run on.
 */
@RunWith(RobolectricTestRunner::class)
class EloRenderedAdViewTest {
    /**
     * The options differ from the defaults, so seeing them in the renderer's calls proves they
     * were passed through.
     */
    private val options = AdRenderOptions(showDescription = false)

    /**
     * The plain overloads throw, so any use of the non-configurable path fails the test.
     */
    private class Renderer : ConfigurableAdRenderer {
        val calls = mutableListOf<String>()
        override val minimumDisplayHeightDp = 50

        override fun makeView(context: Context): View = error("the configurable path takes the options")

        override fun makeView(context: Context, options: AdRenderOptions): View = TextView(context).also { calls += "make $options" }

        override fun update(view: View) = error("the configurable path takes the options")

        override fun update(view: View, options: AdRenderOptions) {
            calls += "update $options"
        }

        override fun release(view: View) {}
    }

    /**
     * Elo is configured in show(), so shutting it down here keeps its global state from reaching
     * the next test.
     */
    @After
    fun tearDown() = Elo.shutdown()

    private fun show(ad: EloAd, modifier: Modifier = Modifier): Renderer {
        Elo.configure(RuntimeEnvironment.getApplication(), "pub", "unit")
        val renderer = Renderer()
        // setup() takes the activity through to resumed, so the ComposeView is attached and can
        // compose and lay out.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(ComposeView(activity).apply { setContent { EloRenderedAdView(ad, renderer, modifier, options) } })
        // Idling the main looper runs the pending composition and layout before any assertion.
        shadowOf(Looper.getMainLooper()).idle()
        return renderer
    }

    @Test
    fun hostsTheRendererAndReportsRenderThenImpressionAfterOneSecond() {
        val tracker = RecordingTracker()
        val renderer = show(fakeAd("shown", tracker))
        // The view is made once and updated once, both times with the options.
        assertEquals(listOf("make $options", "update $options"), renderer.calls)
        waitUntil { tracker.calls == listOf("render") }
        // About 400 ms after the render report, the one-second visibility window has not elapsed,
        // so no impression may exist yet.
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("render"), tracker.calls)
        // About 1.2 s have passed in total, which is past one second, so the impression should now
        // arrive.
        Thread.sleep(800)
        waitUntil { tracker.calls == listOf("render", "impression") }
    }

    @Test
    fun noImpressionWhileTheAdIsOffScreen() {
        val tracker = RecordingTracker()
        // An offset of 5,000 dp puts the view well below the screen, so it never reaches half
        // visibility.
        show(fakeAd("hidden", tracker), Modifier.offset(y = 5_000.dp))
        waitUntil { tracker.calls == listOf("render") }
        // This waits beyond one second, runs the looper, then gives any posted work a moment to
        // finish. Render is still reported, but impression is not.
        Thread.sleep(1_300)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
        assertEquals(listOf("render"), tracker.calls)
    }
}
