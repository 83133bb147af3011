package ad.elo.androidsdk.diagnostics

/**
 * Aggregate tracking counters for a single [EloTrackingDiagnosticsEntry.Event]
 * type.
 */
data class EloTrackingTotals(
    val attempted: Int = 0,
    val delivered: Int = 0,
    val failed: Int = 0,
    val unobservable: Int = 0,
) {
    /**
     * Counter sanity check: `attempted = delivered + failed + unobservable +
     * still-in-flight`.
     */
    val inFlight: Int
        get() = attempted - delivered - failed - unobservable
}
