/*
 * Wraps the ad and events HTTP APIs and turns transport, HTTP and decoding outcomes into EloError
 * types. Moshi, OkHttp, Retrofit and both API proxies are built lazily, one from the next, on
 * first use, all against the origin parsed from baseUrl. requestAd runs executeAdRequest in a
 * bounded loop that retries only transient I/O failures, while pingUrl sends exactly once. The
 * interceptors set the User-Agent and drop X-Elo-State from any request whose scheme, host or port
 * differ from that origin. close tears down the shared client's executor and connection pool.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.internal.device.DeviceInfo
import android.util.Log
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal open class EloClient(
    baseUrl: String,
    private val userAgent: String = "EloAndroidSDK/${DeviceInfo.SDK_VERSION}",
    /**
     * Backoff/delay hook invoked between retry attempts. Defaults to a real
     * `delay(...)`.
     */
    private val backoff: suspend (Long) -> Unit = { delay(it) },
) {
    // Parsed eagerly, unlike the lazy members below, so an invalid baseUrl makes toHttpUrl throw
    // IllegalArgumentException during construction.
    private val apiOrigin = baseUrl.toHttpUrl()

    // The lenient adapters are consulted before the reflective KotlinJsonAdapterFactory, which
    // addLast keeps as the fallback for all other types.
    internal val moshi: Moshi by lazy {
        Moshi.Builder()
            .add(LenientDoubleAdapter)
            .add(LenientOfferTypeAdapter)
            .addLast(KotlinJsonAdapterFactory())
            .build()
    }

    // Being lazy matters here: the interceptor properties are declared further down, so they are
    // only initialised by the time this block first runs after construction.
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // Overall call timeout (connect + write + read) for each attempt, not
            // per-phase, and not counting the retry-backoff delay between attempts.
            .callTimeout(RetryPolicy.REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // Application interceptor: runs once per call, so stamping the SDK
            // User-Agent is safe here.
            .addInterceptor(headerInterceptor)
            // Strips `X-Elo-State` when the initial request isn't on the API origin.
            .addInterceptor(stateHeaderOriginInterceptor)
            // Network interceptor: runs for every request actually put on the wire,
            // including each hop of a followed redirect, so the header is also
            // stripped when a redirect leaves the API origin.
            .addNetworkInterceptor(stateHeaderOriginInterceptor)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(apiOrigin)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    private val adApi: AdApi by lazy { retrofit.create(AdApi::class.java) }

    private val eventsApi: EventsApi by lazy { retrofit.create(EventsApi::class.java) }

    private val headerInterceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
            .header("User-Agent", userAgent)
            .build()
        chain.proceed(request)
    }

    private val stateHeaderOriginInterceptor = Interceptor { chain ->
        val request = chain.request()
        val requestUrl = request.url
        val sameOrigin = requestUrl.scheme == apiOrigin.scheme &&
            requestUrl.host == apiOrigin.host &&
            requestUrl.port == apiOrigin.port
        val outgoing = if (sameOrigin) {
            request
        } else {
            request.newBuilder().removeHeader("X-Elo-State").build()
        }
        chain.proceed(outgoing)
    }

    /**
     * Fixed, hardcoded retry policy.
     */
    private object RetryPolicy {
        /**
         * Two attempts means one initial try plus at most one retry, with a single 300 ms backoff
         * in between.
         */
        const val MAX_ATTEMPTS = 2
        const val BACKOFF_MS = 300L
        const val REQUEST_TIMEOUT_MS = 15_000L
    }

    /**
     * Requests an ad, retrying after a short backoff when a transient I/O failure
     * occurs, up to [RetryPolicy.MAX_ATTEMPTS] attempts in total.
     *
     * Does not catch `CancellationException`, so cancelling the calling coroutine
     * propagates through the retry loop and any backoff delay.
     *
     * [stateHeader] is passed unchanged to the ad API on every attempt; null
     * omits it.
     */
    open suspend fun requestAd(
        request: AdRequest,
        stateHeader: String? = null,
    ): AdResponse {
        // Counts attempts from 1, and the counter is checked against MAX_ATTEMPTS only on the
        // IOException path.
        var attempt = 0
        while (true) {
            attempt++
            val response = try {
                executeAdRequest(stateHeader, request)
            } catch (e: JsonDataException) {
                // Not retried: a malformed body would parse the same way on every
                // attempt.
                throw EloError.DecodingError(e.message ?: "Malformed ad response")
            } catch (e: JsonEncodingException) {
                // Malformed JSON syntax maps to the same DecodingError and is likewise never
                // retried.
                throw EloError.DecodingError(e.message ?: "Malformed ad response")
            } catch (e: IOException) {
                // Example: on attempt 1 a SocketTimeoutException, which is an
                // InterruptedIOException, triggers backoff and a retry. A failure on attempt 2
                // falls through to NetworkError, as does a non-transient IOException on any
                // attempt.
                if (attempt < RetryPolicy.MAX_ATTEMPTS && e.isTransient()) {
                    Log.w("EloClient", "Ad request attempt $attempt failed (${e.message}); retrying")
                    backoff(RetryPolicy.BACKOFF_MS)
                    continue
                }
                Log.e("EloClient", "Ad request error: ${e.message}")
                throw EloError.NetworkError(e)
            }
            // HTTP error statuses, 5xx included, are never retried because they come back as a
            // response rather than as an exception.
            if (!response.isSuccessful) {
                Log.e("EloClient", "Ad request failed: ${response.code()}")
                // A blank reason phrase is passed as null instead of an empty message.
                throw EloError.ServerError(response.code(), response.message().takeIf { it.isNotBlank() })
            }
            // A successful status with no body, such as a 204, is reported as a decoding error
            // rather than returning null.
            return response.body()
                ?: throw EloError.DecodingError("Empty ad response body")
        }
    }

    /**
     * Performs a single ad request. The loop in [requestAd] only calls this method,
     * never `adApi` directly, so overriding it replaces the network call.
     */
    protected open suspend fun executeAdRequest(
        stateHeader: String?,
        request: AdRequest,
    ): Response<AdResponse> = adApi.requestAd(stateHeader, request)

    /**
     * Whether the failure is a transient transport failure worth retrying: the
     * exception itself or its direct cause is one of the known-transient types.
     */
    private fun IOException.isTransient(): Boolean =
        this is InterruptedIOException ||
            this is SocketException ||
            this is UnknownHostException ||
            this is EOFException ||
            cause is InterruptedIOException ||
            cause is SocketException ||
            cause is UnknownHostException ||
            cause is EOFException

    /**
     * Sends a tracking ping for [url] once, without retry. [stateHeader] is passed
     * unchanged to the events API; null omits it. Throws [EloError.ServerError]
     * when the response is not successful.
     */
    open suspend fun pingUrl(url: String, stateHeader: String? = null) {
        // Nothing is caught here, so IOExceptions and decoding exceptions from the call propagate
        // unwrapped rather than as EloError.
        eventsApi.ping(url, stateHeader).also { response ->
            if (!response.isSuccessful) {
                Log.w("EloClient", "Ping failed for $url: HTTP ${response.code()}")
                throw EloError.ServerError(response.code(), "Tracking ping rejected")
            }
        }
    }

    fun close() {
        // Calling close before any request forces the lazy client to be built just so it can be
        // shut down. Once shut down, the dispatcher cannot run asynchronous calls on this
        // instance.
        okHttpClient.dispatcher.executorService.shutdown()
        // Evicting closes the idle pooled connections right away instead of waiting for the pool's
        // keep-alive timeout.
        okHttpClient.connectionPool.evictAll()
    }
}
