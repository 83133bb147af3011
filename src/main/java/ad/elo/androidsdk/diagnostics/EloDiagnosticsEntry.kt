/*
 * One recorded ad load: when, how much conversation it carried, how long it took and how it
 * ended, with the captured request payload and the server's request id when there were any.
 */
package ad.elo.androidsdk.diagnostics

import ad.elo.androidsdk.NoFillReason

data class EloDiagnosticsEntry(
    val timestampEpochMs: Long,
    val messageCount: Int,
    val contextCount: Int,
    val latencyMs: Long,
    val outcome: Outcome,
    val requestPayloadJson: String? = null,
    val serverRequestId: String? = null,
) {
    sealed class Outcome {
        data class Loaded(val networkId: String, val eCpm: Double) : Outcome()

        data class NoFill(val reason: NoFillReason) : Outcome()

        data class Error(val category: ErrorCategory) : Outcome()

        /** For example "loaded elo eCpm=2.5", "no-fill NoBid" or "error Network". */
        fun exportLabel(): String = when (this) {
            is Loaded -> "loaded $networkId eCpm=$eCpm"
            is NoFill -> "no-fill $reason"
            is Error -> "error $category"
        }
    }

    enum class ErrorCategory { Decoding, Network, InternalState }
}
