/*
 * The JSON bodies of the ad route: what the built-in adapter sends, and what the server answers.
 * Moshi reads and writes them by reflection, with the lenient adapters for numbers and offer types.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdDisplayPosition
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject

internal data class AdRequest(
    val publisherId: String,
    val adUnitId: String,
    val sessionId: String,
    val messages: List<ChatMessage>,
    val contextObjects: List<ContextObject>,
    val displayPosition: AdDisplayPosition?,
    val device: DeviceSignals,
)

/**
 * [state] is the value the server wants back as X-Elo-State; [ad] is null when there is no fill.
 */
internal data class AdResponse(
    val requestId: String? = null,
    val state: String? = null,
    val ad: Ad? = null,
) {
    data class Ad(
        val id: String,
        val creativeId: String,
        val title: String,
        val description: String? = null,
        val imageUrl: String? = null,
        val clickUrl: String,
        val eCpm: Double,
        val offerType: OfferType = OfferType.UNKNOWN,
        val renderUrls: List<String> = emptyList(),
        val impressionUrls: List<String> = emptyList(),
    )

    /** What the ad offers; a type this SDK does not know decodes to [UNKNOWN]. */
    enum class OfferType { SPONSORED, AFFILIATE, UNKNOWN }
}
