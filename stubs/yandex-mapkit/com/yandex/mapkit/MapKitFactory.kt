// Stand-in for Yandex MapKit's MapKitFactory (com.yandex.mapkit): holds the one MapKit of the
// process; the key is kept but no map service is contacted.
package com.yandex.mapkit

import android.content.Context

object MapKitFactory {
    private var apiKey: String? = null
    private val mapKit = MapKit()

    fun setApiKey(apiKey: String) {
        this.apiKey = apiKey
    }

    /**
     * Does nothing here, while MapKit's initialize loads its native runtime.
     */
    fun initialize(context: Context) {
    }

    fun getInstance(): MapKit = mapKit
}
