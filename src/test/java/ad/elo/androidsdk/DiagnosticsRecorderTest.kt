/*
 * DiagnosticsRecorder's bounds and counts: the newest 10 operations and 20 tracking entries, at
 * most 8 pending payloads, totals with in-flight, and tokens that do not outlive a reset.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.diagnostics.DiagnosticsRecorder
import ad.elo.androidsdk.diagnostics.EloDiagnosticsEntry
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Event
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.FailureCategory
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Outcome
import ad.elo.androidsdk.diagnostics.EloTrackingTotals
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * This is a plain JVM test with no Robolectric, because the recorder needs neither Android nor the
 * network.
 */
class DiagnosticsRecorderTest {
    /**
     * The clock always returns 5, so timestamps are constant and no assertion depends on real
     * time.
     */
    private val recorder = DiagnosticsRecorder(now = { 5L })
    private val loaded = EloDiagnosticsEntry.Outcome.Loaded("elo", 1.0)

    private fun snapshot() = recorder.snapshot("test")

    @Test
    fun keepsTheNewestTenOperationsAndTwentyTrackingEntries() {
        // This records twelve operations with messageCount 0 to 11, each with a contextCount of
        // 5,000.
        repeat(12) { recorder.recordOperation("op$it", messageCount = it, contextCount = 5_000, latencyMs = 1, outcome = loaded) }
        repeat(25) { recorder.recordTrackingAttempt("ad$it", Event.RENDER) }
        with(snapshot()) {
            // Entries run newest first and only ten are kept, so operations 0 and 1 are evicted,
            // leaving 11 down to 2.
            assertEquals((11 downTo 2).toList(), entries.map { it.messageCount })
            // A contextCount of 5,000 comes back as 999, so the recorded value is capped.
            assertEquals(999, entries.first().contextCount)
            // Of 25 tracking attempts, the newest 20 remain, ad24 down to ad5.
            assertEquals((24 downTo 5).map { "ad$it" }, trackingEntries.map { it.adId })
            // Totals still count all 25 attempts, so they are not limited by the bounded entry
            // list.
            assertEquals(EloTrackingTotals(attempted = 25), trackingTotals[Event.RENDER])
        }
    }

    @Test
    fun pendingPayloadsPastEightEvictTheOldest() {
        // Nine payloads with request ids, op0 to op8, exceed the limit of eight, so op0's are
        // evicted before its operation is recorded.
        repeat(9) {
            recorder.recordRequestPayload("op$it", "{$it}")
            recorder.recordServerRequestId("op$it", "req-$it")
        }
        // op0 gets null for both payload and request id, while op8 keeps its own. op8 is listed
        // first because entries are newest first.
        recorder.recordOperation("op0", 1, 0, 1, loaded)
        recorder.recordOperation("op8", 1, 0, 1, loaded)
        assertEquals(
            listOf(Pair("{8}", "req-8"), Pair(null, null)),
            snapshot().entries.map { it.requestPayloadJson to it.serverRequestId },
        )
    }

    @Test
    fun totalsCountEachOutcomeAndTokensDoNotOutliveAReset() {
        val outcomes = listOf(Outcome.Delivered, Outcome.Failed(FailureCategory.Network), Outcome.Unobservable)
        // Each attempt is completed through the token it returned, each with a different outcome.
        outcomes.forEach { recorder.completeTracking(recorder.recordTrackingAttempt("ad", Event.CLICK), Event.CLICK, it) }
        val inFlight = recorder.recordTrackingAttempt("ad", Event.CLICK)
        with(snapshot()) {
            // inFlight is absent from the expected value yet reads 1: four attempts, three of them
            // completed.
            assertEquals(EloTrackingTotals(attempted = 4, delivered = 1, failed = 1, unobservable = 1), trackingTotals[Event.CLICK])
            assertEquals(1, trackingTotals[Event.CLICK]!!.inFlight)
            // The pending attempt is newest, so it leads the list as Attempting, followed by the
            // three outcomes in reverse order of recording.
            assertEquals(listOf(Outcome.Attempting) + outcomes.reversed(), trackingEntries.map { it.outcome })
        }
        // A token issued before reset does not complete the entry recorded after it, which stays
        // Attempting.
        recorder.reset()
        recorder.recordTrackingAttempt("after", Event.CLICK)
        recorder.completeTracking(inFlight, Event.CLICK, Outcome.Delivered)
        assertEquals(Outcome.Attempting, snapshot().trackingEntries.single().outcome)
        assertEquals(EloTrackingTotals(attempted = 1, delivered = 1), snapshot().trackingTotals[Event.CLICK])
    }
}
