/*
 * Keeps what the mediator reported, thread-safe: its configured networks and budget, each
 * network's answer and the winner of the last auction, and a bounded list of recent events.
 * Reset clears it all.
 */
package ad.elo.androidsdk.mediation.debug

internal class MediationDebugRecorder {
    private val lock = Any()
    private var snapshot = EloMediationDebugSnapshot()

    fun record(event: MediationDebugEvent) = synchronized(lock) {
        val s = if (event is MediationDebugEvent.Reset) EloMediationDebugSnapshot() else snapshot
        // Files this event as the network's answer in the last auction.
        fun answerOf(networkId: String) = s.copy(lastAuctionResults = s.lastAuctionResults + (networkId to event))
        val updated = when (event) {
            is MediationDebugEvent.Configured -> s.copy(configuredNetworkIds = event.networkIds, budgetMs = event.budgetMs)
            is MediationDebugEvent.AuctionStarted -> s.copy(lastAuctionResults = emptyMap(), lastAuctionWinner = null)
            is MediationDebugEvent.BidReceived -> answerOf(event.networkId)
            is MediationDebugEvent.NoBid -> answerOf(event.networkId)
            is MediationDebugEvent.AdapterFailed -> answerOf(event.networkId)
            is MediationDebugEvent.AdapterTimedOut -> answerOf(event.networkId)
            is MediationDebugEvent.AuctionFinished -> s.copy(lastAuctionWinner = event)
            MediationDebugEvent.Reset -> s
        }
        snapshot = updated.copy(recentEvents = (updated.recentEvents + event).takeLast(MAX_EVENTS))
    }

    fun currentSnapshot(): EloMediationDebugSnapshot = synchronized(lock) { snapshot }

    private companion object {
        const val MAX_EVENTS = 50
    }
}

/**
 * @param lastAuctionResults Each network's answer in the last auction, by network id.
 * @param recentEvents The newest events, oldest first, at most 50.
 */
data class EloMediationDebugSnapshot(
    val configuredNetworkIds: List<String> = emptyList(),
    val budgetMs: Long? = null,
    val lastAuctionResults: Map<String, MediationDebugEvent> = emptyMap(),
    val lastAuctionWinner: MediationDebugEvent.AuctionFinished? = null,
    val recentEvents: List<MediationDebugEvent> = emptyList(),
)
