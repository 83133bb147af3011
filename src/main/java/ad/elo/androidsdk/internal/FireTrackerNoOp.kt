/*
 * Provides a FireTracker whose invoke has no effect.
 */
package ad.elo.androidsdk.internal

/**
 * Callback run after a tracking event has been delivered.
 */
internal typealias FireTracker = () -> Unit

/**
 * Delivery callback that does nothing.
 */
internal class FireTrackerNoOp : FireTracker {
    /**
     * The empty body means calling it changes nothing.
     */
    override fun invoke() {
    }
}
