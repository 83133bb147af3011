/*
 * What the mediator reports as it is configured and runs its auctions.
 */
package ad.elo.androidsdk.mediation.debug

sealed class MediationDebugEvent {
    /** The mediator was torn down: reconfiguration or shutdown. */
    object Reset : MediationDebugEvent()

    data class Configured(val networkIds: List<String>, val budgetMs: Long) : MediationDebugEvent()

    data class AuctionStarted(val networkIds: List<String>, val budgetMs: Long) : MediationDebugEvent()

    data class BidReceived(val networkId: String, val eCpm: Double) : MediationDebugEvent()

    data class NoBid(val networkId: String) : MediationDebugEvent()

    data class AdapterFailed(val networkId: String, val message: String) : MediationDebugEvent()

    data class AdapterTimedOut(val networkId: String) : MediationDebugEvent()

    /** [winnerNetworkId] is null when no adapter bid. */
    data class AuctionFinished(val winnerNetworkId: String?, val eCpm: Double?) : MediationDebugEvent()
}
