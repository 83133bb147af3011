/*
 * The auction's rules: the highest bid wins, a tie goes to the adapter listed first, losers are
 * released, a throwing or slow adapter holds up no other, and failures against no-fills.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.ParallelAuctionMediator
import ad.elo.androidsdk.mediation.debug.MediationDebugEvent
import java.io.IOException
import java.util.Collections
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParallelAuctionMediatorTest {
    private val events: MutableList<MediationDebugEvent> = Collections.synchronizedList(mutableListOf())
    private val consent = AdConsent(coppa = false, tfua = false)
    private val request = AdBidRequest(emptyList(), emptyList(), "unit", consent, null, null)

    private fun mediator(vararg adapters: AdNetworkAdapter, budgetMs: Long = 3_000) =
        ParallelAuctionMediator(adapters.toList(), budgetMs, RuntimeEnvironment.getApplication(), consent, events::add)

    private fun auction(vararg adapters: AdNetworkAdapter, budgetMs: Long = 3_000) =
        runBlocking { mediator(*adapters, budgetMs = budgetMs).loadAd(request) }

    @Test
    fun highestBidWinsTieGoesFirstAndLosersAreReleased() {
        val adapters = listOf(FakeAdapter("low") { 1.0 }, FakeAdapter("first") { 3.0 }, FakeAdapter("second") { 3.0 })
        val result = auction(*adapters.toTypedArray()) as AdResult.Loaded
        assertEquals("first" to 3.0, result.networkId to result.eCpm)
        assertEquals("first-1", result.ad.id)
        assertEquals(listOf(1, 0, 1), adapters.map { it.released.get() })
        assertEquals(MediationDebugEvent.AuctionFinished("first", 3.0), events.last())
    }

    @Test
    fun aThrowingOrSlowAdapterHoldsUpNoOther() {
        val startedAt = System.currentTimeMillis()
        val result = auction(
            FakeAdapter("slow") { delay(60_000); 9.0 },
            FakeAdapter("broken") { error("boom") },
            FakeAdapter("ok") { 1.0 },
            budgetMs = 200,
        )
        assertEquals("ok", (result as AdResult.Loaded).networkId)
        assertTrue(System.currentTimeMillis() - startedAt < 5_000)
        assertTrue(events.contains(MediationDebugEvent.AdapterTimedOut("slow")))
        assertTrue(events.any { it is MediationDebugEvent.AdapterFailed && it.networkId == "broken" })
    }

    @Test
    fun anErrorOnlyWhenEveryAdapterFailedElseANoFill() {
        val failed = auction(FakeAdapter("a") { throw EloError.ServerError(500) }, FakeAdapter("b") { throw CancellationException("own") })
        assertEquals(500, ((failed as AdResult.Error).error as EloError.ServerError).statusCode)
        assertEquals(
            AdResult.NoFill(NoFillReason.NoBid),
            auction(FakeAdapter("a") { throw IOException("down") }, FakeAdapter("b") { null }),
        )
        assertEquals(AdResult.NoFill(NoFillReason.NoBid), auction(FakeAdapter("slow") { delay(1_000); 1.0 }, budgetMs = 50))
    }

    @Test
    fun cancellingTheCallerCancelsTheAdapters() = runBlocking {
        val started = CompletableDeferred<Unit>()
        val cancelled = CompletableDeferred<Unit>()
        val adapter = FakeAdapter("waiting") {
            try {
                started.complete(Unit)
                awaitCancellation()
            } finally {
                cancelled.complete(Unit)
            }
        }
        val load = launch { mediator(adapter).loadAd(request) }
        started.await()
        load.cancelAndJoin()
        assertTrue(cancelled.isCompleted && load.isCancelled)
    }
}
