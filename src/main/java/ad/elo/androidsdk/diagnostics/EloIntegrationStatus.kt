/*
 * Whether the SDK is configured, and how many validation issues its configuration had.
 */
package ad.elo.androidsdk.diagnostics

sealed class EloIntegrationStatus {
    object NotConfigured : EloIntegrationStatus()

    object Ok : EloIntegrationStatus()

    data class Errors(val count: Int) : EloIntegrationStatus()

    fun label(): String = when (this) {
        NotConfigured -> "not configured"
        Ok -> "ok"
        is Errors -> "errors ($count)"
    }
}

/**
 * Shortens an id for display, keeping its first and last four characters: "pub-1234567890" gives
 * "pub-…7890". Ids of eight characters or fewer stay whole.
 */
internal fun String.preview(): String = if (length <= 8) this else take(4) + "…" + takeLast(4)
