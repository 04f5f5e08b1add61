// Stand-in for Yandex MapKit's SuggestSession (com.yandex.mapkit.search): suggestions come from the
// platform android.location.Geocoder, asked on a background thread for places inside the box; the
// listener is called on the main thread.
package com.yandex.mapkit.search

import android.content.Context
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import com.yandex.mapkit.geometry.BoundingBox
import com.yandex.runtime.Error
import com.yandex.runtime.network.NetworkError
import java.io.IOException
import java.util.concurrent.Executors

class SuggestSession internal constructor(private val context: Context) {
    // One thread per session, so answers arrive in the order the queries were made.
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "suggest-session").apply { isDaemon = true }
    }

    interface SuggestListener {
        fun onResponse(suggest: List<SuggestItem>)
        fun onError(error: Error)
    }

    /**
     * The suggestOptions argument is ignored here, while MapKit's session asks its suggest service
     * for the kinds it names; here only platform geocoder addresses inside the window, at most
     * MAX_RESULTS, come back.
     */
    fun suggest(
        text: String,
        window: BoundingBox,
        suggestOptions: SuggestOptions,
        suggestListener: SuggestListener
    ) {
        executor.execute {
            val items = ArrayList<SuggestItem>()
            try {
                @Suppress("DEPRECATION")
                val addresses = (Geocoder(context).getFromLocationName(text, MAX_RESULTS) ?: emptyList())
                    .filter { it.hasLatitude() && it.hasLongitude() && window.contains(it.latitude, it.longitude) }
                for (address in addresses) {
                    val lines = (0..address.maxAddressLineIndex).mapNotNull { address.getAddressLine(it) }
                    val displayText = if (lines.isEmpty()) null else lines.joinToString(", ")
                    items.add(SuggestItem(displayText, "geo:${address.latitude},${address.longitude}"))
                }
            } catch (e: IOException) {
                Handler(Looper.getMainLooper()).post { suggestListener.onError(GeocoderUnavailable()) }
                return@execute
            }
            Handler(Looper.getMainLooper()).post { suggestListener.onResponse(items) }
        }
    }

    private fun BoundingBox.contains(lat: Double, lng: Double) =
        lat in southWest.latitude..northEast.latitude && lng in southWest.longitude..northEast.longitude

    /** The geocoder's service could not be reached. */
    private class GeocoderUnavailable : NetworkError

    companion object {
        private const val MAX_RESULTS = 10
    }
}
