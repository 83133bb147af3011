/*
 * The outcome of a load: an ad with its winning bid, a no-fill with its reason, or an error.
 */
package ad.elo.androidsdk

/**
 * Result of [Elo.loadAd].
 */
sealed class AdResult {
    data class Loaded(val ad: EloAd, val eCpm: Double, val networkId: String) : AdResult()

    data class NoFill(val reason: NoFillReason) : AdResult()

    data class Error(val error: EloError) : AdResult()
}

/**
 * Why a load returned no ad.
 */
enum class NoFillReason {
    /** Elo.disable() is in force. */
    SessionDisabled,

    /** Elo.configure has not run, or Elo.shutdown ran since. */
    NotConfigured,

    /** No adapter answered with a bid. */
    NoBid,
}

/**
 * Errors the SDK reports to [EloAdListener.onAdDidFail] and in [AdResult.Error].
 */
sealed class EloError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    class DecodingError(message: String) : EloError(message)

    class NetworkError(cause: Throwable) : EloError(cause.message, cause)

    class ServerError(val statusCode: Int, message: String? = null) : EloError(message)

    object Timeout : EloError("Timed out")

    object Cancelled : EloError("Cancelled")
}
