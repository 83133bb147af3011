/*
 * Wraps a suspending tracking block so that every outcome reaches the diagnostics recorder under
 * the same token and event. The onDelivered callback runs only after Delivered is recorded, and
 * never when block throws.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Outcome.Delivered
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Outcome.Failed

import java.util.concurrent.CancellationException

/**
 * Runs a tracking call and records its outcome with the diagnostics recorder.
 *
 * On success the event is recorded as [Delivered] and [onDelivered] is called.
 * Cancellation is recorded as cancelled and rethrown; any other failure is
 * recorded with its category and swallowed.
 */
internal suspend fun EloState.runTracker(
    token: Long,
    event: EloTrackingDiagnosticsEntry.Event,
    block: suspend () -> Unit,
    onDelivered: () -> Unit = {},
) {
    try {
        block()
        diagnosticsRecorder.completeTracking(token, event, Delivered)
        onDelivered()
    } catch (ce: CancellationException) {
        // This is caught ahead of Throwable so cancellation gets its own Cancelled category
        // instead of one derived by trackingFailureCategory.
        diagnosticsRecorder.completeTracking(
            token,
            event,
            Failed(EloTrackingDiagnosticsEntry.FailureCategory.Cancelled),
        )
        // Rethrowing keeps coroutine cancellation propagating to the caller.
        throw ce
    } catch (t: Throwable) {
        // Other failures stop here, so the caller's coroutine carries on normally.
        diagnosticsRecorder.completeTracking(token, event, Failed(trackingFailureCategory(t)))
    }
}
