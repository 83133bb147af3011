/*
 * Exposes the SDK as one static facade that forwards every call to a single private EloState. All
 * configuration overloads build an EloConfiguration and pass it to the full configure. That method
 * sets the log level, validates the configuration, logs any issues, then hands the configuration
 * and issue count to the state. Ad loading, tracking, diagnostics, runtime overrides and shutdown
 * are one-line delegations, so their behaviour lives in EloState. @JvmStatic and @JvmOverloads let
 * Java call these as static methods, with one overload for each trailing default.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.diagnostics.EloDiagnosticsSnapshot
import ad.elo.androidsdk.internal.ConfigurationValidator
import ad.elo.androidsdk.internal.EloLogger
import ad.elo.androidsdk.internal.EloState
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot
import android.content.Context

/**
 * Main entry point for the Elo Public SDK.
 *
 * Usage:
 * ```kotlin
 * Elo.configure(context, "your-publisher-id", "your-ad-placement")
 *
 * val result = Elo.loadAd(
 *     messages = listOf(ChatMessage(role = ChatMessage.Role.USER, content = "Hello")),
 *     displayPosition = AdDisplayPosition.INSERT,
 * )
 * ```
 */
object Elo {

    /**
     * Every public member reads or writes this one instance, and nothing else reaches it, so
     * settings made through any method are seen by all the others.
     */
    private val state = EloState()

    // ---- Lifecycle ----

    /**
     * Initialize the SDK with publisher ID, ad unit ID and optional COPPA/TFUA flags.
     */
    @JvmStatic
    @JvmOverloads
    @Deprecated(
        message = "Use Elo.configure(context, publisherId, adUnitId) instead; for " +
            "COPPA/TFUA build an EloConfiguration and call Elo.configure(context, configuration).",
    )
    /**
     * Only network IDs and the two flags are set here; shareGeoLocation, geoLocationPrecision and
     * every other option keep the defaults that EloConfiguration declares.
     */
    fun initialize(
        context: Context,
        publisherId: String,
        adUnitId: String,
        coppa: Boolean = false,
        tfua: Boolean = false,
    ) {
        configure(
            context = context,
            configuration = EloConfiguration(
                elo = EloNetworkConfiguration(
                    publisherId = publisherId,
                    adUnitId = adUnitId,
                ),
                coppa = coppa,
                tfua = tfua,
            ),
        )
    }

    /**
     * Minimal configuration with publisher ID, ad unit ID and geo location settings.
     */
    @JvmStatic
    @JvmOverloads
    fun configure(
        context: Context,
        publisherId: String,
        adUnitId: String,
        shareGeoLocation: Boolean = true,
        geoLocationPrecision: Int? = 2,
    ) {
        // coppa and tfua are not passed, so they take EloConfiguration's defaults. A null
        // geoLocationPrecision is passed through as is and not replaced by 2.
        configure(
            context = context,
            configuration = EloConfiguration(
                elo = EloNetworkConfiguration(
                    publisherId = publisherId,
                    adUnitId = adUnitId,
                ),
                shareGeoLocation = shareGeoLocation,
                geoLocationPrecision = geoLocationPrecision,
            ),
        )
    }

    /**
     * Configure the SDK with full configuration.
     *
     * Validation issues are logged as a warning; configuration still proceeds.
     *
     * @param context Android context
     * @param configuration SDK configuration
     */
    @JvmStatic
    fun configure(context: Context, configuration: EloConfiguration) {
        // The level is applied before validation, so the warning below is already filtered by the
        // new level; a level that hides warnings also hides the validation report.
        EloLogger.level = configuration.logLevel
        val issues = ConfigurationValidator.validate(configuration)
        if (issues.isNotEmpty()) {
            // Two issues with messages "a" and "b" produce "  - a\n  - b". The full log line is
            // then "Elo configuration validation found 2 issue(s):\n  - a\n  - b".
            val summary = issues.joinToString(separator = "\n  - ", prefix = "  - ") { it.message }
            EloLogger.warn("Elo configuration validation found ${issues.size} issue(s):\n$summary")
        }
        // This runs even when validation found problems. Only the number of issues reaches the
        // state, not their messages.
        state.configure(context, configuration, issues.size)
    }

    /**
     * SDK version string.
     */
    @JvmStatic
    val sdkVersion: String
        get() = DeviceInfo.SDK_VERSION

    // ---- State ----

    @JvmStatic
    val isDisabled: Boolean
        get() = state.isDisabled

    /**
     * Only sets the flag that isDisabled reports; no method in this object checks it, so any
     * blocking of loads or tracking happens inside EloState.
     */
    @JvmStatic
    fun disable() { state.isDisabled = true }

    @JvmStatic
    fun enable() { state.isDisabled = false }

    /**
     * Set the ad event listener. Pass null to remove.
     */
    @JvmStatic
    fun setListener(listener: EloAdListener?) { state.setListener(listener) }

    /**
     * Override geo location sharing for ad requests.
     */
    @JvmStatic
    fun setShareGeoLocation(enabled: Boolean) { state.setShareGeoLocation(enabled) }

    /**
     * Override the runtime user identifier. Pass null to clear.
     */
    @JvmStatic
    fun setUserIdentifier(identifier: String?) { state.setUserIdentifier(identifier) }

    /**
     * When `true`, capture outbound request payloads for
     * [mediationDebugSnapshot] results.
     */
    @JvmStatic
    fun setRequestPayloadCaptureEnabled(enabled: Boolean) {
        // Only stores the flag; capture itself and its appearance in mediationDebugSnapshot are
        // handled by the state.
        state.isRequestPayloadCaptureEnabled = enabled
    }

    // ---- Ads ----

    /**
     * Fetch an ad from the Elo ad server. Suspends until complete.
     *
     * @param messages Conversation thread to match ads against
     * @param contextObjects Optional context objects for the request
     * @param displayPosition Optional display position override; `null` by default
     */
    @JvmStatic
    @JvmOverloads
    suspend fun loadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject> = emptyList(),
        displayPosition: AdDisplayPosition? = null,
    ): AdResult = state.loadAd(messages, contextObjects, displayPosition)

    /**
     * Preload an ad for later use.
     *
     * @param messages Conversation thread to match ads against
     * @param contextObjects Optional context objects for the request
     * @param displayPosition Optional display position override; `null` by default
     */
    @JvmStatic
    @JvmOverloads
    fun preloadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject> = emptyList(),
        displayPosition: AdDisplayPosition? = null,
    ) { state.preloadAd(messages, contextObjects, displayPosition) }

    // ---- Tracking ----

    /**
     * Notify the SDK that an ad has been rendered.
     */
    @JvmStatic
    fun trackRender(ad: EloAd) { state.trackRender(ad) }

    /**
     * Notify the SDK that an ad was impressed (viewed by the user).
     */
    @JvmStatic
    fun trackImpression(ad: EloAd) { state.trackImpression(ad) }

    /**
     * Notify the SDK that a user clicked an ad.
     */
    @JvmStatic
    fun trackClick(ad: EloAd) { state.trackClick(ad) }

    // ---- Diagnostics ----

    /**
     * Snapshot of mediation engine state.
     */
    @JvmStatic
    fun mediationDebugSnapshot(): EloMediationDebugSnapshot = state.mediationDebugSnapshot()

    /**
     * Snapshot of recent diagnostics events.
     */
    @JvmStatic
    fun diagnosticsSnapshot(): EloDiagnosticsSnapshot = state.diagnosticsSnapshot()

    // ---- Teardown ----

    @JvmStatic
    fun shutdown() { state.shutdown() }
}
