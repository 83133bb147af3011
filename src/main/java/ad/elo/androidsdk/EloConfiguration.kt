/*
 * The settings an app hands to Elo.configure: the network ids, consent flags, geo sharing, the log
 * level, an optional ad server base URL and the app's own mediation adapters.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.AdNetworkAdapter

/**
 * Full SDK configuration. Every field but [elo] has a default, so the short configure overloads
 * only set what they take.
 *
 * @param baseUrl Ad server base URL; `null` uses the SDK's built-in one.
 * @param adapters Extra mediation adapters, auctioned after the built-in Elo network adapter.
 */
data class EloConfiguration(
    val elo: EloNetworkConfiguration,
    val coppa: Boolean = false,
    val tfua: Boolean = false,
    val shareGeoLocation: Boolean = true,
    val geoLocationPrecision: Int? = 2,
    val logLevel: EloLogLevel = EloLogLevel.WARN,
    val baseUrl: String? = null,
    val adapters: List<AdNetworkAdapter> = emptyList(),
)

/**
 * Identifies the publisher and the ad placement on the Elo network.
 */
data class EloNetworkConfiguration(
    val publisherId: String,
    val adUnitId: String,
)

/**
 * The lowest level the SDK logs; [NONE] silences it.
 */
enum class EloLogLevel { DEBUG, WARN, ERROR, NONE }
