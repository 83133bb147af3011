/*
 * The rules under configure and the ad request's device signals: the validator, the geo location's
 * sharing, permission and rounding, and reading the stored consent.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.ConfigurationValidator
import ad.elo.androidsdk.internal.ConsentReader
import ad.elo.androidsdk.internal.device.DeviceGeoLocation
import ad.elo.androidsdk.internal.device.DeviceGeoLocationProvider
import ad.elo.androidsdk.internal.toAdConsent
import ad.elo.androidsdk.mediation.AdConsent
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the Application here, along with a shadowed LocationManager, runtime
 * permissions and default SharedPreferences, and these tests set each of them directly.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceAndConfigurationRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun validatorListsWhatWouldBreakConfigureOrLoads() {
        val valid = EloConfiguration(EloNetworkConfiguration("pub", "unit"), baseUrl = "https://ads.example/v1/")
        assertTrue(ConfigurationValidator.validate(valid).isEmpty())
        // This configuration breaks every rule once: an empty publisherId, a whitespace-only
        // adUnitId (so blank includes spaces), an ftp scheme, a negative precision and two
        // repeated network ids.
        val invalid = EloConfiguration(
            EloNetworkConfiguration("", " "),
            geoLocationPrecision = -1,
            baseUrl = "ftp://ads.example/",
            adapters = listOf(FakeAdapter("elo") { null }, FakeAdapter("x") { null }, FakeAdapter("x") { null }),
        )
        // The messages come in a fixed order: the ids, the base URL, the precision, then the
        // duplicates. Each repeated id is reported once. "elo" is flagged although only one listed
        // adapter has that id, so the built-in network counts against it.
        assertEquals(
            listOf(
                "publisherId is blank",
                "adUnitId is blank",
                "baseUrl is not an http(s) URL: ftp://ads.example/",
                "geoLocationPrecision is negative: -1",
                "more than one adapter has networkId elo",
                "more than one adapter has networkId x",
            ),
            ConfigurationValidator.validate(invalid).map { it.message },
        )
    }

    @Test
    fun geoLocationNeedsSharingAndPermissionAndIsTheNewestFixRounded() {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // The network fix has time 1 and the GPS fix time 2, and each latitude adds its time, so
        // the result shows which fix won. Here GPS wins, with 52.123456 + 2 = 54.123456.
        listOf(LocationManager.NETWORK_PROVIDER to 1L, LocationManager.GPS_PROVIDER to 2L).forEach { (name, time) ->
            locations.setProviderEnabled(name, true)
            locations.setLastKnownLocation(
                name,
                Location(name).apply {
                    latitude = 52.123456 + time
                    longitude = 13.987654
                    this.time = time
                },
            )
        }
        // Sharing is on but no permission has been granted yet, so the next call must return null.
        val provider = DeviceGeoLocationProvider(app)
        provider.setSharingEnabled(true)
        assertNull(provider.currentGeoLocation(2))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The newest fix wins, and precision 2 rounds 54.123456 to 54.12 and 13.987654 to 13.99.
        assertEquals(DeviceGeoLocation(54.12, 13.99), provider.currentGeoLocation(2))
        // A null precision returns the coordinates unrounded.
        assertEquals(DeviceGeoLocation(54.123456, 13.987654), provider.currentGeoLocation(null))
        // Turning sharing off gives null even though the permission is still granted.
        provider.setSharingEnabled(false)
        assertNull(provider.currentGeoLocation(2))
    }

    @Test
    fun consentIsReadAfreshFromTheDefaultPreferences() {
        // With nothing stored, only the coppa and tfua flags passed in come through, and every
        // other consent field keeps its default.
        assertEquals(AdConsent(coppa = true, tfua = false), toAdConsent(ConsentReader.read(app, coppa = true, tfua = false)))
        // commit() writes synchronously, so the read just below sees these keys, which shows that
        // the stored values are read again on each call.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("IABTCF_gdprApplies", 0)
            .putString("IABTCF_TCString", "TC")
            .putString("IABUSPrivacy_String", "1YNN")
            .putString("IABGPP_HDR_GppString", "GPP")
            .putString("IABGPP_GppSID", "2_6")
            .commit()
        // The stored int 0 becomes gdprApplies = false, and the GPP section string "2_6" is split
        // on the underscore into [2, 6].
        assertEquals(
            AdConsent(coppa = false, tfua = true, gdprApplies = false, tcString = "TC", usPrivacy = "1YNN", gppString = "GPP", gppSid = listOf(2, 6)),
            toAdConsent(ConsentReader.read(app, coppa = false, tfua = true)),
        )
    }
}
