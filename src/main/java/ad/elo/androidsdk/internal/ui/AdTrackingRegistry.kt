/*
 * Keeps two sets of opportunity ids, one for fired and one for rendered, shared by the whole
 * process. Every read and write takes the same lock, so callers on any thread see a consistent
 * state.
 */
package ad.elo.androidsdk.internal.ui

/**
 * Static registries for once-per-opportunity dedup. Survive view re-creation.
 */
internal object AdTrackingRegistry {
    private val lock = Any()
    /**
     * HashSet.add returns false for a duplicate, which gives the mark methods their
     * first-time-only result.
     */
    private val fired = HashSet<String>()
    private val rendered = HashSet<String>()

    /** Returns true only the first time this opportunity is marked. */
    fun markFiredIfFirst(opportunityId: String): Boolean = synchronized(lock) { fired.add(opportunityId) }

    /** Returns true only the first time this opportunity is marked. */
    fun markRenderedIfFirst(opportunityId: String): Boolean = synchronized(lock) { rendered.add(opportunityId) }

    fun hasFired(opportunityId: String): Boolean = synchronized(lock) { fired.contains(opportunityId) }

    // Clears both registries.
    fun reset() = synchronized(lock) {
        // Both sets are cleared under one lock, so no caller sees one cleared without the other.
        fired.clear()
        rendered.clear()
    }
}
