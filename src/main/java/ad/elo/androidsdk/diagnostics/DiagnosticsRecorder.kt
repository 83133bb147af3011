/*
 * Keeps a bounded, thread-safe record of SDK diagnostics: configuration facts, recent operations,
 * recent tracking attempts and per-event tracking totals. Every public method takes one shared
 * lock, and snapshot copies the whole state into an EloDiagnosticsSnapshot. Request payloads and
 * server request ids wait under their operation id until recordOperation attaches them to an
 * entry. Tracking has two phases: recordTrackingAttempt returns a token, and completeTracking
 * later uses that token to update the entry and the totals. Both recordConfigured and reset wipe
 * the recorded history.
 */
package ad.elo.androidsdk.diagnostics

/**
 * Every timestamp comes from now, so passing a fixed clock makes the recorded times predictable.
 */
public class DiagnosticsRecorder(
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Guards every mutable field below; no field is read or written outside synchronized(lock).
    private val lock = Any()

    private var configuredAtEpochMs: Long? = null
    private var publisherIdPreview: String? = null
    private var adUnitIdPreview: String? = null
    private var adapterCount: Int = 0
    private var integrationStatus: EloIntegrationStatus = EloIntegrationStatus.NotConfigured
    // Both deques hold the newest item at the front, so trimming removes the oldest from the back.
    private val entries = ArrayDeque<EloDiagnosticsEntry>()
    private val trackingEntries = ArrayDeque<TrackingSlot>()

    // Insertion-ordered maps, so keys.first() is the oldest pending id and eviction is first in,
    // first out.
    private val pendingRequestPayloadsById = linkedMapOf<String, String>()
    private val pendingServerRequestIdsById = linkedMapOf<String, String>()
    // Never reset by clearLocked, so a token issued before a clear cannot match any entry recorded
    // after it.
    private var nextTrackingToken = 0L
    private val trackingTotals =
        linkedMapOf<EloTrackingDiagnosticsEntry.Event, EloTrackingTotals>()

    public fun recordConfigured(
        publisherId: String,
        adUnitId: String,
        adapterCount: Int,
        validationIssueCount: Int,
    ) {
        synchronized(lock) {
            // Clearing first means a new configuration starts with empty operations, tracking and
            // totals.
            clearLocked()
            configuredAtEpochMs = now()
            publisherIdPreview = publisherId.preview()
            adUnitIdPreview = adUnitId.preview()
            this.adapterCount = adapterCount
            // For example, three validation issues give Errors(3), and zero issues give Ok.
            integrationStatus = if (validationIssueCount == 0) {
                EloIntegrationStatus.Ok
            } else {
                EloIntegrationStatus.Errors(validationIssueCount)
            }
        }
    }

    public fun recordRequestPayload(operationId: String, payloadJson: String) {
        synchronized(lock) {
            // With eight ids already pending, the earliest still-pending id is dropped before the
            // new one is stored.
            if (pendingRequestPayloadsById.size >= MAX_PENDING_PAYLOADS) {
                pendingRequestPayloadsById.remove(
                    pendingRequestPayloadsById.keys.first(),
                )
            }
            pendingRequestPayloadsById[operationId] = payloadJson
        }
    }

    public fun recordServerRequestId(operationId: String, serverRequestId: String) {
        synchronized(lock) {
            if (pendingServerRequestIdsById.size >= MAX_PENDING_PAYLOADS) {
                pendingServerRequestIdsById.remove(pendingServerRequestIdsById.keys.first())
            }
            pendingServerRequestIdsById[operationId] = serverRequestId
        }
    }

    public fun recordOperation(
        operationId: String,
        messageCount: Int,
        contextCount: Int,
        latencyMs: Long,
        outcome: EloDiagnosticsEntry.Outcome,
    ) {
        synchronized(lock) {
            // Removing the pending payload and server id consumes them, and each is null when none
            // was recorded. The context count is capped at 999.
            entries.addFirst(
                EloDiagnosticsEntry(
                    timestampEpochMs = now(),
                    messageCount = messageCount,
                    contextCount = contextCount.coerceAtMost(MAX_CONTEXT_COUNT),
                    latencyMs = latencyMs,
                    outcome = outcome,
                    requestPayloadJson = pendingRequestPayloadsById.remove(operationId),
                    serverRequestId = pendingServerRequestIdsById.remove(operationId),
                ),
            )
            // Keeps only the ten newest operations.
            while (entries.size > MAX_ENTRIES) {
                entries.removeLast()
            }
        }
    }

    public fun recordTrackingAttempt(
        adId: String,
        event: EloTrackingDiagnosticsEntry.Event,
        serverRequestId: String? = null,
    ): Long = synchronized(lock) {
        // Pre-increment, so the first token is 1 and tokens are unique until the process ends.
        nextTrackingToken += 1L
        val token = nextTrackingToken
        trackingEntries.addFirst(
            TrackingSlot(
                token = token,
                entry = EloTrackingDiagnosticsEntry(
                    timestampEpochMs = now(),
                    adId = adId,
                    event = event,
                    outcome = EloTrackingDiagnosticsEntry.Outcome.Attempting,
                    serverRequestId = serverRequestId,
                ),
            ),
        )
        while (trackingEntries.size > MAX_TRACKING_ENTRIES) {
            trackingEntries.removeLast()
        }
        // The attempted count still includes attempts whose entry is later trimmed from the deque.
        val totals = trackingTotals[event] ?: EloTrackingTotals()
        trackingTotals[event] = totals.copy(attempted = totals.attempted + 1)
        token
    }

    public fun completeTracking(
        token: Long,
        event: EloTrackingDiagnosticsEntry.Event,
        outcome: EloTrackingDiagnosticsEntry.Outcome,
    ) {
        synchronized(lock) {
            // Totals are updated before the entry lookup, so an unknown or trimmed token still
            // counts toward the totals.
            val previous = trackingTotals[event] ?: EloTrackingTotals()
            val updated = when (outcome) {
                EloTrackingDiagnosticsEntry.Outcome.Delivered -> previous.copy(delivered = previous.delivered + 1)
                is EloTrackingDiagnosticsEntry.Outcome.Failed -> previous.copy(failed = previous.failed + 1)
                EloTrackingDiagnosticsEntry.Outcome.Unobservable -> previous.copy(unobservable = previous.unobservable + 1)
                // A completion reported as Attempting leaves the counts unchanged.
                EloTrackingDiagnosticsEntry.Outcome.Attempting -> previous
            }
            trackingTotals[event] = updated
            val index = trackingEntries.indexOfFirst { it.token == token }
            if (index < 0) return
            val slot = trackingEntries[index]
            // The timestamp is overwritten, so a completed entry shows the completion time rather
            // than the attempt time.
            trackingEntries[index] = slot.copy(
                entry = slot.entry.copy(
                    timestampEpochMs = now(),
                    outcome = outcome,
                ),
            )
        }
    }

    public fun reset() {
        synchronized(lock) {
            clearLocked()
            // Unlike recordConfigured, which replaces these fields, reset returns them to the
            // unconfigured state.
            configuredAtEpochMs = null
            publisherIdPreview = null
            adUnitIdPreview = null
            adapterCount = 0
            integrationStatus = EloIntegrationStatus.NotConfigured
        }
    }

    // toList, map and toMap copy the collections, so a returned snapshot does not change with
    // later records.
    public fun snapshot(sdkVersion: String): EloDiagnosticsSnapshot = synchronized(lock) {
        EloDiagnosticsSnapshot(
            sdkVersion = sdkVersion,
            isConfigured = configuredAtEpochMs != null,
            configuredAtEpochMs = configuredAtEpochMs,
            publisherIdPreview = publisherIdPreview,
            adUnitIdPreview = adUnitIdPreview,
            adapterCount = adapterCount,
            integrationStatus = integrationStatus,
            entries = entries.toList(),
            trackingEntries = trackingEntries.map { it.entry },
            trackingTotals = trackingTotals.toMap(),
        )
    }

    // The caller must already hold the lock.
    private fun clearLocked() {
        entries.clear()
        trackingEntries.clear()
        pendingRequestPayloadsById.clear()
        pendingServerRequestIdsById.clear()
        trackingTotals.clear()
    }

    private companion object {
        const val MAX_ENTRIES: Int = 10
        const val MAX_TRACKING_ENTRIES: Int = 20
        const val MAX_PENDING_PAYLOADS: Int = 8
        const val MAX_CONTEXT_COUNT: Int = 999
    }

    // Pairs an entry with its token so completeTracking can find it; the token is not included in
    // snapshots.
    private data class TrackingSlot(
        val token: Long,
        val entry: EloTrackingDiagnosticsEntry,
    )
}
