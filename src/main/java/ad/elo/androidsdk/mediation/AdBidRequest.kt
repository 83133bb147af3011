/*
 * One load as the mediator hands it to every adapter, with the consent that applies to it.
 */
package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.AdDisplayPosition
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject

/**
 * @param timeoutMs The auction budget for this load; null uses the mediator's default.
 */
data class AdBidRequest(
    val messages: List<ChatMessage>,
    val contextObjects: List<ContextObject>,
    val adUnitId: String,
    val consent: AdConsent,
    val timeoutMs: Long?,
    val displayPosition: AdDisplayPosition?,
)

/**
 * The app's COPPA and TFUA flags and the IAB consent strings stored on the device.
 *
 * @param gppSid The applicable GPP section ids, as IABGPP_GppSID lists them.
 */
data class AdConsent(
    val coppa: Boolean,
    val tfua: Boolean,
    val gdprApplies: Boolean? = null,
    val tcString: String? = null,
    val usPrivacy: String? = null,
    val gppString: String? = null,
    val gppSid: List<Int> = emptyList(),
)
