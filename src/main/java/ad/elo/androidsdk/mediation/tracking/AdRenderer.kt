/*
 * How an ad is drawn: a native view that EloRenderedAdView hosts in Compose. A
 * ConfigurableAdRenderer also takes AdRenderOptions.
 */
package ad.elo.androidsdk.mediation.tracking

import android.content.Context
import android.view.View

interface AdRenderer {
    /** The height below which the hosting view never shrinks, in dp. */
    val minimumDisplayHeightDp: Int

    fun makeView(context: Context): View

    fun update(view: View)

    /** Tears down what [makeView] set up for [view]. */
    fun release(view: View)
}

interface ConfigurableAdRenderer : AdRenderer {
    fun makeView(context: Context, options: AdRenderOptions): View

    fun update(view: View, options: AdRenderOptions)
}

/**
 * Options a [ConfigurableAdRenderer] honours.
 *
 * @param showDescription Whether the ad's description is shown under its title.
 */
data class AdRenderOptions(
    val showDescription: Boolean = true,
)
