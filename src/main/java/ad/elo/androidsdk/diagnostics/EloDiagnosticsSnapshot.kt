/*
 * Turns a diagnostics snapshot into a plain-text report for export. It prints the header fields
 * first, then operations, per-event tracking totals and tracking entries, always in that order.
 * Each timestamp gets its own formatter. A null optional field drops its line rather than
 * printing a placeholder.
 */
package ad.elo.androidsdk.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Defaults let a snapshot be built from just sdkVersion and isConfigured, which gives empty
 * sections and NotConfigured status.
 */
data class EloDiagnosticsSnapshot(
    val sdkVersion: String,
    val isConfigured: Boolean,
    val configuredAtEpochMs: Long? = null,
    val publisherIdPreview: String? = null,
    val adUnitIdPreview: String? = null,
    val adapterCount: Int = 0,
    val integrationStatus: EloIntegrationStatus = EloIntegrationStatus.NotConfigured,
    val entries: List<EloDiagnosticsEntry> = emptyList(),
    val trackingEntries: List<EloTrackingDiagnosticsEntry> = emptyList(),
    val trackingTotals: Map<EloTrackingDiagnosticsEntry.Event, EloTrackingTotals> = emptyMap(),
) {
    /**
     * Formats the snapshot as plain text for export.
     */
    fun asExportableText(): String {
        return buildString {
            appendLine("Elo SDK diagnostics")
            appendLine("sdkVersion: $sdkVersion")
            appendLine("configured: $isConfigured")
            // Epoch milliseconds are rendered in the device's default time zone, since the
            // formatter sets only a locale.
            configuredAtEpochMs?.let { appendLine("configuredAt: ${TIMESTAMP_FMT.format(Date(it))}") }
            publisherIdPreview?.let { appendLine("publisher: $it") }
            adUnitIdPreview?.let { appendLine("adUnit: $it") }
            appendLine("adapters: $adapterCount")
            appendLine("status: ${integrationStatus.label()}")
            appendLine("operations (${entries.size}, newest first):")
            // Rows print in list order and nothing here sorts them, so the newest-first header
            // holds only if the caller supplies them that way.
            entries.forEach { entry ->
                appendLine(
                    "  ${TIMESTAMP_FMT.format(Date(entry.timestampEpochMs))} • " +
                        "messages=${entry.messageCount} • " +
                        "${entry.latencyMs}ms • " +
                        entry.outcome.exportLabel(),
                )
            }
            appendLine("tracking totals (since configure):")
            // Iterate in declared order regardless of map implementation.
            EloTrackingDiagnosticsEntry.Event.entries.forEach { event ->
                val totals = trackingTotals[event] ?: return@forEach
                // inFlight is derived, not stored: attempted=10, delivered=6, failed=1,
                // unobservable=1 prints inFlight=2.
                appendLine(
                    "  ${event.name.lowercase(Locale.US)} • " +
                        "attempted=${totals.attempted} • " +
                        "delivered=${totals.delivered} • " +
                        "failed=${totals.failed} • " +
                        "unobservable=${totals.unobservable} • " +
                        "inFlight=${totals.inFlight}",
                )
            }
            appendLine("tracking (${trackingEntries.size}, newest first):")
            trackingEntries.forEach { entry ->
                appendLine(
                    "  ${TIMESTAMP_FMT.format(Date(entry.timestampEpochMs))} • " +
                        "${entry.event.name.lowercase(Locale.US)} • " +
                        entry.outcome.exportLabel(),
                )
            }
        }
    }

    private companion object {
        /**
         * Locale.US keeps digits and separators fixed regardless of device language. A new formatter
         * each time: SimpleDateFormat is not thread-safe, and snapshots export from any thread.
         */
        val TIMESTAMP_FMT get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    }
}
