/*
 * Launches ExampleActivity under Robolectric, the Android host on these machines, against the ad
 * server at -Dexample.baseUrl (see README). It waits past the one-second impression dwell, taps
 * the ad and prints the ad shown, the listener's callbacks and the SDK's diagnostics. Its name
 * keeps it out of the normal test run; -Dtest=ExampleRun selects it.
 */
package ad.elo.example

import ad.elo.androidsdk.Elo
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val baseUrl = checkNotNull(System.getProperty("example.baseUrl")) { "set -Dexample.baseUrl" }
        val activity = Robolectric.buildActivity(
            ExampleActivity::class.java,
            Intent().putExtra(ExampleActivity.EXTRA_BASE_URL, baseUrl),
        ).setup().get()

        val adView = waitFor { activity.window.decorView.findViewWithTag<TextView>(ExampleActivity.AD_VIEW_TAG) }
        println("ad shown: ${adView.text}")
        Thread.sleep(1_500)
        waitFor { activity.events.firstOrNull { it.startsWith("onAdDidTrackImpression") } }
        adView.performClick()
        waitFor { activity.events.firstOrNull { it.startsWith("onAdDidReceiveClick") } }

        println("listener callbacks:")
        activity.events.forEach { println("  $it") }
        println(Elo.diagnosticsSnapshot().asExportableText())
    }

    // Runs the main looper, where the activity's coroutines and the listener's callbacks run,
    // until the value shows up.
    private fun <T : Any> waitFor(find: () -> T?): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            find()?.let { return it }
            Thread.sleep(100)
        }
        error("timed out")
    }
}
