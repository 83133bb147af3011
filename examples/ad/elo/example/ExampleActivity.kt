/*
 * An app's part, and no more: configures the SDK with the ad server base URL it is handed, keeps
 * the listener it sets, loads an ad for a two-message conversation and shows it with
 * EloRenderedAdView and a small renderer of its own. A tap on the ad tracks a click.
 */
package ad.elo.example

import ad.elo.androidsdk.AdDisplayPosition
import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdListener
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.EloNetworkConfiguration
import ad.elo.androidsdk.mediation.tracking.AdRenderOptions
import ad.elo.androidsdk.mediation.tracking.ConfigurableAdRenderer
import ad.elo.androidsdk.ui.EloRenderedAdView
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ExampleActivity : ComponentActivity() {
    /** What the listener heard, in order. */
    val events = mutableListOf<String>()

    // Elo holds its listener weakly: the activity keeps this reference.
    private val listener = object : EloAdListener {
        override fun onAdDidLoad(ad: EloAd) { events += "onAdDidLoad: ${ad.title}" }

        override fun onAdDidFail(error: EloError) { events += "onAdDidFail: $error" }

        override fun onAdDidTrackImpression(ad: EloAd) { events += "onAdDidTrackImpression: ${ad.id}" }

        override fun onAdDidReceiveClick(ad: EloAd) { events += "onAdDidReceiveClick: ${ad.id}" }
    }

    private val ad = mutableStateOf<EloAd?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Elo.configure(
            this,
            EloConfiguration(
                elo = EloNetworkConfiguration(publisherId = "example-publisher", adUnitId = "example-chat-insert"),
                baseUrl = intent.getStringExtra(EXTRA_BASE_URL),
            ),
        )
        Elo.setListener(listener)
        setContentView(
            ComposeView(this).apply {
                setContent {
                    ad.value?.let { shown -> EloRenderedAdView(shown, remember(shown) { TextAdRenderer(shown) }) }
                }
            },
        )
        lifecycleScope.launch {
            val result = Elo.loadAd(
                messages = listOf(
                    ChatMessage(role = ChatMessage.Role.USER, content = "Which hiking boots keep my feet dry?"),
                    ChatMessage(role = ChatMessage.Role.ASSISTANT, content = "Look for a waterproof membrane."),
                ),
                displayPosition = AdDisplayPosition.INSERT,
            )
            if (result is AdResult.Loaded) ad.value = result.ad
        }
    }

    companion object {
        const val EXTRA_BASE_URL = "baseUrl"
        const val AD_VIEW_TAG = "ad"
    }
}

/** Shows the ad's title, and its description when the options ask for it. */
private class TextAdRenderer(private val ad: EloAd) : ConfigurableAdRenderer {
    override val minimumDisplayHeightDp = 48

    override fun makeView(context: Context): View = makeView(context, AdRenderOptions())

    override fun makeView(context: Context, options: AdRenderOptions): View = TextView(context).apply {
        tag = ExampleActivity.AD_VIEW_TAG
        setOnClickListener { Elo.trackClick(ad) }
        update(this, options)
    }

    override fun update(view: View) = update(view, AdRenderOptions())

    override fun update(view: View, options: AdRenderOptions) {
        (view as TextView).text = if (options.showDescription) "${ad.title}\n${ad.description.orEmpty()}" else ad.title
    }

    override fun release(view: View) = view.setOnClickListener(null)
}
