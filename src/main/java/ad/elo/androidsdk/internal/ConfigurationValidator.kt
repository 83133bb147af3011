/*
 * Lists what in a configuration would break configure or later loads. Elo.configure logs the
 * issues as one warning and still goes on.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.mediation.adapters.EloNetworkAdapter
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object ConfigurationValidator {

    data class Issue(val message: String)

    fun validate(configuration: EloConfiguration): List<Issue> = buildList {
        if (configuration.elo.publisherId.isBlank()) add(Issue("publisherId is blank"))
        if (configuration.elo.adUnitId.isBlank()) add(Issue("adUnitId is blank"))
        // toHttpUrlOrNull accepts only http and https URLs.
        configuration.baseUrl?.let { url ->
            if (url.toHttpUrlOrNull() == null) add(Issue("baseUrl is not an http(s) URL: $url"))
        }
        configuration.geoLocationPrecision?.let { precision ->
            if (precision < 0) add(Issue("geoLocationPrecision is negative: $precision"))
        }
        // The built-in adapter always takes part in the auction under its own network id.
        (listOf(EloNetworkAdapter.NETWORK_ID) + configuration.adapters.map { it.networkId })
            .groupingBy { it }.eachCount()
            .filterValues { it > 1 }
            .keys.forEach { add(Issue("more than one adapter has networkId $it")) }
    }
}
