/*
 * Sets the map key and starts the map and search libraries once per process. Later calls do
 * nothing, even with a different key.
 */
package app.talnoria

import android.content.Context
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.search.SearchFactory

object MapKitInitializer {
    private var initialized = false

    fun initMapKit(apiKey: String, applicationContext: Context) {
        if (initialized) {
            return
        }
        MapKitFactory.setApiKey(apiKey)
        MapKitFactory.initialize(applicationContext)
        SearchFactory.initialize(applicationContext)

        initialized = true
    }
}
