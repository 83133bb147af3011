/*
 * Holds the runtime user identifier that an app sets, for the device signals of each ad request.
 */
package ad.elo.androidsdk.internal

internal object VisitorId {
    @Volatile private var userIdentifier: String? = null

    /** A null identifier clears it. */
    fun setUserIdentifier(identifier: String?) {
        userIdentifier = identifier
    }

    fun currentUserIdentifier(): String? = userIdentifier
}
