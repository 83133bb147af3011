/*
 * The device's location for ad requests: the newest last-known fix of the LocationManager's
 * providers, while sharing is on and the app holds a location permission, rounded to the
 * configured number of decimal places.
 */
package ad.elo.androidsdk.internal.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import java.math.BigDecimal
import java.math.RoundingMode

internal data class DeviceGeoLocation(
    val latitude: Double,
    val longitude: Double,
)

internal class DeviceGeoLocationProvider(private val context: Context) {
    @Volatile private var sharingEnabled = false

    fun setSharingEnabled(enabled: Boolean) {
        sharingEnabled = enabled
    }

    /** A null [precision] leaves the coordinates unrounded. */
    @Suppress("MissingPermission")
    fun currentGeoLocation(precision: Int?): DeviceGeoLocation? {
        if (!sharingEnabled || !hasLocationPermission()) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val newest = manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time } ?: return null
        return DeviceGeoLocation(newest.latitude.roundTo(precision), newest.longitude.roundTo(precision))
    }

    private fun hasLocationPermission(): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    private fun Double.roundTo(precision: Int?): Double =
        if (precision == null) this else BigDecimal(toString()).setScale(precision, RoundingMode.HALF_UP).toDouble()
}
