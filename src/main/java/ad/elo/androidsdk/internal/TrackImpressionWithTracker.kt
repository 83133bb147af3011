/*
 * Sends an impression through the ad's tracker, records the result with the diagnostics recorder
 * under token and event, and on success dispatches the impression of impressionAd on the given
 * state. The tracked ad, the dispatched ad and the state that receives the dispatch are separate
 * parameters, so each may differ from the others and from the receiver.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Outcome.Delivered
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Outcome.Failed

import java.util.concurrent.CancellationException

/**
 * Fires the impression tracker of [ad] and records the outcome with the
 * diagnostics recorder.
 *
 * The event is recorded as [Delivered] once the tracking call has returned, and
 * only then is the impression of [impressionAd] dispatched on [state].
 * Cancellation is recorded as cancelled and rethrown; any other failure is
 * recorded with its category and swallowed.
 */
internal suspend fun EloState.trackImpressionWithTracker(
    ad: EloAd,
    impressionAd: EloAd,
    state: EloState,
    token: Long,
    event: EloTrackingDiagnosticsEntry.Event,
) {
    try {
        ad.tracker.trackImpression()
        diagnosticsRecorder.completeTracking(token, event, Delivered)
        // This runs only when trackImpression returned without throwing, and after Delivered has
        // been recorded.
        state.dispatchImpression(impressionAd)
    } catch (ce: CancellationException) {
        // This is caught ahead of Throwable so cancellation is recorded as Cancelled rather than
        // categorized by trackingFailureCategory.
        diagnosticsRecorder.completeTracking(
            token,
            event,
            Failed(EloTrackingDiagnosticsEntry.FailureCategory.Cancelled),
        )
        // Rethrown so cancellation reaches the caller; no impression is dispatched.
        throw ce
    } catch (t: Throwable) {
        // Swallowed, so no impression is dispatched and the caller continues.
        diagnosticsRecorder.completeTracking(token, event, Failed(trackingFailureCategory(t)))
    }
}
