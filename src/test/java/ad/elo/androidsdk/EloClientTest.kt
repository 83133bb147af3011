/*
 * EloClient's rules: which failures are retried, how HTTP and decoding failures become EloErrors,
 * lenient decoding, and where the X-Elo-State header may go.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.AdRequest
import ad.elo.androidsdk.internal.AdResponse
import ad.elo.androidsdk.internal.DeviceSignals
import ad.elo.androidsdk.internal.EloClient
import ad.elo.androidsdk.mediation.AdConsent
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers.Companion.headersOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test gets a fresh MockWebServer. The backoff lambda records each delay instead of waiting,
 * so retries run instantly and can be checked.
 */
@RunWith(RobolectricTestRunner::class)
class EloClientTest {
    private val server = MockWebServer().apply { start() }
    private val delays = mutableListOf<Long>()
    private val client = EloClient(server.url("/v1/").toString(), backoff = { delays += it })
    /**
     * This is a minimal request with empty lists and null optional signals. Its content matters to
     * none of these tests.
     */
    private val request = AdRequest(
        "pub", "unit", "session", emptyList(), emptyList(), null,
        DeviceSignals("15", "model", "en-US", "app", null, null, null, AdConsent(coppa = false, tfua = false)),
    )

    @After
    fun tearDown() = server.close()

    /** Throws each of [failures] in turn, then answers. */
    private inner class FailingClient(vararg val failures: IOException) : EloClient("http://localhost/", backoff = { delays += it }) {
        // calls counts every attempt, including the ones that threw.
        var calls = 0

        override suspend fun executeAdRequest(stateHeader: String?, request: AdRequest): retrofit2.Response<AdResponse> {
            // getOrNull gives null once the failures are used up, so from then on the call answers
            // with a success.
            failures.getOrNull(calls++)?.let { throw it }
            return retrofit2.Response.success(AdResponse(requestId = "answered"))
        }
    }

    /**
     * Runs the block and returns whatever it threw, or null if it completed.
     */
    private fun failure(block: suspend () -> Unit): Throwable? = runBlocking { runCatching { block() }.exceptionOrNull() }

    @Test
    fun onlyATransientIoFailureIsRetriedOnceAfterTheBackoff() = runBlocking {
        // One timeout, then success: the request is retried once, after a 300 ms backoff.
        val once = FailingClient(SocketTimeoutException())
        assertEquals("answered", once.requestAd(request).requestId)
        assertEquals(listOf(300L), delays)
        // A second timeout is not retried again and surfaces as EloError.NetworkError.
        val twice = FailingClient(SocketTimeoutException(), SocketTimeoutException())
        assertTrue(failure { twice.requestAd(request) } is EloError.NetworkError)
        // A plain IOException is not treated as transient, so it fails after a single call, which
        // gives the call counts 2, 2 and 1.
        val permanent = FailingClient(IOException("refused"))
        assertTrue(failure { permanent.requestAd(request) } is EloError.NetworkError)
        assertEquals(listOf(2, 2, 1), listOf(once.calls, twice.calls, permanent.calls))
    }

    @Test
    fun httpErrorsAndBadBodiesBecomeEloErrorsWithoutRetry() {
        // These four responses are consumed in order by the four calls below: 503 becomes
        // ServerError, an empty 204 and truncated JSON both become DecodingError, and a 404 on a
        // ping becomes ServerError.
        server.enqueue(MockResponse(code = 503))
        server.enqueue(MockResponse(code = 204))
        server.enqueue(MockResponse(body = """{"ad": ["""))
        server.enqueue(MockResponse(code = 404))
        assertEquals(503, (failure { client.requestAd(request) } as EloError.ServerError).statusCode)
        assertTrue(failure { client.requestAd(request) } is EloError.DecodingError)
        assertTrue(failure { client.requestAd(request) } is EloError.DecodingError)
        assertEquals(404, (failure { client.pingUrl(server.url("/track").toString()) } as EloError.ServerError).statusCode)
        // Four requests for four responses and no recorded delay show that none of these failures
        // was retried.
        assertEquals(4, server.requestCount)
        assertTrue(delays.isEmpty())
    }

    @Test
    fun numbersAsStringsAndUnknownOfferTypesStillDecode() = runBlocking {
        // eCpm arrives as the string "1.5", and %s takes the offerType so one template serves both
        // responses.
        val ad = """{"id":"a","creativeId":"c","title":"t","clickUrl":"u","eCpm":"1.5","offerType":"%s"}"""
        server.enqueue(MockResponse(body = """{"ad":${ad.format("brand_new")}}"""))
        server.enqueue(MockResponse(body = """{"ad":${ad.format("affiliate")}}"""))
        val first = client.requestAd(request).ad!!
        assertEquals(1.5, first.eCpm, 0.0)
        // An unrecognised offerType decodes to UNKNOWN rather than failing the whole response.
        assertEquals(AdResponse.OfferType.UNKNOWN, first.offerType)
        assertEquals(AdResponse.OfferType.AFFILIATE, client.requestAd(request).ad!!.offerType)
    }

    @Test
    fun stateHeaderIsKeptOnTheApiOriginAndDroppedOffIt() = runBlocking {
        // A second server runs on another port, so it is a different origin from the API server.
        val other = MockWebServer().apply { start() }
        server.enqueue(MockResponse(body = "{}"))
        server.enqueue(MockResponse(code = 204))
        // This 302 sends the third call from the API origin to the other server.
        server.enqueue(MockResponse(code = 302, headers = headersOf("Location", other.url("/redirected").toString())))
        other.enqueue(MockResponse(code = 204))
        other.enqueue(MockResponse(code = 204))
        client.requestAd(request, "s1")
        client.pingUrl(server.url("/track/1").toString(), "s1")
        client.pingUrl(server.url("/track/2").toString(), "s1")
        client.pingUrl(other.url("/track/3").toString(), "s1")
        // The ad request and the two pings addressed to the API origin each carry the header.
        repeat(3) { assertEquals("s1", server.takeRequest().headers["X-Elo-State"]) }
        // The header is dropped both on the redirected request and on the direct ping to the other
        // origin.
        repeat(2) { assertNull(other.takeRequest().headers["X-Elo-State"]) }
        other.close()
    }
}
