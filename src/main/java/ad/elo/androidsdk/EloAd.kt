/*
 * Holds one ad's display fields together with internal tracking, rendering and release hooks, and
 * makes sure the release hook runs at most once across threads.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.tracking.AdRenderer
import ad.elo.androidsdk.mediation.tracking.AdTracker

/**
 * Represents a loaded ad returned by the Elo platform.
 */
data class EloAd(
    val id: String,
    val creativeId: String,
    val title: String,
    val description: String?,
    val imageUrl: String?,
    internal val clickUrl: String,
    internal val tracker: AdTracker,
    internal val renderer: AdRenderer? = null,
    internal val onRelease: (() -> Unit)? = null,
) {
    private val releaseLock = Any()
    /**
     * Declared in the class body, so it is excluded from equals, hashCode and copy; a copy starts
     * unreleased.
     */
    private var released = false

    /**
     * Release resources held by the ad by invoking its release callback.
     * Safe to call multiple times; the callback runs at most once.
     */
    fun releaseResources() {
        val action = synchronized(releaseLock) {
            if (released) null else {
                released = true
                onRelease
            }
        }
        // Called outside the lock, so a slow or reentrant callback never blocks other callers.
        action?.invoke()
    }

    @Deprecated(
        message = "Renamed to releaseResources() for cross-platform parity.",
        replaceWith = ReplaceWith("releaseResources()"),
    )
    fun release() = releaseResources()
}
