/*
 * Moshi adapters that EloClient puts ahead of reflection, so that a response the server writes a
 * little differently still decodes: a number sent as a string, and an offer type this SDK does not
 * know yet.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader

internal object LenientDoubleAdapter {
    // nextDouble reads a number the server sent as a string, such as "2.5", as well as a plain one.
    @FromJson
    fun fromJson(reader: JsonReader): Double = reader.nextDouble()
}

internal object LenientOfferTypeAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): AdResponse.OfferType {
        val name = reader.nextString()
        return AdResponse.OfferType.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: AdResponse.OfferType.UNKNOWN
    }
}
