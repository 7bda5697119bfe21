/*
 * Turns an address into coordinates, and coordinates into address fields, through the platform
 * Geocoder, with the answer in the language asked for. Both public methods hand firstMatch a
 * blocking lookup and a listener-based one. firstMatch chooses between them by SDK level and keeps
 * only the first address. Each caller then turns that address into the map sent back as the reply,
 * and an empty result list gives null instead of a map.
 */
package helpers

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Looks places and addresses up with the platform's geocoder, in the language given. A geocoder
 * error comes out as an IOException; nothing found gives null.
 */
@Suppress("DEPRECATION")
class GeocodingHelper(private val context: Context) {

    /**
     * Asks for at most one match, and the reply map holds just lat and lng as doubles.
     */
    suspend fun geocodeAddress(address: String, lang: String): Map<String, Any>? =
        firstMatch(lang, { getFromLocationName(address, 1) }, { getFromLocationName(address, 1, it) })
            ?.let { mapOf("lat" to it.latitude, "lng" to it.longitude) }

    suspend fun geocodeLocation(lat: Double, lng: Double, lang: String): Map<String, String?>? =
        firstMatch(lang, { getFromLocation(lat, lng, 1) }, { getFromLocation(lat, lng, 1, it) })
            ?.let {
                // The map always has these seven keys, and fields the address lacks stay in it as
                // null values.
                mapOf(
                    "addressLine" to it.getAddressLine(0),
                    "thoroughfare" to it.thoroughfare,
                    "subThoroughfare" to it.subThoroughfare,
                    "locality" to it.locality,
                    "postalCode" to it.postalCode,
                    "countryName" to it.countryName,
                    "countryCode" to it.countryCode
                )
            }

    /**
     * From API 33 the geocoder answers through a listener; below it the blocking forms throw
     * IOException themselves.
     */
    private suspend fun firstMatch(
        lang: String,
        blocking: Geocoder.() -> List<Address>?,
        listening: Geocoder.(Geocoder.GeocodeListener) -> Unit
    ): Address? {
        // Locale(lang) takes the string as a language code, for example "el", and the geocoder
        // uses it for the address text it returns.
        val geocoder = Geocoder(context, Locale(lang))
        // Below TIRAMISU the blocking form runs on the calling thread, and a null list or an empty
        // one both come out as null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return geocoder.blocking()?.firstOrNull()
        }
        // Suspends until the listener answers, and each of the two listener methods resumes the
        // continuation once.
        return suspendCoroutine { continuation ->
            geocoder.listening(object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) =
                    continuation.resume(addresses.firstOrNull())

                // A geocoder error surfaces to the caller as an IOException that carries the
                // listener's message.
                override fun onError(errorMessage: String?) =
                    continuation.resumeWithException(IOException(errorMessage))
            })
        }
    }
}
