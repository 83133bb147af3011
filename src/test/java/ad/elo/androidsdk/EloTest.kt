/*
 * One test for each call that an app makes through the Elo facade, against an ad server on
 * MockWebServer.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.diagnostics.EloDiagnosticsEntry
import ad.elo.androidsdk.diagnostics.EloIntegrationStatus
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Event
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.FailureCategory
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.FailureCategory.HttpStatus
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Outcome
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.debug.MediationDebugEvent
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.preference.PreferenceManager
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Elo is a global object, so each test configures it afresh through configure() and tearDown shuts
 * it down.
 */
@RunWith(RobolectricTestRunner::class)
class EloTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestAdServer()
    private val conversation = listOf(ChatMessage(ChatMessage.Role.USER, "hello"))

    /**
     * Shutting Elo down before stopping the server means no tracking from one test reaches the
     * next test's server.
     */
    @After
    fun tearDown() {
        Elo.shutdown()
        server.shutdown()
    }

    /**
     * This builds a full EloConfiguration aimed at the test server. The default ids are long
     * enough for the previews to mask them.
     */
    private fun configure(
        vararg adapters: AdNetworkAdapter,
        coppa: Boolean = false,
        publisherId: String = "pub-1234567890",
        logLevel: EloLogLevel = EloLogLevel.WARN,
    ) = Elo.configure(
        app,
        EloConfiguration(
            elo = EloNetworkConfiguration(publisherId, "unit-abcdefghij"),
            coppa = coppa,
            logLevel = logLevel,
            baseUrl = server.baseUrl,
            adapters = adapters.toList(),
        ),
    )

    private fun load() = runBlocking { Elo.loadAd(conversation) }

    /**
     * The cast fails the test if the load did not produce an ad.
     */
    private fun loadedAd() = (load() as AdResult.Loaded).ad

    @Test
    fun configureInAllFormsValidatesAndShowsInDiagnostics() {
        // With no adapters listed, adapterCount is 1, so the built-in network counts as an
        // adapter.
        Elo.configure(app, "pub-1234567890", "unit-abcdefghij")
        with(Elo.diagnosticsSnapshot()) {
            assertTrue(isConfigured)
            // The previews keep the first and last four characters: "pub-1234567890" becomes
            // "pub-…7890", and "unit-abcdefghij" becomes "unit…ghij".
            assertEquals("pub-…7890", publisherIdPreview)
            assertEquals("unit…ghij", adUnitIdPreview)
            assertEquals(1, adapterCount)
            assertEquals(EloIntegrationStatus.Ok, integrationStatus)
        }
        ShadowLog.clear()
        // One extra adapter makes the count 2, and the blank publisherId gives exactly one error.
        configure(FakeAdapter("other") { null }, publisherId = " ")
        assertEquals(2, Elo.diagnosticsSnapshot().adapterCount)
        assertEquals(EloIntegrationStatus.Errors(1), Elo.diagnosticsSnapshot().integrationStatus)
        val warning = "Elo configuration validation found 1 issue(s):\n  - publisherId is blank"
        assertTrue(ShadowLog.getLogsForTag("Elo").any { it.type == Log.WARN && it.msg == warning })
        ShadowLog.clear()
        // The same blank id under EloLogLevel.NONE logs nothing at all.
        configure(publisherId = " ", logLevel = EloLogLevel.NONE)
        assertTrue(ShadowLog.getLogsForTag("Elo").isEmpty())
        // The deprecated initialize still configures. Its three-character id "pub" is shown whole
        // rather than masked.
        @Suppress("DEPRECATION")
        Elo.initialize(app, "pub", "unit", coppa = true)
        assertEquals("pub", Elo.diagnosticsSnapshot().publisherIdPreview)
    }

    @Test
    fun sdkVersionIsReportedAndSentInTheUserAgent() {
        configure()
        load()
        assertEquals(Elo.sdkVersion, Elo.diagnosticsSnapshot().sdkVersion)
        assertTrue(server.take().headers["User-Agent"]!!.startsWith("EloAndroidSDK/${Elo.sdkVersion} (Android "))
    }

    @Test
    fun disabledSessionLoadsNothingUntilEnabled() {
        configure()
        // While disabled, a load is recorded as a NoFill operation but sends no request, so the
        // server count stays 0.
        Elo.disable()
        assertTrue(Elo.isDisabled)
        assertEquals(AdResult.NoFill(NoFillReason.SessionDisabled), load())
        assertEquals(
            EloDiagnosticsEntry.Outcome.NoFill(NoFillReason.SessionDisabled),
            Elo.diagnosticsSnapshot().entries.single().outcome,
        )
        assertEquals(0, server.server.requestCount)
        Elo.enable()
        assertTrue(load() is AdResult.Loaded)
    }

    @Test
    fun listenerHearsLoadsAndFailuresOnTheMainThread() {
        configure()
        val listener = RecordingListener()
        Elo.setListener(listener)
        val ad = loadedAd()
        // The next ad request answers 503.
        server.adStatus = 503
        // Loaded off the main thread, the failure is posted to it.
        val error = runBlocking(Dispatchers.IO) { Elo.loadAd(conversation) } as AdResult.Error
        assertEquals(503, (error.error as EloError.ServerError).statusCode)
        // Listener callbacks arrive asynchronously, so the test waits for both before checking
        // their order.
        waitUntil { listener.events.size == 2 }
        assertEquals(listOf("load ${ad.id}", "fail ${error.error}"), listener.events)
    }

    @Test
    fun loadAdAuctionsTheAdaptersAndReleasesTheLoser() {
        // Before configure, a load is NoFill(NotConfigured) and does not throw.
        assertEquals(AdResult.NoFill(NoFillReason.NotConfigured), load())
        // The other network bids 1.0 against the server's 2.0, so elo wins and the losing
        // adapter's ad is released exactly once.
        val other = FakeAdapter("other") { 1.0 }
        configure(other)
        val loaded = load() as AdResult.Loaded
        assertEquals("elo", loaded.networkId)
        assertEquals(2.0, loaded.eCpm, 0.0)
        assertEquals("Ad 1", loaded.ad.title)
        assertEquals(1, other.released.get())
        // At 0.5 the server's bid falls below 1.0, so the other network wins. The newest operation
        // records that.
        server.eCpm = 0.5
        assertEquals("other", (load() as AdResult.Loaded).networkId)
        assertEquals(
            EloDiagnosticsEntry.Outcome.Loaded("other", 1.0),
            Elo.diagnosticsSnapshot().entries.first().outcome,
        )
    }

    @Test
    fun preloadedAdIsServedOnceToAMatchingLoad() {
        configure()
        // The preload runs in the background, so the test waits until its operation appears.
        Elo.preloadAd(conversation)
        waitUntil { Elo.diagnosticsSnapshot().entries.isNotEmpty() }
        Thread.sleep(200) // the preload stores its ad just after recording the operation
        // The first load is served the preloaded ad-1 with no new request. The next load fetches
        // ad-2, showing the preload is served only once.
        assertEquals("ad-1", loadedAd().id)
        assertEquals(1, server.server.requestCount)
        assertEquals("ad-2", loadedAd().id)
    }

    @Test
    fun trackingPingsOncePerAdWithTheStateAndReachesTheListener() {
        configure()
        val listener = RecordingListener()
        Elo.setListener(listener)
        val ad = loadedAd()
        server.take()
        // Render and impression are each tracked twice, yet only one ping per event reaches the
        // server.
        repeat(2) {
            Elo.trackRender(ad)
            Elo.trackImpression(ad)
        }
        Elo.trackClick(ad)
        // There is no render callback: the three expected events are load, click and impression.
        waitUntil { listener.events.size == 3 && Elo.diagnosticsSnapshot().trackingTotals[Event.RENDER]?.delivered == 1 }
        // The events are compared as a set because the callbacks arrive asynchronously.
        assertEquals(setOf("load ad-1", "click ad-1", "impression ad-1"), listener.events.toSet())
        val pings = List(2) { server.take() }.map { it.url.encodedPath to it.headers["X-Elo-State"] }
        assertEquals(setOf("/track/render/1" to "state-1", "/track/impression/1" to "state-1"), pings.toSet())
        val totals = Elo.diagnosticsSnapshot().trackingTotals
        // The duplicate render call was not counted as a second attempt.
        assertEquals(1, totals[Event.RENDER]!!.attempted)
        assertEquals(1, totals[Event.IMPRESSION]!!.delivered)
        // Click sends no ping, so its outcome is unobservable rather than delivered.
        assertEquals(1, totals[Event.CLICK]!!.unobservable)
        // Three requests: the ad request plus one render and one impression ping.
        assertEquals(3, server.server.requestCount)
    }

    @Test
    fun rejectedAndCancelledPingsAreRecordedAsFailedWithoutAnImpressionCallback() {
        configure()
        val listener = RecordingListener()
        Elo.setListener(listener)
        // Every tracking ping now answers 404.
        server.trackingStatus = 404
        Elo.trackRender(loadedAd())
        // This fake ad's tracker throws a CancellationException, which is recorded as
        // Failed(Cancelled) rather than cancelling the test.
        Elo.trackImpression(fakeAd("x", RecordingTracker(CancellationException("call cancelled"))))
        waitUntil { Elo.diagnosticsSnapshot().trackingEntries.count { it.outcome != Outcome.Attempting } == 2 }
        assertEquals(
            mapOf(Event.RENDER to Outcome.Failed(HttpStatus(404)), Event.IMPRESSION to Outcome.Failed(FailureCategory.Cancelled)),
            Elo.diagnosticsSnapshot().trackingEntries.associate { it.event to it.outcome },
        )
        // Neither failed ping produces a callback, so only the load is heard.
        assertEquals(listOf("load ad-1"), listener.events)
    }

    @Test
    fun geoLocationIsSentRoundedOnlyWhileSharing() {
        // Coarse location permission is enough for the fix to be sent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.123456
                longitude = 13.987654
            },
        )
        configure()
        load()
        val geo = server.takeAdRequest().getJSONObject("device").getJSONObject("geoLocation")
        // Sent without an explicit precision, the fix is rounded to two places: 52.123456 becomes
        // 52.12 and 13.987654 becomes 13.99.
        assertEquals(52.12, geo.getDouble("latitude"), 0.0)
        assertEquals(13.99, geo.getDouble("longitude"), 0.0)
        Elo.setShareGeoLocation(false)
        load()
        // Once sharing is off, the request omits the geoLocation key entirely rather than sending
        // null.
        assertFalse(server.takeAdRequest().getJSONObject("device").has("geoLocation"))
    }

    @Test
    fun userIdentifierIsSentUntilCleared() {
        configure()
        Elo.setUserIdentifier("user-7")
        load()
        assertEquals("user-7", server.takeAdRequest().getJSONObject("device").getString("userIdentifier"))
        Elo.setUserIdentifier(null)
        load()
        // Clearing the identifier with null removes the key from later requests.
        assertFalse(server.takeAdRequest().getJSONObject("device").has("userIdentifier"))
    }

    @Test
    fun capturedPayloadAndServerRequestIdAppearInTheOperation() {
        configure()
        load()
        // Payload capture is off by default, so the first operation has no payload.
        assertNull(Elo.diagnosticsSnapshot().entries.first().requestPayloadJson)
        Elo.setRequestPayloadCaptureEnabled(true)
        load()
        val entry = Elo.diagnosticsSnapshot().entries.first()
        // The server numbers its responses, so the second load's id is req-2.
        assertEquals("req-2", entry.serverRequestId)
        // The first request is discarded. The second is compared with the captured payload after
        // both pass through JSONObject, so formatting differences do not matter.
        server.take()
        assertEquals(server.takeAdRequest().toString(), org.json.JSONObject(entry.requestPayloadJson!!).toString())
    }

    @Test
    fun mediationDebugSnapshotShowsConfigurationAndTheLastAuction() {
        // This adapter throws from its bid, which shows up as AdapterFailed instead of failing the
        // auction.
        configure(FakeAdapter("broken") { error("no inventory") })
        load()
        with(Elo.mediationDebugSnapshot()) {
            // The configured ids list elo first, then the adapters in order, and the budget
            // defaults to 3,000 ms.
            assertEquals(listOf("elo", "broken"), configuredNetworkIds)
            assertEquals(3000L, budgetMs)
            assertEquals(MediationDebugEvent.BidReceived("elo", 2.0), lastAuctionResults["elo"])
            assertTrue(lastAuctionResults["broken"] is MediationDebugEvent.AdapterFailed)
            assertEquals(MediationDebugEvent.AuctionFinished("elo", 2.0), lastAuctionWinner)
        }
        // Shutdown records Reset, which clears the snapshot, so it is the only recent event left.
        Elo.shutdown()
        assertEquals(listOf(MediationDebugEvent.Reset), Elo.mediationDebugSnapshot().recentEvents)
    }

    @Test
    fun diagnosticsSnapshotExportsAsText() {
        configure()
        Elo.trackClick(loadedAd())
        val text = Elo.diagnosticsSnapshot().asExportableText()
        assertTrue(text, text.startsWith("Elo SDK diagnostics\nsdkVersion: ${Elo.sdkVersion}\nconfigured: true\n"))
        // These are fragments of the export. The operation line's latency varies, so only its
        // surrounding text is matched.
        listOf("publisher: pub-…7890", "adapters: 1", "status: ok", "operations (1, newest first):", "• messages=1 •", "ms • loaded elo eCpm=2.0",
            "  click • attempted=1 • delivered=0 • failed=0 • unobservable=1 • inFlight=0", "tracking (1, newest first):", " • click • unobservable")
            .forEach { assertTrue(it, text.contains(it)) }
    }

    @Test
    fun shutdownReturnsToUnconfiguredAndDropsTracking() {
        configure()
        val ad = loadedAd()
        // After shutdown, loads and tracking do nothing: the diagnostics stay empty and the server
        // sees only the original ad request.
        Elo.shutdown()
        assertEquals(AdResult.NoFill(NoFillReason.NotConfigured), load())
        Elo.trackRender(ad)
        Elo.trackImpression(ad)
        with(Elo.diagnosticsSnapshot()) {
            assertFalse(isConfigured)
            assertTrue(entries.isEmpty() && trackingEntries.isEmpty())
        }
        assertEquals(1, server.server.requestCount)
    }

    @Test
    fun releaseResourcesRunsTheReleaseHookOnce() {
        var releases = 0
        // Calling both releaseResources and the deprecated release must still run the hook only
        // once.
        val ad = fakeAd("a") { releases++ }
        ad.releaseResources()
        @Suppress("DEPRECATION")
        ad.release()
        assertEquals(1, releases)
    }

    @Test
    fun consentFlagsAndStoredStringsReachAdaptersAndTheRequest() {
        // The IAB keys are stored before configure, so the first load already carries them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("IABTCF_TCString", "TC-1").putInt("IABTCF_gdprApplies", 1).commit()
        val other = FakeAdapter("other") { null }
        configure(other, coppa = true)
        load()
        val consent = server.takeAdRequest().getJSONObject("device").getJSONObject("consent")
        assertTrue(consent.getBoolean("coppa"))
        assertFalse(consent.getBoolean("tfua"))
        assertEquals("TC-1", consent.getString("tcString"))
        assertTrue(consent.getBoolean("gdprApplies"))
        // The same stored consent reaches the adapter's request, and the coppa flag reaches its
        // initialisation.
        assertEquals("TC-1", other.lastRequest!!.consent.tcString)
        assertEquals(true, other.initConsent!!.coppa)
    }
}
