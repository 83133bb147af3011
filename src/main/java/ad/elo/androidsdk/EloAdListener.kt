/*
 * The callbacks an app receives about its ads, always on the main thread.
 */
package ad.elo.androidsdk

/**
 * Receives ad events. Elo holds it weakly, so the app keeps its own reference.
 */
interface EloAdListener {
    fun onAdDidLoad(ad: EloAd)

    fun onAdDidFail(error: EloError)

    fun onAdDidTrackImpression(ad: EloAd)

    fun onAdDidReceiveClick(ad: EloAd)
}
