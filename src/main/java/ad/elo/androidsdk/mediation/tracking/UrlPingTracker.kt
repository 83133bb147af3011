/*
 * The tracker of the built-in network's ads: a render or impression pings each of the ad's URLs
 * for that event through the client, with the X-Elo-State value the server handed back. Clicks are
 * not pinged: the app opens the click URL itself.
 */
package ad.elo.androidsdk.mediation.tracking

import ad.elo.androidsdk.internal.EloClient

internal class UrlPingTracker(
    private val client: EloClient,
    private val renderUrls: List<String>,
    private val impressionUrls: List<String>,
    private val stateHeader: String?,
) : AdTracker {
    override suspend fun trackRender() = renderUrls.forEach { client.pingUrl(it, stateHeader) }

    override suspend fun trackImpression() = impressionUrls.forEach { client.pingUrl(it, stateHeader) }

    override suspend fun trackClick() {}
}
