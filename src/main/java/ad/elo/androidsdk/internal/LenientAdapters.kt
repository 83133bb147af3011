/*
 * Moshi adapters that EloClient puts ahead of reflection, so that a response the server writes a
 * little differently still decodes: a number sent as a string, and an offer type this SDK does not
 * know yet.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader

internal object LenientDoubleAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): Double = when (reader.peek()) {
        JsonReader.Token.STRING -> reader.nextString().let { text ->
            text.trim().toDoubleOrNull() ?: throw JsonDataException("Expected a number but was \"$text\" at ${reader.path}")
        }
        else -> reader.nextDouble()
    }
}

internal object LenientOfferTypeAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): AdResponse.OfferType {
        val name = reader.nextString()
        return AdResponse.OfferType.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: AdResponse.OfferType.UNKNOWN
    }
}
