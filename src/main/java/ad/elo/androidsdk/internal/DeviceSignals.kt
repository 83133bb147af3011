/*
 * What an ad request tells of the device and its user: OS, model, locale, app, the runtime user
 * identifier, the geo location it is handed and the consent.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.internal.device.DeviceGeoLocation
import ad.elo.androidsdk.mediation.AdConsent
import android.content.Context
import android.os.Build
import java.util.Locale

internal data class DeviceSignals(
    val osVersion: String,
    val model: String,
    val locale: String,
    val appPackage: String,
    val appVersion: String?,
    val userIdentifier: String?,
    val geoLocation: DeviceGeoLocation?,
    val consent: AdConsent,
) {
    companion object {
        fun current(appContext: Context, consent: AdConsent, geoLocation: DeviceGeoLocation?): DeviceSignals =
            DeviceSignals(
                osVersion = Build.VERSION.RELEASE,
                model = Build.MODEL,
                locale = Locale.getDefault().toLanguageTag(),
                appPackage = appContext.packageName,
                appVersion = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName,
                userIdentifier = VisitorId.currentUserIdentifier(),
                geoLocation = geoLocation,
                consent = consent,
            )
    }
}
