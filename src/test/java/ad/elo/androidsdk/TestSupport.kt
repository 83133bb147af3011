/*
 * Shared by the tests: an ad server on MockWebServer that answers each ad request with a fresh ad,
 * fake adapters, ads and trackers, a listener that records its callbacks, and a wait that runs the
 * main looper.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.AdBid
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.tracking.AdTracker
import android.content.Context
import android.os.Looper
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Ad n has id "ad-n", title "Ad n" and pings /track/render/n and /track/impression/n. */
class TestAdServer : Dispatcher() {
    @Volatile var eCpm = 2.0
    @Volatile var adStatus = 200
    @Volatile var trackingStatus = 204
    private val count = AtomicInteger()
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val baseUrl: String get() = server.url("/v1/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "GET") return MockResponse(code = trackingStatus)
        if (adStatus != 200) return MockResponse(code = adStatus)
        val n = count.incrementAndGet()
        val origin = server.url("/")
        return MockResponse(
            body = """{"requestId":"req-$n","state":"state-$n","ad":{"id":"ad-$n","creativeId":"c-$n","title":"Ad $n",""" +
                """"clickUrl":"${origin}click","eCpm":$eCpm,"renderUrls":["${origin}track/render/$n"],""" +
                """"impressionUrls":["${origin}track/impression/$n"]}}""",
        )
    }

    fun take(): RecordedRequest = checkNotNull(server.takeRequest(5, TimeUnit.SECONDS))

    /** The JSON body of the next request, which must be an ad request. */
    fun takeAdRequest(): JSONObject = JSONObject(take().also { assertTrue(it.method == "POST") }.body!!.utf8())

    fun shutdown() = server.close()
}

class RecordingTracker(private val failure: Throwable? = null) : AdTracker {
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private fun call(name: String) {
        calls += name
        failure?.let { throw it }
    }

    override suspend fun trackRender() = call("render")

    override suspend fun trackImpression() = call("impression")

    override suspend fun trackClick() = call("click")
}

fun fakeAd(id: String, tracker: AdTracker = RecordingTracker(), onRelease: () -> Unit = {}) =
    EloAd(id = id, creativeId = "c-$id", title = "Title $id", description = null, imageUrl = null, clickUrl = "", tracker = tracker, onRelease = onRelease)

/** Bids what [bid] returns with a fresh ad; counts the releases of its ads. */
class FakeAdapter(override val networkId: String, private val bid: suspend () -> Double?) : AdNetworkAdapter {
    val released = AtomicInteger()
    @Volatile var lastRequest: AdBidRequest? = null
    @Volatile var initConsent: AdConsent? = null
    private val count = AtomicInteger()

    override fun initialize(appContext: Context, consent: AdConsent) {
        initConsent = consent
    }

    override suspend fun requestBid(request: AdBidRequest): AdBid? {
        lastRequest = request
        val eCpm = bid() ?: return null
        return AdBid(fakeAd("$networkId-${count.incrementAndGet()}") { released.incrementAndGet() }, eCpm)
    }
}

/** Records each callback and fails unless it came on the main thread. */
class RecordingListener : EloAdListener {
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private fun record(event: String) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "$event off the main thread" }
        events += event
    }

    override fun onAdDidLoad(ad: EloAd) = record("load ${ad.id}")

    override fun onAdDidFail(error: EloError) = record("fail $error")

    override fun onAdDidTrackImpression(ad: EloAd) = record("impression ${ad.id}")

    override fun onAdDidReceiveClick(ad: EloAd) = record("click ${ad.id}")
}

fun waitUntil(condition: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("condition not met in 5 s", condition())
}
