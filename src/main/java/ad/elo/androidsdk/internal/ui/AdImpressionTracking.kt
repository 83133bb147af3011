/*
 * Decides when a rendered ad counts as seen, and reports it through Elo. Each time the layout
 * moves, the modifier measures what fraction of the composable lies inside the view's visible rect
 * and stores it in a state value. That value drives a viewable flag, and the flag restarts effects
 * that tell the caller about visibility changes and wait one second before reporting an
 * impression. AdTrackingRegistry is checked first, so an id it already holds as fired is skipped.
 */
package ad.elo.androidsdk.internal.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import android.view.View
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.delay

// How much of the ad must be visible, and for how long, before we count an impression.
private const val VISIBILITY_THRESHOLD = 0.5f
private const val DWELL_MS = 1_000L

/**
 * Counts an impression for [ad] once at least half its area has stayed visible on screen
 * for a second, unless an impression for that ad has already been recorded.
 *
 * Apply it to the composable that renders [ad]. It also reports a render for the ad.
 *
 * @param ad the ad being rendered.
 * @param onViewabilityChanged optional callback whenever the 50% visibility state flips.
 */
fun Modifier.adImpressionTracking(
    ad: EloAd,
    onViewabilityChanged: ((Boolean) -> Unit)? = null,
): Modifier = composed {
    val view = LocalView.current

    // How much of the composable is on-screen, as a 0..1 fraction.
    val visibleFraction = remember(ad.id) { mutableFloatStateOf(0f) }
    // Reading floatValue here recomposes the modifier whenever the fraction changes, so the flag
    // stays current; a fraction of exactly 0.5 counts as viewable.
    val viewable = visibleFraction.floatValue >= VISIBILITY_THRESHOLD
    // Lets the effects below call the latest callback without restarting when only the lambda
    // changes.
    val currentOnViewabilityChanged = rememberUpdatedState(onViewabilityChanged)

    // Also runs on first composition, so the callback first receives false while nothing has been
    // measured.
    LaunchedEffect(ad.id, viewable) {
        currentOnViewabilityChanged.value?.invoke(viewable)
    }

    // Reports a render once per ad id.
    LaunchedEffect(ad.id) {
        Elo.trackRender(ad)
    }

    // Restarts whenever visibility flips; flipping false cancels a pending delay. Ads already
    // recorded as fired are skipped.
    LaunchedEffect(ad.id, viewable) {
        // Reads the live state rather than the captured flag, so a fraction that has already
        // dropped skips the wait.
        if (visibleFraction.floatValue < VISIBILITY_THRESHOLD) return@LaunchedEffect
        if (AdTrackingRegistry.hasFired(ad.id)) return@LaunchedEffect
        delay(DWELL_MS)
        // Checked again after the wait, so the impression is only reported if the ad is still at
        // least half visible.
        if (visibleFraction.floatValue >= VISIBILITY_THRESHOLD) {
            Elo.trackImpression(ad)
        }
    }

    onGloballyPositioned { coords ->
        visibleFraction.floatValue = visibleFractionIn(coords, view)
    }
}

// Approximates "fraction of the composable's pixels actually visible on screen" by intersecting
// its window-space bounds with the view's visible rect. Runs on every global position change of
// the modified composable (onGloballyPositioned).
private fun visibleFractionIn(coords: LayoutCoordinates, view: View): Float {
    val myWidth = coords.size.width.toFloat()
    val myHeight = coords.size.height.toFloat()
    // Guards the later division by the area, which is zero for an unmeasured or collapsed
    // composable.
    if (myWidth <= 0f || myHeight <= 0f) return 0f
    val myArea = myWidth * myHeight

    val bounds = coords.boundsInWindow()
    if (bounds.width <= 0f || bounds.height <= 0f) return 0f

    val windowRect = android.graphics.Rect()
    // Returns false when the host view is not on screen, so nothing inside it counts as visible.
    if (!view.getGlobalVisibleRect(windowRect)) return 0f

    // The four lines intersect the two rects; for bounds 0..100 by 0..200 and a window top of 100,
    // this gives 100×100 over 20000, or 0.5.
    val left = maxOf(bounds.left, windowRect.left.toFloat())
    val top = maxOf(bounds.top, windowRect.top.toFloat())
    val right = minOf(bounds.right, windowRect.right.toFloat())
    val bottom = minOf(bounds.bottom, windowRect.bottom.toFloat())

    val visibleWidth = (right - left).coerceAtLeast(0f)
    val visibleHeight = (bottom - top).coerceAtLeast(0f)
    // Width and height come from the size but the overlap comes from the window bounds, so the
    // ratio is clamped to 0..1.
    return (visibleWidth * visibleHeight / myArea).coerceIn(0f, 1f)
}
