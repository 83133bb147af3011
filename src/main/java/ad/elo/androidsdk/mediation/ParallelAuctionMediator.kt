/*
 * Runs one auction per load: every adapter is asked at once, each within the budget, and the
 * highest eCpm wins, the first-listed adapter on a tie. The losers' ads are released. An adapter
 * that throws or overruns the budget holds up no other; the load ends in an error only when every
 * adapter failed, and in a no-fill when none bid otherwise. Each step is reported as a
 * MediationDebugEvent.
 */
package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.NoFillReason
import ad.elo.androidsdk.mediation.debug.MediationDebugEvent
import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

internal class ParallelAuctionMediator(
    private val adapters: List<AdNetworkAdapter>,
    private val defaultBudgetMs: Long,
    appContext: Context,
    consent: AdConsent,
    private val eventListener: (MediationDebugEvent) -> Unit,
) {
    init {
        adapters.forEach { it.initialize(appContext, consent) }
    }

    private sealed class Answer {
        class Bid(val bid: AdBid) : Answer()
        object NoBid : Answer()
        class Failed(val error: Throwable) : Answer()
    }

    suspend fun loadAd(request: AdBidRequest): AdResult {
        val budgetMs = request.timeoutMs ?: defaultBudgetMs
        eventListener(MediationDebugEvent.AuctionStarted(adapters.map { it.networkId }, budgetMs))
        val answers = coroutineScope {
            adapters.map { adapter -> async { ask(adapter, request, budgetMs) } }.awaitAll()
        }
        val bids = adapters.zip(answers).mapNotNull { (adapter, answer) ->
            (answer as? Answer.Bid)?.let { adapter.networkId to it.bid }
        }
        // maxByOrNull keeps the first of equal values, so a tie goes to the adapter listed first.
        val winner = bids.maxByOrNull { it.second.eCpm }
        bids.filter { it !== winner }.forEach { it.second.ad.releaseResources() }
        eventListener(MediationDebugEvent.AuctionFinished(winner?.first, winner?.second?.eCpm))
        if (winner != null) return AdResult.Loaded(winner.second.ad, winner.second.eCpm, winner.first)
        val failures = answers.filterIsInstance<Answer.Failed>()
        if (failures.isNotEmpty() && failures.size == answers.size) {
            val error = failures.first().error
            return AdResult.Error(error as? EloError ?: EloError.NetworkError(error))
        }
        return AdResult.NoFill(NoFillReason.NoBid)
    }

    // A timeout is a no bid; a throw is a failure, unless this auction itself was cancelled.
    private suspend fun ask(adapter: AdNetworkAdapter, request: AdBidRequest, budgetMs: Long): Answer {
        val id = adapter.networkId
        val answer = withTimeoutOrNull(budgetMs) {
            try {
                adapter.requestBid(request)?.let { Answer.Bid(it) } ?: Answer.NoBid
            } catch (cause: Throwable) {
                if (cause is CancellationException) coroutineContext.ensureActive()
                Answer.Failed(cause)
            }
        }
        eventListener(
            when (answer) {
                null -> MediationDebugEvent.AdapterTimedOut(id)
                is Answer.Bid -> MediationDebugEvent.BidReceived(id, answer.bid.eCpm)
                Answer.NoBid -> MediationDebugEvent.NoBid(id)
                is Answer.Failed -> MediationDebugEvent.AdapterFailed(id, answer.error.toString())
            },
        )
        return answer ?: Answer.NoBid
    }
}
