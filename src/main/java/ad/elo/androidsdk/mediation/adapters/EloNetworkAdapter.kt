/*
 * The built-in adapter: bids with the ad that the Elo ad server answers for the conversation.
 * Each bid builds an AdRequest with fresh device signals, hands its JSON to requestHandler when
 * payload capture is on and the server's request id to responseHandler, both under the load's
 * DiagnosticsOperation. The state value the server hands back goes out as X-Elo-State with the
 * next request and with the pings of the ads it answered.
 */
package ad.elo.androidsdk.mediation.adapters

import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.diagnostics.DiagnosticsOperation
import ad.elo.androidsdk.internal.AdRequest
import ad.elo.androidsdk.internal.DeviceSignals
import ad.elo.androidsdk.internal.EloClient
import ad.elo.androidsdk.mediation.AdBid
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.tracking.UrlPingTracker
import android.content.Context
import kotlin.coroutines.coroutineContext

internal class EloNetworkAdapter(
    private val client: EloClient,
    private val publisherId: String,
    private val adUnitId: String,
    private val sessionId: String,
    private val deviceSignalsProvider: suspend (Context, AdConsent) -> DeviceSignals,
    private val requestHandler: (operationId: String, payloadJson: String) -> Unit,
    private val responseHandler: (operationId: String, serverRequestId: String) -> Unit,
    private val isRequestPayloadCaptureEnabled: () -> Boolean,
) : AdNetworkAdapter {
    override val networkId: String = NETWORK_ID

    @Volatile private var appContext: Context? = null
    @Volatile private var stateHeader: String? = null

    override fun initialize(appContext: Context, consent: AdConsent) {
        this.appContext = appContext
    }

    override suspend fun requestBid(request: AdBidRequest): AdBid? {
        val context = checkNotNull(appContext) { "EloNetworkAdapter used before initialize" }
        val operationId = coroutineContext[DiagnosticsOperation]?.operationId
        val adRequest = AdRequest(
            publisherId = publisherId,
            adUnitId = adUnitId,
            sessionId = sessionId,
            messages = request.messages,
            contextObjects = request.contextObjects,
            displayPosition = request.displayPosition,
            device = deviceSignalsProvider(context, request.consent),
        )
        if (operationId != null && isRequestPayloadCaptureEnabled()) {
            requestHandler(operationId, client.moshi.adapter(AdRequest::class.java).toJson(adRequest))
        }
        val response = client.requestAd(adRequest, stateHeader)
        response.state?.let { stateHeader = it }
        if (operationId != null) response.requestId?.let { responseHandler(operationId, it) }
        val ad = response.ad ?: return null
        return AdBid(
            ad = EloAd(
                id = ad.id,
                creativeId = ad.creativeId,
                title = ad.title,
                description = ad.description,
                imageUrl = ad.imageUrl,
                clickUrl = ad.clickUrl,
                tracker = UrlPingTracker(client, ad.renderUrls, ad.impressionUrls, stateHeader),
            ),
            eCpm = ad.eCpm,
        )
    }

    companion object {
        const val NETWORK_ID = "elo"
    }
}
