/*
 * Reads the app's consent state afresh on each call: the COPPA and TFUA flags it configured and
 * the IAB values that consent tools keep in the app's default SharedPreferences. toAdConsent turns
 * the stored values into the AdConsent that adapters and ad requests carry.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.mediation.AdConsent
import android.content.Context
import android.preference.PreferenceManager

internal object ConsentReader {

    /** The values as stored: IABTCF_gdprApplies is 0 or 1, IABGPP_GppSID is like "2_6". */
    data class StoredConsent(
        val coppa: Boolean,
        val tfua: Boolean,
        val gdprApplies: Int?,
        val tcString: String?,
        val usPrivacy: String?,
        val gppString: String?,
        val gppSid: String?,
    )

    @Suppress("DEPRECATION")
    fun read(context: Context, coppa: Boolean, tfua: Boolean): StoredConsent {
        val values = PreferenceManager.getDefaultSharedPreferences(context).all
        return StoredConsent(
            coppa = coppa,
            tfua = tfua,
            gdprApplies = values["IABTCF_gdprApplies"] as? Int,
            tcString = values["IABTCF_TCString"] as? String,
            usPrivacy = values["IABUSPrivacy_String"] as? String,
            gppString = values["IABGPP_HDR_GppString"] as? String,
            gppSid = values["IABGPP_GppSID"] as? String,
        )
    }
}

internal fun toAdConsent(stored: ConsentReader.StoredConsent): AdConsent = AdConsent(
    coppa = stored.coppa,
    tfua = stored.tfua,
    gdprApplies = stored.gdprApplies?.let { it == 1 },
    tcString = stored.tcString,
    usPrivacy = stored.usPrivacy,
    gppString = stored.gppString,
    gppSid = stored.gppSid?.split('_')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty(),
)
