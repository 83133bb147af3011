/*
 * What the mediator auctions: an ad network that answers a bid request with an ad and its eCpm,
 * or with no bid. The built-in Elo network is one; an app can pass its own in
 * EloConfiguration.adapters.
 */
package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.EloAd
import android.content.Context

interface AdNetworkAdapter {
    /** Names the network in results and diagnostics; unique among the configured adapters. */
    val networkId: String

    /**
     * Called once when the mediator is built, with the application context and the consent read
     * at configure time. Each load's own consent travels in its [AdBidRequest].
     */
    fun initialize(appContext: Context, consent: AdConsent) {}

    /**
     * Returns a bid, or null for no bid. A thrown exception counts as this adapter's failure. The
     * mediator cancels the call once the request's budget has passed.
     */
    suspend fun requestBid(request: AdBidRequest): AdBid?

    /** Releases what the adapter holds; called on reconfiguration and shutdown. */
    fun shutdown() {}
}

data class AdBid(val ad: EloAd, val eCpm: Double)
