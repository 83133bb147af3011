/*
 * Hosts an ad renderer's native view inside Compose and keys it by ad id, so each new ad gets a
 * fresh view. The factory and update lambdas use the configurable path with render options when
 * the renderer supports it, and the plain path otherwise.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.internal.ui.adImpressionTracking
import ad.elo.androidsdk.mediation.tracking.AdRenderOptions
import ad.elo.androidsdk.mediation.tracking.AdRenderer
import ad.elo.androidsdk.mediation.tracking.ConfigurableAdRenderer
import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Composable wrapper that hosts the native view produced by an [AdRenderer].
 *
 * The renderer's `release(view)` is called from AndroidView's `onRelease` hook,
 * so it should tear down anything it set up for that view.
 *
 * @param ad Ad model driving impression tracking.
 * @param renderer [AdRenderer] implementation that creates and updates the view.
 *   If it is a [ConfigurableAdRenderer], [renderOptions] are passed to it.
 * @param modifier Standard Compose modifier.
 * @param renderOptions Render options; defaults to [AdRenderOptions] with default values.
 */
@Composable
fun EloRenderedAdView(
    ad: EloAd,
    renderer: AdRenderer,
    modifier: Modifier = Modifier,
    renderOptions: AdRenderOptions = AdRenderOptions()
) {
    // When ad.id changes, the subtree is discarded: the old view goes through onRelease and a new
    // view is built, so a view is never reused across ads.
    key(ad.id) {
        val configurableRenderer = renderer as? ConfigurableAdRenderer
        // The lambda stays stable across recompositions until the renderer or the options change,
        // but AndroidView calls factory only once per view.
        val factory = remember(renderer, configurableRenderer, renderOptions) {
            { context: Context ->
                configurableRenderer?.makeView(context, renderOptions) ?: renderer.makeView(context)
            }
        }
        // Changed renderOptions reach an existing view through update, not factory.
        val update = remember(renderer, configurableRenderer, renderOptions) {
            { view: View ->
                if (configurableRenderer != null) {
                    configurableRenderer.update(view, renderOptions)
                } else {
                    renderer.update(view)
                }
                // Forces the lambda's type to (View) -> Unit, whatever update returns.
                Unit
            }
        }
        val release = remember(renderer) { { view: View -> renderer.release(view) } }
        // The renderer's minimum height is a lower bound only; for example, 50 lets the view grow
        // but never shrink below 50dp.
        AndroidView(
            factory = factory,
            modifier = modifier.heightIn(min = renderer.minimumDisplayHeightDp.dp).adImpressionTracking(ad),
            update = update,
            onRelease = release
        )
    }
}
