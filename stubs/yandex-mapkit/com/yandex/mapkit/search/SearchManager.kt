// Stand-in for Yandex MapKit's SearchManager (com.yandex.mapkit.search): suggestion sessions backed
// by the platform geocoder, and resolveURI, which reads the point back out of a suggestion's
// "geo:lat,lon" uri.
package com.yandex.mapkit.search

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yandex.mapkit.GeoObject
import com.yandex.mapkit.GeoObjectCollection
import com.yandex.mapkit.geometry.Geometry
import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.network.RemoteError

class SearchManager internal constructor(private val context: Context) {

    fun createSuggestSession(): SuggestSession = SuggestSession(context)

    /**
     * Only a "geo:lat,lon" uri is read here, while MapKit resolves the uri through its search
     * service; for example "geo:55.7,37.6" gives one point, and anything else gives UnknownUri.
     */
    fun resolveURI(uri: String, searchOptions: SearchOptions, searchListener: Session.SearchListener) {
        val coordinates = uri.removePrefix("geo:").split(",")
        val latitude = coordinates.getOrNull(0)?.toDoubleOrNull()
        val longitude = coordinates.getOrNull(1)?.toDoubleOrNull()
        Handler(Looper.getMainLooper()).post {
            if (!uri.startsWith("geo:") || latitude == null || longitude == null) {
                searchListener.onSearchError(UnknownUri())
            } else {
                val geoObject = GeoObject(listOf(Geometry(Point(latitude, longitude))))
                searchListener.onSearchResponse(
                    Response(GeoObjectCollection(listOf(GeoObjectCollection.Item(geoObject))))
                )
            }
        }
    }

    /** The uri names no point this search knows. */
    private class UnknownUri : RemoteError
}
