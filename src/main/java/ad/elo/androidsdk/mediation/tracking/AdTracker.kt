/*
 * How an ad reports its events to its network. Each call returns once the event was delivered
 * and throws when it was not.
 */
package ad.elo.androidsdk.mediation.tracking

interface AdTracker {
    suspend fun trackRender()

    suspend fun trackImpression()

    suspend fun trackClick()
}
