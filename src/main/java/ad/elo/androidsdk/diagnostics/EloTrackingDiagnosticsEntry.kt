/*
 * One tracking attempt for an ad: which event, and how far it got.
 */
package ad.elo.androidsdk.diagnostics

data class EloTrackingDiagnosticsEntry(
    val timestampEpochMs: Long,
    val adId: String,
    val event: Event,
    val outcome: Outcome,
    val serverRequestId: String? = null,
) {
    enum class Event { RENDER, IMPRESSION, CLICK }

    sealed class Outcome {
        object Attempting : Outcome()

        object Delivered : Outcome()

        data class Failed(val category: FailureCategory) : Outcome()

        /** The SDK cannot see whether the event arrived, as with a click the app opens itself. */
        object Unobservable : Outcome()

        /** For example "delivered" or "failed http 503". */
        fun exportLabel(): String = when (this) {
            Attempting -> "attempting"
            Delivered -> "delivered"
            is Failed -> "failed ${category.label()}"
            Unobservable -> "unobservable"
        }
    }

    sealed class FailureCategory {
        object Cancelled : FailureCategory()

        object Network : FailureCategory()

        data class HttpStatus(val code: Int) : FailureCategory()

        fun label(): String = when (this) {
            Cancelled -> "cancelled"
            Network -> "network"
            is HttpStatus -> "http $code"
        }
    }
}
